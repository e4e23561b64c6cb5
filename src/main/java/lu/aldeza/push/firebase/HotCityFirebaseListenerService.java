/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * title, body and an optional target from the data payload and hands them to sendNotification,
 * which builds the notification and posts it. A non-empty target is parsed as a URI and opened
 * with a VIEW intent when the notification is tapped. On Android O and later each notification
 * gets its own channel, whose id is the random notification id.
 */
package lu.aldeza.push.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import lu.aldeza.push.R;

public class HotCityFirebaseListenerService extends FirebaseMessagingService {

    private static final String TAG = "HotCityGcmLS";

    public HotCityFirebaseListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Message received from " + from);
        String title = data.get("title");
        Log.d(TAG, "Title= " + title);
        String message = data.get("body");
        Log.d(TAG, "Body= " + message);

        // When the payload has no "target" key, the app's own scheme root is used. An empty target
        // value leaves the notification with no tap action.
        String target = "syvicol://";
        if(data.containsKey("target")) {
            target = data.get("target");
        }

        sendNotification(title, message, target);

    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String title, String message, String target) {
        // The random int may be negative. It serves as the notification id and, on O and later, as
        // the channel id, so a later message replaces an earlier one only if the same number comes
        // up again.
        Integer notificationID = new Random().nextInt();

        // This MAIN intent is never used, because it is always replaced below: by a VIEW intent
        // for a non-empty target, or by null.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri notificationUri = null;
        if (target != null && !target.isEmpty()) {
            notificationUri = Uri.parse(target);
            i = new Intent(Intent.ACTION_VIEW, notificationUri);
        } else {
            // With a null intent no content intent is set further down, so tapping has nothing to
            // open.
            i = null;
        }

        Uri ringURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notiBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the builder needs a channel id. Here it is the notification id as a
            // string, and a channel with that id is created just before notify.
            notiBuilder = new Notification.Builder(this, notificationID.toString())
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSound(ringURI);
        } else {
            notiBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.notif)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notif))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setSound(ringURI);
        }

        if(i != null) {
            PendingIntent intent = PendingIntent.getActivity(this, 0, i, 0);
            notiBuilder.setContentIntent(intent);
        }

        if(notiBuilder != null) {

            // gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // builds the notification and issues it.

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // one channel per notification, named after its id
                NotificationChannel notificationChannel = new NotificationChannel(
                        notificationID.toString(),
                        "Notification syvicol",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                // The channel must exist before notify posts a notification that refers to it.
                // Every channel gets the same visible name, so each notification adds one more
                // channel with that name.
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }
            mNotifyMgr.notify(notificationID, notiBuilder.build());
        }
    }

}
