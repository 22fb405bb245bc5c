package com.eltaRix.kicauburungparkit;

/**
 * The last thing the playlist manager did, kept in its preferences.
 */
enum PlaylistStatus {
    /**
     * UNKNOWN is the status when nothing has been recorded.
     */
    UNKNOWN,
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
