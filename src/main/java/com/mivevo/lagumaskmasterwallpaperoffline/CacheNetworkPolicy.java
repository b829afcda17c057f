package com.mivevo.lagumaskmasterwallpaperoffline;

/** When queued songs may be downloaded. */
final class CacheNetworkPolicy {

    private CacheNetworkPolicy() {
    }

    /** The app sets no limit on the networks songs are downloaded over. */
    static boolean isAllowed() {
        // Always true, whatever network the device is on.
        return true;
    }
}
