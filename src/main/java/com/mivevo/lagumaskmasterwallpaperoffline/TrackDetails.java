package com.mivevo.lagumaskmasterwallpaperoffline;

/** The tags of a song file. */
final class TrackDetails {
    /**
     * Plain fields with no defaults; a tag that is never set stays null.
     */
    String artist;
    String album;
    String year;
}
