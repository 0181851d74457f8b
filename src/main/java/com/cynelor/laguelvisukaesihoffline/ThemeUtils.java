/*
 * Reads colors and resource ids from a context's current theme, and wraps a context in another
 * theme.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * The color the theme gives attr, 0 when it gives none.
     */
    public static int getThemeColor(Context context, int attr) {
        // The one-attribute array puts attr at index 0. The TypedArray is recycled once the color
        // is read, so nothing may use it afterwards.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource (such as a theme) that attr refers to, 0 when none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. A false result means
        // the theme lacks attr, and 0 is returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The theme's primary text color.
     */
    public static int getTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The color of a control that is off: the theme's secondary text color, or color at half
     * strength when the theme gives none.
     */
    public static int getInactiveColor(Context context, int color) {
        int inactive = getThemeColor(context, android.R.attr.textColorSecondary);
        // A theme color of 0 counts as absent. Otherwise the RGB is kept and alpha is forced to
        // 0x80, so 0xFF2196F3 becomes 0x802196F3.
        return inactive != 0 ? inactive : (color & 0x00FFFFFF) | 0x80000000;
    }
}
