/*
 * Stateless helpers that resolve colours and resources from a context's theme and read the
 * screen's size class and width. The colour getters read the theme of whichever context they
 * receive, so a context wrapped by getThemedContext yields that theme's colours.
 */
package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Theme look-ups for the music controls' colours.
public final class ThemeUtils {

    /**
     * Private constructor, because the class holds only static helpers.
     */
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references, so an attribute that points at another attribute still
        // ends at the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary one at half its alpha. */
    public static int getSecondaryTextColor(Context themed, int primary) {
        // Halves only the alpha, e.g. an opaque primary (alpha 255) falls back to alpha 127 with
        // the same red, green and blue.
        int fallback = Color.argb(Color.alpha(primary) / 2, Color.red(primary), Color.green(primary), Color.blue(primary));
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return color(context, attr, Color.BLACK);
    }

    private static int color(Context context, int attr, int fallback) {
        // The styled array must be recycled after reading; the finally block returns it even if
        // getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screen layouts both count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
