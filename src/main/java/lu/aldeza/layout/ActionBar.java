package lu.aldeza.layout;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * The drawer toggle of the action bar: it opens and closes the side menu of services.
 */
public class ActionBar extends ActionBarDrawerToggle {

    public ActionBar(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        // Only passes its arguments on. The drawer image and both content descriptions are
        // resource ids.
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
