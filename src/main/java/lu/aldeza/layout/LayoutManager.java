package lu.aldeza.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.utils.ColorUtils;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;
import lu.syvicol.R;

import org.apache.commons.io.FilenameUtils;

/**
 * Class used to perform layout operations on the main layout
 */
public class LayoutManager {

    private static final String TAG = "LayoutManager";

    /** List of categories and services */
    private ListView servicesListView;

    /** Used to customize logo and title */
    private ActionBar actionBar;

    /** The drawer containing the list */
    private DrawerLayout drawerLayout;

    /** Adapter used to display menu */
    private MenuAdapter menuAdapter;

    private Context context;

    private Activity activity;

    public LayoutManager(Context context) {
        this.context = context;
        // The context must be an HcActivity. Any other context fails this cast at construction.
        this.activity = (HcActivity) context;
    }

    /**
     * Must run before the other methods. It sets the content view and creates the drawer, list,
     * adapter and action bar that they use.
     */
    public void init() {
        Log.i(TAG, "Starting up layout initialization...");

        activity.setContentView(R.layout.hotcity_activity);

        this.drawerLayout = activity.findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Styles of the list view and its items for categories and services
        this.servicesListView = activity.findViewById(R.id.hotcity_listview);
        this.servicesListView.setOnItemClickListener(new MenuItemClickListener(context));
        this.initListViewColors();

        this.menuAdapter = initMenuAdapter();

        this.servicesListView.setAdapter(menuAdapter);

        // Customize action bar with icon of the app
        this.actionBar = new ActionBar(activity, drawerLayout, R.drawable.list, R.string.drawer_open, R.string.drawer_close);
        this.actionBar.setDrawerIndicatorEnabled(true);

        // The action bar is registered as a drawer listener so the indicator follows the drawer's
        // open and close state.
        this.drawerLayout.addDrawerListener(this.actionBar);

        activity.getActionBar().setCustomView(R.layout.hotcity_custom_action_bar);
        activity.getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        ImageView list = activity.findViewById(R.id.drawer_list);
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
    }

    /**
     * Counts the leading category rows to find the index of the first service. An empty adapter
     * gives 0, and a menu of categories alone gives its count.
     */
    public int getFirstServicePosition() {
        int result = 0;
        if (menuAdapter != null) { // It should be null when the program starts
            while (result < menuAdapter.getCount() && menuAdapter.getItem(result).isCategory()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Expects the menu color as "r,g,b,alpha", with alpha between 0 and 1. For example,
     * "0,0,76,0.5" gives ai = 127. Fewer than four parts throws.
     */
    private void initListViewColors() {
        String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
        if(menuBackgroundColor != null && menuBackgroundColor.length() > 0){
            String[] rgba = menuBackgroundColor.split(",");
            int r = Integer.parseInt(rgba[0]);
            int g = Integer.parseInt(rgba[1]);
            int b = Integer.parseInt(rgba[2]);
            double a = Double.parseDouble(rgba[3]);
            // Multiplying by 100 and dividing by 100 leaves the value unchanged.
            a = (a * 100) / 100;
            a = a * 255;
            int ai = (int) a;
            Log.d(TAG, "Color hexadecimal " + String.format("#%02x%02x%02x%02x", ai, r, g, b));
            // The whole list view is faded as well as its background color; setAlpha takes 0..1.
            servicesListView.setAlpha(ai / 255f);
            servicesListView.setBackgroundColor(Color.argb(ai, r, g, b));
        }
    }

    /**
     * Shows either the logo image or the text title. Tapping whichever is shown refreshes the
     * current web view.
     */
    public void updateTitleBar(String headerTitle, String navigationBarLogo) {
        Log.d(TAG, "Update Title Bar");
        ImageView customImageTitle = activity.findViewById(R.id.custom_image_title);
        if (customImageTitle.isShown()) {
            //Remove old image
            customImageTitle.setImageDrawable(null);
            customImageTitle.setVisibility(View.INVISIBLE);
        }
        customImageTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HcActivity)activity).getCurrentWebView().refresh();
            }
        });
        TextView customTitle = activity.findViewById(R.id.custom_title);
        if (!customTitle.isShown()) {
            customTitle.setVisibility(View.VISIBLE);
            // Set the title on the foreground
            customTitle.bringToFront();
            customTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HcActivity)activity).getCurrentWebView().refresh();
                }
            });
        }
        // Title bar configuration
        if (navigationBarLogo != null && navigationBarLogo.length() != 0) {
            // The navigation bar logo is not null or empty, so it replaces the header title
            String imageName = FilenameUtils.getName(navigationBarLogo);
            DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(this.activity);
            //Update image title bar
            Drawable image = deviceConfigurationManager.loadImage(imageName);
            //Remove old text
            customTitle.setText("");
            customTitle.setVisibility(View.INVISIBLE);
            //Update logo in title bar
            customImageTitle.setImageDrawable(image);
            customImageTitle.setVisibility(View.VISIBLE);
            customImageTitle.bringToFront();
        } else {
            customTitle.setText(headerTitle);
        }
    }

    public void updateLayoutColors(String backgroundColor, String textColor) {
        // An 8-digit color has its alpha last; Color.parseColor wants it first
        backgroundColor = ColorUtils.toParsableColor(backgroundColor);
        textColor = ColorUtils.toParsableColor(textColor);
        // If either color is null, both fall back to the defaults so the pair stays readable
        // together.
        if(backgroundColor == null || textColor == null){//if error use default color
            backgroundColor = "00004C"; //dark blue
            textColor = "ffffff"; //white
        }
        ColorDrawable colorDrawable = ColorUtils.convertHexaColorToDrawableColor(backgroundColor);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setBackgroundDrawable(colorDrawable);
        }
        // Color.parseColor needs a leading "#".
        textColor = textColor.contains("#") ? textColor : "#" + textColor;
        int textColorIntValue = Color.parseColor(textColor);
        TextView title = activity.findViewById(R.id.custom_title);
        title.setTextColor(textColorIntValue);

        String fontName = activity.getResources().getString(R.string.font);
        // A custom font is applied only when the font resource names a font other than "Default"
        // and that font file exists.
        if (!"Default".equals(fontName)) {
            FontsManager fontsManager = new FontsManager(this.context);
            if (fontsManager.isFontFileAvailable(fontName)) {
                title.setTypeface(fontsManager.createTypeFace(fontName));
            }
        }

    }

    /**
     * Builds a fresh adapter from the current device configuration, so menu changes made after
     * init appear.
     */
    public void refreshLayout() {
        // Must clean the adapter and add the categories and services again like it is done in the constructor.
        this.menuAdapter.clear();
        this.menuAdapter = initMenuAdapter();
        this.servicesListView.setAdapter(this.menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Positions increase across categories and their services together. Default categories take no
     * position, but their services are still listed.
     */
    private MenuAdapter initMenuAdapter() {
        MenuAdapter result = new MenuAdapter(context);
        // DeviceConfiguration
        if (DeviceConfiguration.getSharedInstance() != null) {
            List<Category> categories = DeviceConfiguration.getSharedInstance().getCategories();
            if (categories != null) {
                int i = 0;
                for (Category category : categories) {
                    // Categories
                    if (!category.getIdentifier().toLowerCase().contains("default")) {
                        // Skip the default category. It was included for administration
                        // purposes
                        result.addCategory(category, i);
                        i++;
                    }

                    // Services
                    if (category.getServices() != null) {
                        for (Service service : category.getServices()) {
                            result.addService(service, i);
                            i++;
                        }
                    }
                }
            } else {
                Log.e(TAG, "Device configuration categories is null");
            }
        } else {
            Log.e(TAG, "Device configuration instance is null");
        }

        return result;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ListView getServicesListView() {
        return servicesListView;
    }

    public MenuAdapter getMenuAdapter() {
        return menuAdapter;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

}
