package com.mivevo.lagumaskmasterwallpaperoffline;

/** The offline cache of songs, kept by {@link AudioCacheService}. */
interface AudioCacheApi {

    /** Receives every change of a cache entry's state. */
    interface StatusListener {
        /**
         * Called synchronously on whichever thread set the state.
         */
        void onStatusChanged(String uri, CacheItem.CacheItemState state);
    }
}
