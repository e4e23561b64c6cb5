/*
 * Stand-in for the Android support library's ActionBarDrawerToggle: shows the drawer image as the action bar's
 * home-as-up indicator, toggles the drawer when home is tapped, and keeps the home action's content description
 * ("open drawer" / "close drawer") in step with the drawer.
 */
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int drawerImageRes;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;
    private boolean drawerIndicatorEnabled;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageRes = drawerImageRes;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Shows the drawer image as the home-as-up indicator, or puts back the theme's default when disabled. */
    public void setDrawerIndicatorEnabled(boolean enable) {
        drawerIndicatorEnabled = enable;
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (enable) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(drawerImageRes);
            updateDescription(drawerLayout.isDrawerOpen(Gravity.START));
        } else {
            actionBar.setHomeAsUpIndicator(0);
        }
    }

    /** Toggles the drawer when the home item is selected while the indicator is enabled. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !drawerIndicatorEnabled) {
            return false;
        }
        // A drawer still sliding open counts as closed here and opens, unlike the library, which
        // tests isDrawerVisible and closes it.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // The indicator is a fixed image: there is nothing to animate while the drawer moves.
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        updateDescription(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        updateDescription(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Opened and closed are handled above; the intermediate states change nothing here.
    }

    /** The home action says what tapping it will do: close an open drawer, open a closed one. */
    private void updateDescription(boolean drawerOpen) {
        ActionBar actionBar = activity.getActionBar();
        if (drawerIndicatorEnabled && actionBar != null) {
            actionBar.setHomeActionContentDescription(drawerOpen ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }
}
