package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;

import java.util.Locale;

/** The theme's accent colour. */
final class AccentColors {

    private AccentColors() {
    }

    /** Returns the accent colour of the context's theme, or -1 if it has none. */
    static int getDefault(Context context) {
        return ThemeAttributes.resolveColor(context, R.attr.colorAccent);
    }

    /** Returns the name of a colour, as its hexadecimal RGB value, for example "#FFC107". */
    static String getName(Context context, int color) {
        // Masks off the alpha byte so the name always has six digits: 0xFFFFC107 becomes
        // "#FFC107".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
