package com.eltaRix.kicauburungparkit;

/** Tag information of a track: artist, album and year. */
final class TrackInfo {
    /**
     * No defaults are set, so any field may be null.
     */
    String artist;
    String album;
    String year;
}
