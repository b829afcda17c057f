/*
 * Reads the artist, album and year of a remote song in the background with MediaMetadataRetriever.
 * It then hands the details to the listener on the main thread, or null when none could be read.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote song from its URL. */
final class HttpInfoTask extends MetadataTask<String, TrackDetails> {

    private final TrackDetailsListener listener;

    HttpInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the details are read already
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetailsLoaded(details);
    }
}
