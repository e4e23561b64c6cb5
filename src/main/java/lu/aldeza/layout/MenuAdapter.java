/*
 * Builds the rows of a menu list that mixes category headers and service entries, each wrapped in
 * a MenuItem appended through addCategory or addService. getView asks each item whether it is a
 * category and hands off to one of two binders. Each binder inflates its own layout on first use,
 * keeps its child views in a holder stored as the view tag, then applies the item's colours, title
 * and the app-wide font. getItemViewType and getViewTypeCount split rows into two types, so a
 * recycled view handed back always came from the matching layout. Service rows also load their
 * icon from the app's private files and take a view alpha from the device configuration.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;
import lu.syvicol.R;

import org.apache.commons.io.FilenameUtils;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    private static final String TAG = "HotCityDrawerAdapter";

    private Context context;
    private LayoutInflater inflater;

    public MenuAdapter(Context context) {
        // Resource id 0 is passed because getView is overridden and inflates its own layouts, so
        // ArrayAdapter's default row inflation is never used.
        super(context, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * ArrayAdapter.add appends at the end, so rows appear in the order these methods are called;
     * the position argument is handed to the MenuItem and does not choose the row's place in the
     * list.
     */
    public void addCategory(Category category, int position) {
        add(new MenuItem(category, position));
    }

    public void addService(Service service, int position) {
        add(new MenuItem(service, position));
    }

    @Override
    public boolean isEnabled(int position) {
        // Category headers return false, so the list treats them as non-clickable separators and
        // only service rows can be selected.
        return !getItem(position).isCategory();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menuItem = getItem(position);

        View view;
        if(menuItem.isCategory())
            view = getCategoryView(convertView, parent, menuItem);
        else
            view = getServiceView(convertView, parent, menuItem);

        return view;
    }

    public View getCategoryView(View convertView, ViewGroup parent, MenuItem menuItem) {
        CategoryViewHolder categoryViewHolder = null;
        // A view is inflated only when the list has none to recycle; the holder stored in its tag
        // spares repeated findViewById calls when the view is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hotcity_list_category_item, parent, false);
            TextView labelView = convertView.findViewById(R.id.categoryLabel);

            categoryViewHolder = new CategoryViewHolder();
            categoryViewHolder.labelView = labelView;

            convertView.setTag(categoryViewHolder);
        }

        // set background
        // The background is set on every bind, so a recycled header also takes the colour of its
        // new item.
        convertView.setBackgroundColor(Color.parseColor(menuItem.getBackgroundColor()));

        // Reached for a recycled view: the holder comes from the tag set at inflation, and
        // getItemViewType makes sure that view was built as a category row.
        if (categoryViewHolder == null) {
            categoryViewHolder = (CategoryViewHolder) convertView.getTag();
        }

        // The font name comes from a string resource. The value Default keeps the layout's
        // typeface; any other name is applied only if FontsManager reports the file as available,
        // otherwise the label keeps the typeface it already has.
        String defaultFont = context.getResources().getString(R.string.font);
        if(!"Default".equals(defaultFont)) {
            FontsManager fontsManager = new FontsManager(context);
            if(fontsManager.isFontFileAvailable(defaultFont))
                categoryViewHolder.labelView.setTypeface(fontsManager.createTypeFace(defaultFont));
        }

        categoryViewHolder.labelView.setText(menuItem.getTitle());
        // Color.parseColor throws IllegalArgumentException when the item's colour string is not a
        // recognised form such as #RRGGBB or #AARRGGBB.
        categoryViewHolder.labelView.setTextColor(Color.parseColor(menuItem.getFontColor()));

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 0 is for headers and 1 for services; both must stay below the count returned by
        // getViewTypeCount.
        if(getItem(position).isCategory())
            return 0;
        return 1;
    }

    /**
     * View alpha is applied only when the row is inflated. Background, text colour, icon, typeface
     * and title are refreshed on each bind, so a recycled row takes those of its new item.
     */
    public View getServiceView(View convertView, ViewGroup parent, MenuItem menuItem) {
        ServiceViewHolder serviceViewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.hotcity_list_service_item, parent, false);
            ImageView iconView = convertView.findViewById(R.id.iconService);
            TextView labelView = convertView.findViewById(R.id.serviceLabel);

            // The configured value is read as four comma-separated parts: red, green, blue and an
            // alpha in 0..1. Fewer than four parts or a non-numeric part throws. For
            // 255,255,255,0.8 the log shows #ccffffff (0.8 × 255 = 204) and the row gets alpha
            // 0.8.
            String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
            if(menuBackgroundColor != null && menuBackgroundColor.length() > 0) {
                String[] rgba = menuBackgroundColor.split(",");
                int red = Integer.parseInt(rgba[0]);
                int green = Integer.parseInt(rgba[1]);
                int blue = Integer.parseInt(rgba[2]);
                double alpha = Double.parseDouble(rgba[3]);
                // Multiplying by 100 and dividing by 100 leaves alpha unchanged, so 0.5 gives
                // 127.5 in the log; setAlpha takes 0..1.
                double newalpha = (alpha * 100 / 100) * 255;
                Log.d(TAG, "Color hexadecimal " + String.format("#%02x%02x%02x%02x",(int) newalpha, red, green, blue));
                convertView.setAlpha((float)alpha);
            }

            serviceViewHolder = new ServiceViewHolder();
            serviceViewHolder.iconView = iconView;
            serviceViewHolder.labelView = labelView;

            convertView.setTag(serviceViewHolder);
        }

        if (serviceViewHolder == null) {
            serviceViewHolder = (ServiceViewHolder) convertView.getTag();
        }
        convertView.setBackgroundColor(Color.parseColor(menuItem.getBackgroundColor()));
        serviceViewHolder.labelView.setTextColor(Color.parseColor(menuItem.getFontColor()));

        // Only the last path segment of the icon URL is kept, so a URL ending in /icons/news.png
        // is read from the private file news.png; the icon must already be saved there under that
        // name.
        final String filename = FilenameUtils.getName(menuItem.getIconUrl());
        Log.d(TAG, "Filename " + filename);

        FileInputStream fis = null;
        Drawable drawable = null;
        try {
            fis = context.openFileInput(filename);
            // An empty file yields no drawable, and a missing file is only logged, so both cases
            // leave drawable null.
            if(fis != null && fis.available() > 0)
                drawable = Drawable.createFromStream(fis, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Setting null when no icon was read clears any icon a recycled row still shows from its
        // previous item.
        serviceViewHolder.iconView.setImageDrawable(drawable);

        String defaultFont = context.getResources().getString(R.string.font);
        if(!"Default".equals(defaultFont)) {
            FontsManager fontsManager = new FontsManager(context);
            if(fontsManager.isFontFileAvailable(defaultFont))
                serviceViewHolder.labelView.setTypeface(fontsManager.createTypeFace(defaultFont));
        }

        // Items whose identifier starts with "empty" get no title, also on a recycled row.
        if(!menuItem.getIdentifier().startsWith("empty"))
            serviceViewHolder.labelView.setText(menuItem.getTitle());
        else
            serviceViewHolder.labelView.setText("");

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Holders are created only at inflation and read back from the view tag on reuse.
     */
    static class ServiceViewHolder {
        private ImageView iconView;
        private TextView labelView;
    }

    static class CategoryViewHolder {
        private TextView labelView;
    }
}
