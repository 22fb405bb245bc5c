/*
 * Reads the stream mode saved under "stream_mode" in the default shared preferences, returning
 * STREAM when nothing is stored.
 */
package com.eltaRix.kicauburungparkit;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamMode getStreamMode(final Context context) {
        // A stored name with no matching constant makes valueOf throw IllegalArgumentException.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name()));
    }
}
