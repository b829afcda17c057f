package com.mivevo.lagumaskmasterwallpaperoffline;

/** Receives the status of a live stream, or the error that kept it from being read. */
interface HttpInfoListener {
    void onRetrieved(TrackMetadata metadata);

    /**
     * Called instead of onRetrieved when the status could not be read.
     */
    void onError(Exception e);
}
