package com.mivevo.lagumaskmasterwallpaperoffline;

/** How the songs screen plays its songs. */
enum PlayerType {
    /**
     * The only value, so every songs screen plays the same way.
     */
    STREAM
}
