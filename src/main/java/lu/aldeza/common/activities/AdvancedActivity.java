package lu.aldeza.common.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Base activity of the app.
 */
public abstract class AdvancedActivity extends Activity {

    /**
     * Gives the orientation back to the device after an activity that asked for a fixed one.
     */
    public void resetOrientation() {
        // UNSPECIFIED hands the choice of orientation back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
