/*
 * Looks up resource ids and colours by resolving attributes against a context's theme, and wraps a
 * context in a given theme.
 */
package com.torlelor.cymbalsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme resource an attribute points at, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.resourceId is the resource reached after following
        // references; it is 0 when the attribute holds a plain value instead of a reference.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        // Falls back to opaque black when the theme gives no primary text colour.
        return resolveColorAttr(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColorAttr(context, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int resolveColorAttr(Context context, int attr) {
        // Falls back to 0, which is fully transparent.
        return resolveColorAttr(context, attr, 0);
    }

    private static int resolveColorAttr(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the TypedArray goes back to its pool even if getColor
            // throws.
            a.recycle();
        }
    }
}
