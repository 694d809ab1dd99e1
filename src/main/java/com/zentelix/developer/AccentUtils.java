package com.zentelix.developer;

import android.content.Context;

/**
 * The app's accent colours (R.array.accent_colors) and their names (R.array.accent_names).
 */
public final class AccentUtils {
    private AccentUtils() {
    }

    /**
     * The index of the theme's accent colour in R.array.accent_colors, or -1.
     */
    public static int currentIndex(Context context) {
        // Colours compare as exact ints, so an accent that differs from every listed colour in any
        // bit, alpha included, gives -1.
        int accent = ThemeUtils.colorAttr(context, R.attr.colorAccent);
        int[] colors = context.getResources().getIntArray(R.array.accent_colors);
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == accent) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The accent's name, or the app's name for an index that names no accent.
     */
    public static String nameOf(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.accent_names);
        // The -1 from currentIndex lands here and gives the app's name.
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }
}
