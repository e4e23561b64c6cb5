/*
 * Finds font files in the app assets by name: for example, "Roboto" is read from
 * "fonts/Roboto.ttf".
 */
package lu.aldeza.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads custom fonts from the assets: a font named "name" is the file "fonts/name.ttf".
 */
public class FontsManager {

    private static final String TAG = "FontsManager";

    private static final String FONTS_FOLDER = "fonts/";
    private static final String FONT_EXTENSION = ".ttf";

    private Context context;

    public FontsManager(Context context) {
        this.context = context;
    }

    public boolean isFontFileAvailable(String name) {
        // Opening and closing the asset is the existence test; any IOException, a missing file
        // included, gives false.
        try (InputStream is = context.getAssets().open(fontPath(name))) {
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Font not available: " + name);
            return false;
        }
    }

    /**
     * Does no check of its own, so it should be called only after isFontFileAvailable has returned
     * true.
     */
    public Typeface createTypeFace(String name) {
        return Typeface.createFromAsset(context.getAssets(), fontPath(name));
    }

    private static String fontPath(String name) {
        return FONTS_FOLDER + name + FONT_EXTENSION;
    }
}
