package com.mivevo.lagumaskmasterwallpaperoffline;

/** The state of the playlist manager's last operation. */
enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each operation (loading, expanding, saving) has its own in-progress and outcome states.
     */
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
