package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/** What the gallery offers when no app takes a photo to set as the wallpaper. */
final class ChooserFallback {

    private ChooserFallback() {
    }

    /** The chooser for a photo exists from Android 2.3 (Gingerbread) on. */
    static boolean isAvailable() {
        // Gingerbread is API level 9; earlier versions get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** This app sets the photo itself instead of showing the system's wallpaper pickers. */
    static boolean isEnabled() {
        // Always false, so a caller that checks this never reaches the pickers.
        return false;
    }

    /** Shows the system's wallpaper pickers. */
    static void show(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
