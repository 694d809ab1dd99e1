package com.zentelix.developer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references. Gives 0 when the attribute is missing or holds a plain value rather
        // than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    public static Resources.Theme themeOf(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy starts from the context's theme, so the style changes only what it sets. Force
        // true makes its values win.
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    public static int primaryColorOf(Resources.Theme theme) {
        return colorOf(theme, R.attr.colorPrimary);
    }

    public static int colorAttr(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    /**
     * The colour faded by the theme's disabled alpha: how a control that is off shows.
     */
    public static int tintedColorOf(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        // 0.5 is used when the theme has no disabledAlpha. For example, alpha 255 × 0.5 = 127.5,
        // which rounds to 128.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int colorOf(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // data is taken as a colour only when the attribute resolves. A missing attribute gives
        // opaque black.
        return theme.resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }
}
