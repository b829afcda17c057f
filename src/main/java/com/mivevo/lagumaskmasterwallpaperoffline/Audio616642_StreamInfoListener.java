package com.mivevo.lagumaskmasterwallpaperoffline;

/**
 * The {@link LiveStreamInfoTask.Listener} that handles the result of retrieving track
 * information for an audio item.
 */
final class Audio616642_StreamInfoListener implements LiveStreamInfoTask.Listener {

    /**
     * Failures never dismiss a dialog or show a message here; only the response text of errors -3
     * and -1 is kept.
     */
    private final Audio616642 owner;
    private final AudioItem item;

    /**
     * Instantiates and initialises the listener.
     * @param item          The audio item for which track information is being retrieved.
     */
    Audio616642_StreamInfoListener (Audio616642 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded (TrackMetadata trackInfo) {
        // The item travels with the result, so the activity knows which song the info belongs to.
        owner.showTrackInfo(item, trackInfo);
    }

    /**
     * Receives notification from the background task that track information has failed to load.
     * @param html          The response text returned with the failure.
     */
    @Override
    public final void onTrackInfoFailed (String html, int error) {
        // Only error codes -3 and -1 keep the response; other errors leave lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            // remember the returned response text
            owner.lastBadHtml = html;
        }
    }
}
