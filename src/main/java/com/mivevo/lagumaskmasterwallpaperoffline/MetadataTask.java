package com.mivevo.lagumaskmasterwallpaperoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background task that gets the track information of a song. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     * @return The details, or {@code null} if the song has none of them.
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        // extractMetadata gives null for a key the song lacks.
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A song with at least one of the three is kept, with the others left as null.
        if (details.artist == null && details.album == null && details.year == null) {
            return null;
        }
        return details;
    }
}
