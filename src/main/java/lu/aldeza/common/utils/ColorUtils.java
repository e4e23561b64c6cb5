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
        // The "#" is added only when missing. Color.parseColor throws on text it cannot read.
        String color = hex.startsWith("#") ? hex : "#" + hex;
        return new ColorDrawable(Color.parseColor(color));
    }

    /**
     * Moves the trailing alpha of an 8-digit value to the front and adds the leading "#" that
     * Color.parseColor needs. Null stays null.
     */
    public static String toParsableColor(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (hex.length() == 8) {
            // E.g. "00004CFF" becomes "#FF00004C", the AARRGGBB order parseColor reads. Six-digit
            // values pass unchanged.
            hex = hex.substring(6) + hex.substring(0, 6);
        }
        return "#" + hex;
    }
}
