/*
 * Static helpers that resolve theme attributes of a Context: a resource id, a wrapped themed
 * context, and the primary-text and accent colours. Both colour getters go through getColor, which
 * reads one attribute through a TypedArray and falls back to the colour it is given.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes.
 */
public class ThemeAttrs {
    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs set to true follows references, so resourceId is the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getForegroundColor(Context context) {
        // Falls back to a fixed colour when the theme does not set textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray must be recycled after use; finally does this even when getColor
            // throws.
            a.recycle();
        }
    }
}
