/* Stand-in for the Android support library's NotificationManagerCompat: asks the system NotificationManager. */
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {

    private final NotificationManager notificationManager;

    private NotificationManagerCompat(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context.getSystemService(NotificationManager.class));
    }

    /** Whether the user lets this app post notifications. */
    public boolean areNotificationsEnabled() {
        // Unlike the library, there is no fallback below API 24.
        return notificationManager.areNotificationsEnabled();
    }
}
