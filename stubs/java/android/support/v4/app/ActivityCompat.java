/* Stand-in for the Android support library's ActivityCompat: runtime permission calls go to the Activity's own methods. */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    protected ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the library, there is no pre-API-23 fallback.
        activity.requestPermissions(permissions, requestCode);
    }
}
