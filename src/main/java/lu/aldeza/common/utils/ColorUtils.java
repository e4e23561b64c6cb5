package lu.aldeza.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /**
     * Turns a hexadecimal colour such as "00004C" or "#00004C" into a ColorDrawable.
     */
    public static ColorDrawable convertHexaColorToDrawableColor(String hex) {
        String color = hex.startsWith("#") ? hex : "#" + hex;
        return new ColorDrawable(Color.parseColor(color));
    }
}
