package com.eltaRix.kicauburungparkit;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it lets the screen run and
 * shows no ad.
 */
final class AdManager {

    private AdManager() {
    }

    static void attach(final Activity activity, final LinearLayout layout) {
    }

    static void resume() {
    }
}
