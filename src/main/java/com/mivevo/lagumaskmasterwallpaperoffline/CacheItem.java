package com.mivevo.lagumaskmasterwallpaperoffline;

/** An entry of the song cache: a song's URI and the state, path and availability of its file. */
final class CacheItem {

    enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * One instance is shared by every caller of empty(), so a write to its volatile fields would
     * change it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The key of the entry: the song's URI. */
    final String fileKey;
    /**
     * Volatile so that a write from one thread is seen by other threads without a lock.
     */
    volatile CacheItemState state = CacheItemState.NONE;
    volatile String path = "";
    /** Whether the downloaded file is there and kept: the entry is available. */
    volatile boolean keepInCache;
    volatile int progress;

    CacheItem(String fileKey) {
        this.fileKey = fileKey;
    }

    /** The shared entry that stands for a song the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
