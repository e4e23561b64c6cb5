/*
 * Passes the adapter position of a tapped side-menu row to HcActivity.onItemSelected, with null as
 * the second argument.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import lu.aldeza.activities.HcActivity;

/**
 * Opens the service of a tapped menu row.
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {

    private static final String TAG = "MenuItemClickListener";

    private Context context;

    /**
     * The context has to be the HcActivity itself; any other context fails with a
     * ClassCastException on the first tap.
     */
    public MenuItemClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Menu item clicked, position: " + position);
        ((HcActivity) context).onItemSelected(position, null);
    }
}
