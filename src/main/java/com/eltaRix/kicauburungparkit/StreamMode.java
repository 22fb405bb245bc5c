package com.eltaRix.kicauburungparkit;

/**
 * How remote tracks are played.
 */
enum StreamMode {
    /**
     * STREAM is the only mode, so it is also the preference's default.
     */
    STREAM
}
