package com.eltaRix.kicauburungparkit;

/**
 * Whether queued downloads are started ahead of playing.
 */
final class PrefetchSettings {

    static boolean isEnabled() {
        // The app has no setting screen for prefetching, so it is always off.
        return false;
    }
}
