package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;

/** Player preferences of the songs screen. */
final class PodcastPreferences {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private PodcastPreferences() {
    }

    /** Songs are always played through the streaming player, the only one this app has. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
