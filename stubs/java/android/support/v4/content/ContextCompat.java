/* Stand-in for the Android support library's ContextCompat: permission checks go straight to the Context. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    protected ContextCompat() {
    }

    /** Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the given permission. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkSelfPermission(permission);
    }
}
