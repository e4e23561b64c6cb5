package lu.aldeza.push.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Only reacts to token changes and hands the registration work to RegistrationIntentService.
 */
public class HotCityInstanceIDListenerService extends FirebaseMessagingService {
    private static final String TAG = "HotCityInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "NEW_TOKEN "+s);
        // New Firebase token, start IntentService to register this new token.

        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The backend call runs in the intent service rather than here. In the background a newer
        // Android refuses to start it: the app's next start registers the token (PushServiceImpl).
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Registration service not started in the background", e);
        }

    }
}
