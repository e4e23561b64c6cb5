package lu.aldeza.common.utils;

import android.util.Log;

import java.net.InetAddress;

/**
 * Network helpers.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";

    /**
     * The host name of this device, or fallback when it cannot be found.
     */
    public static String getHostName(String fallback) {
        // Any exception from the lookup returns fallback, so callers never see an exception.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            Log.d(TAG, "Host name unavailable: " + e.getMessage());
            return fallback;
        }
    }
}
