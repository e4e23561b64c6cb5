/*
 * Schedules, cancels and checks push and local notifications through the PushService interface,
 * using one stored Context throughout. Push registration is handed to RegistrationIntentService
 * once Play Services is available. The enabled check reads the registration id and the sent flag
 * from that service's preferences file. Local notifications are alarms whose PendingIntent targets
 * AlarmReceiverLocalNotification. The uid serves as both the request code and an extra, so the
 * same uid identifies an alarm for replacement and removal.
 */
package lu.aldeza.push.impl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Date;
import java.util.UUID;

import lu.aldeza.push.firebase.RegistrationIntentService;
import lu.aldeza.push.local.AlarmReceiverLocalNotification;
import lu.aldeza.service.push.PushService;

public class PushServiceImpl implements PushService {

    private static final String TAG = "PushServiceImpl";
    /**
     * Request code given to the Play Services error dialog; the hosting Activity receives the
     * dialog's result under this value in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Used for system services, preferences and intents. When Play Services is unavailable,
     * checkPlayServices casts it to Activity, so in that case it must be an Activity.
     */
    private Context context;

    public PushServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void configurePushNotifications() {
        Log.d(TAG, "Configure push notifications for running app");
        // Without Play Services nothing is started, because checkPlayServices has already shown a
        // dialog or finished the Activity.
        if (checkPlayServices()) {

            // Start IntentService to register this application for push, retrying once on failure.
            try {
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(context, RegistrationIntentService.class);
                    context.startService(intent);
                } catch (Exception e1) {
                    Log.e(TAG, "Error during start intent : ", e1);
                }
            }
        }
    }

    @Override
    public String addLocalNotification(Date date) {
        // The uid comes from a random UUID's hashCode, so it can be any int, including a negative
        // one. The caller learns it only from the returned string.
        return addLocalNotification(date, UUID.randomUUID().hashCode());
    }

    @Override
    public String addLocalNotification(Date date, int uid) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmReceiverLocalNotification.class);
        // Add the request id as parameter for the receiver
        myIntent.putExtra("uid", uid);
        // FLAG_CANCEL_CURRENT cancels any pending broadcast already made with this uid, so calling
        // again with the same uid replaces the earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Fires at the given wall-clock time even in Doze. A failure here is only logged,
                // and the uid is still returned as if the alarm were scheduled.
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
            } catch (Exception e) {
                Log.e(TAG, "Error during schedule local notification, ", e);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop up to Android 6 the exact alarm is used. Older versions use plain set,
            // which KitKat treats as inexact.
            manager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        }
        printLocalNotification(uid);

        return String.valueOf(uid);
    }

    @Override
    public void printLocalNotification(Integer idInt) {

        Intent alarm = new Intent(context, AlarmReceiverLocalNotification.class);
        alarm.putExtra("uid", idInt);
        // FLAG_NO_CREATE makes this call only look up a matching pending broadcast; it never
        // creates one.
        PendingIntent.getBroadcast(context, idInt, new Intent(context, AlarmReceiverLocalNotification.class), PendingIntent.FLAG_NO_CREATE);
    }

    @Override
    public String removeLocalNotification(Integer uid) {
        // Cancel any notification set with this id
        Intent myIntent = new Intent(context, AlarmReceiverLocalNotification.class);
        myIntent.putExtra("uid", uid);
        // PendingIntent matching ignores extras, so the request code uid and the receiver
        // component select the alarm made in addLocalNotification. Null means none is pending and
        // nothing is cancelled; cancelling it stops the alarm from delivering.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uid, myIntent, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent != null) {
            pendingIntent.cancel();
        }

        // The uid is returned whether or not anything was cancelled.
        return String.valueOf(uid);
    }


    @Override
    public boolean isPushEnabled() {
        // The && chain is evaluated left to right and short-circuits. Registration is checked, and
        // possibly restarted, only when Play Services is available.
        return (checkPlayServices() && !isRegisterNeeded() && isNotificationAllowShow());
    }

    private boolean isRegisterNeeded() {
        boolean needRegister;
        String registrationId = getRegistrationId();
        // Both a stored id and the sent flag are required. If either is missing, registration is
        // started again as a side effect, so each isPushEnabled call can restart registration
        // until both are stored.
        if (registrationId.isEmpty() || !hasSentTokenToServer()) {
            configurePushNotifications();
            needRegister = true;
            Log.i(TAG, "Registration id is empty.");
        } else {
            needRegister = false;
        }

        return needRegister;
    }

    /**
     * Gets the current registration ID for application on the push service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId() {

        // Reads the preferences file named by RegistrationIntentService, where the id is stored
        // under "registrationId".
        SharedPreferences sharedPreferences = context.getSharedPreferences(RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
        String registrationId = sharedPreferences.getString("registrationId", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationId;
    }


    private Boolean hasSentTokenToServer() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(RegistrationIntentService.buildAppPreference(), Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return sharedPreferences.getBoolean("sentTokenToServer", false);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // The error dialog needs an Activity, so the cast fails if the context is anything
                // else.
                GoogleApiAvailability.getInstance().getErrorDialog((Activity) this.context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // When the error cannot be resolved, the hosting Activity is finished. False is
                // returned in either case.
                Log.i(TAG, "This device is not supported.");
                ((Activity) this.context).finish();
            }
            return false;
        }
        return true;
    }

    private boolean isNotificationAllowShow() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reflects the user's app-level notification setting, so push counts as disabled when
        // notifications are off, even if registered.
        return notificationManagerCompat.areNotificationsEnabled();
    }
}
