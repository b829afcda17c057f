/*
 * Opens a MediaMetadataRetriever on the part of a bundled song's asset descriptor that holds the
 * song, reads its details with readDetails, and hands them to the listener given at construction,
 * or hands it null when the retriever fails.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled song through its {@link AssetFileDescriptor}. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor passed is read; its start offset and length are needed
            // because an asset descriptor can point into a larger file that holds many assets.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from setting the source or reading the tags ends in null, which
            // onPostExecute passes on as "no details".
            return null;
        } finally {
            try {
                // The retriever and the descriptor are both released whether reading worked or
                // failed, and the retriever is released before the descriptor is closed.
                retriever.release();
                files[0].close();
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
