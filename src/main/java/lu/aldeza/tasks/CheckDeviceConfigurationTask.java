/*
 * Runs DeviceConfigurationManager.checkDeviceConfiguration for the given activity off the UI
 * thread, and returns its Boolean as the task's result.
 */
package lu.aldeza.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import lu.aldeza.configuration.DeviceConfigurationManager;

/**
 * Checks in the background whether a new device configuration is available.
 */
public class CheckDeviceConfigurationTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "CheckDeviceConfigTask";

    private Activity activity;

    public CheckDeviceConfigurationTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.d(TAG, "Check device configuration task");
        // A new manager is made on each run.
        return new DeviceConfigurationManager(this.activity).checkDeviceConfiguration();
    }
}
