/*
 * Handles the alarm broadcasts scheduled for local notifications and turns each into a system
 * notification. onReceive reads the uid extra and loads a JSON entry stored under a uid-derived
 * key in a fixed preferences file. It extracts the title, message and link scheme.
 * showNotification then builds a notification that opens that scheme and posts it under the uid,
 * creating its channel first on Android 8 and later.
 */
package lu.aldeza.push.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.push.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiverLocalNotification extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiverLocalNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get sharedPreference and recreate json ojbect from key that identify notification and send it

        SharedPreferences sharedPreferences = context.getSharedPreferences("syvicol".toUpperCase() + "Preferences_" + "release".toUpperCase(), Context.MODE_PRIVATE);

        // A broadcast without the extra falls back to uid 1.
        Integer uid = intent.getIntExtra("uid", 1);
        // For uid 42 the key is "cityAppStorageLocalNotification42". When no entry exists under
        // it, the broadcast is dropped without a notification.
        String preferenceKey = "cityAppStorageLocalNotification"+uid;
        if (sharedPreferences.contains(preferenceKey)) {
            String savedNotificationString = sharedPreferences.getString(preferenceKey, "");
            try {
                JSONObject savedNotification = new JSONObject(savedNotificationString);
                String contentText = "";
                // Each of the three fields may be absent, in which case it stays an empty string.
                if (savedNotification.has("message")) {
                    contentText = savedNotification.getString("message");
                }

                String contentTitle = "";
                if (savedNotification.has("title")) {
                    contentTitle = savedNotification.getString("title");
                }
                String schema = "";
                if (savedNotification.has("schema")) {
                    schema = savedNotification.getString("schema");
                }

                // An absent or empty schema is replaced by the app flavor followed by "://", so
                // the receiver always passes a non-empty scheme on.
                if(schema == null || schema.isEmpty()){
                    schema = CityAppConfiguration.getSharedInstance().getFlavor() + "://";
                }

                showNotification(contentTitle, contentText, schema, uid, context);


            } catch (JSONException e) {
                // Malformed JSON is logged and no notification is shown.
                Log.e("AlarmReceiverLclNotif", "Error when trying to parse json local notification ", e);
            }

        }
    }

    private void showNotification(String title, String contentText, String schema, Integer uid, Context context) {
        // The same channel id is used when building the notification and when creating the
        // channel, so the two must stay equal.
        String channel = "my_channel_garbages";
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (schema != null && !schema.isEmpty()) {
                // Tapping the notification then opens whatever activity handles this URI. The bare
                // ACTION_MAIN intent remains only when the scheme is empty.
                mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
            }
        }
        // SINGLE_TOP reuses the target activity if it is already on top, instead of stacking a new
        // instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        android.app.Notification notification = null;
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications whose intents compare equal,
        // such as two with the same scheme, share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{mainIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // O for android 8
        {
            // On Android 8 and later the builder takes the channel id and adds BigTextStyle so
            // long messages can expand. The older branch shows only the collapsed single line.
            notification =
                    new Notification.Builder(context, channel)
                            .setSmallIcon(R.drawable.notif)
                            .setContentTitle(title)
                            .setContentText(contentText)
                            .setStyle(new Notification.BigTextStyle().bigText(contentText))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .build();
            // DEFAULT_SOUND is OR-ed into the defaults rather than assigned, so any default flags
            // already set are kept.
            notification.defaults |= Notification.DEFAULT_SOUND; // Add default sound

        } else {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8 require this to be created
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Channel garbages";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // IMPORTANCE_DEFAULT lets the channel make sound. Creating a channel whose id
                // already exists does not add a second one, so repeating this on every alarm still
                // leaves one channel.
                NotificationChannel mChannel = new NotificationChannel(channel, channelName, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            // Displays the notification
            notificationManager.notify(uid, notification);
        }
    }
}
