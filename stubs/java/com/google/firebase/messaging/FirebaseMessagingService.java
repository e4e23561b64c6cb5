/*
 * Stand-in for Firebase's FirebaseMessagingService: an Android Service that apps extend to receive push messages
 * and new registration tokens. Like the real base, the callbacks do nothing until overridden.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each push message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the device's registration token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
