package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Build;

/** Whether the platform lets the app set the wallpaper. */
final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** Setting the wallpaper needs WallpaperManager, which Android has from version 2.0 (Eclair) on. */
    static boolean isRestricted() {
        // ECLAIR is API 5; only versions below it count as restricted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
