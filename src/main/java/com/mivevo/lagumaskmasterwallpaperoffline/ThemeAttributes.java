package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme's attributes. */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** Returns the colour an attribute names in the context's theme, or -1 if it names none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is also opaque white (0xFFFFFFFF), so a theme colour of white reads as none.
        int color = a.getColor(0, -1);
        // Returns the array to its pool; it must not be read afterwards.
        a.recycle();
        return color;
    }

    /** Returns the theme resource an attribute names, or 0 if it names none. */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId is 0 when the attribute holds
        // a plain value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns a context whose attributes resolve against themeRes, for getThemeColor and tintFor.
     */
    static Context themeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The text colour of a theme, which content on the theme's background is drawn in. */
    static int getThemeColor(Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The colour for inactive icons beside content in the given colour: the theme's secondary text colour. */
    static int tintFor(Context themeContext, int color) {
        int secondary = resolveColor(themeContext, android.R.attr.textColorSecondary);
        // Falls back to the given colour when the theme has no secondary text colour.
        return secondary != -1 ? secondary : color;
    }
}
