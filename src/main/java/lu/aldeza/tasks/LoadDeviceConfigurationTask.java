/*
 * Loads the device configuration off the main thread, then starts the app's main activity and
 * closes the launching one. doInBackground runs DeviceConfigurationManager's check on a worker
 * thread. onPostExecute then runs on the main thread: it picks the activity class from the build
 * flavor, falls back to HcActivity, and forwards the custom URL scheme map as an extra.
 */
package lu.aldeza.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.Map;

import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.dev.BuildConfig;

public class LoadDeviceConfigurationTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AppInitializationTask";

    private Activity activity;
    private SparseArray<String> intentParameters;
    private Map<String, String> customUrlScheme;

    public LoadDeviceConfigurationTask(Activity activity, Map<String, String> customUrlScheme) {
        this.activity = activity;
        this.customUrlScheme = customUrlScheme;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "Load device configuration task");
        DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(this.activity);
        // Runs on the AsyncTask worker thread; onPostExecute starts only after this returns.
        deviceConfigurationManager.checkDeviceConfiguration();
        return null;
    }

    /**
     * Call when device configuration has been loaded.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Log.d(TAG, "On post execute deviceConfiguration");

        // Start MainActivity depending on the flavor
        String flavorName = BuildConfig.FLAVOR.toLowerCase();
        StringBuilder sb = new StringBuilder();
        // The flavor is capitalised and given an "Activity" suffix, so flavor "hc" gives
        // "HcActivity". An empty flavor would make substring throw.
        sb.append(flavorName.substring(0, 1).toUpperCase()).append(flavorName.substring(1).toLowerCase()).append("Activity");
        String mainActivityName = "lu.aldeza.activities." + sb.toString();
        Class activityClass = null;
        try {
            // The class is loaded by name, so a matching class must exist in lu.aldeza.activities,
            // otherwise the HcActivity default is tried.
            activityClass = Class.forName(mainActivityName);

        } catch (ClassNotFoundException e) {
            // Assign a default configuration
            try {
                mainActivityName = "lu.aldeza.activities.HcActivity";
                activityClass = Class.forName(mainActivityName);
            } catch (ClassNotFoundException e1) {
                // If neither class is found, no activity starts and the launching activity stays
                // open.
                Log.e(TAG, "Main activity not found !!!");
            }
        }

        if (activityClass != null) {
            Intent intent = new Intent(activity, activityClass);
            if (this.customUrlScheme != null) {
                // The map is stored as a Serializable extra, so its implementation must be
                // serializable.
                intent.putExtra("urlScheme", (Serializable) this.customUrlScheme);
            }
            if (this.intentParameters != null) {
                intent.putExtra("intentParameters", (Serializable) this.intentParameters);
            }
            activity.startActivity(intent);
            // Finishing after starting removes the launching activity from the back stack.
            activity.finish();
        }
    }
}
