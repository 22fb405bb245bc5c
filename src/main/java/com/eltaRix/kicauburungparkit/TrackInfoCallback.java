package com.eltaRix.kicauburungparkit;

/** Receives the tag information fetched for a track. */
interface TrackInfoCallback {
    /**
     * info may be null; TrackInfoLoadedCallback then blanks artist, album and year.
     */
    void onTrackInfo(TrackInfo info);
}
