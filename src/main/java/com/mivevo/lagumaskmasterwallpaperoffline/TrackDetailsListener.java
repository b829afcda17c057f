package com.mivevo.lagumaskmasterwallpaperoffline;

/**
 * Called when reading a song's tags ends, whether or not they were read.
 */
interface TrackDetailsListener {
    /** @param details The song's tags, or {@code null} if they could not be read. */
    void onTrackDetailsLoaded(TrackDetails details);
}
