package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.Environment;

/** The device's shared storage. */
final class Storage {

    private Storage() {
    }

    /** Whether the shared storage is mounted for reading and writing. */
    static boolean isAccessible() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not accessible.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
