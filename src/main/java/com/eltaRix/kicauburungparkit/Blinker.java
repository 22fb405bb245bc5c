package com.eltaRix.kicauburungparkit;

import android.os.Handler;

/**
 * Runs a toggle every interval once blinkRunnable is posted, until its callbacks are removed.
 */
final class Blinker {
    /**
     * The handler binds to the thread that builds the Blinker, which must have a Looper.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable blinkRunnable;
    boolean blinkPending;

    Blinker(final Runnable toggle) {
        this.blinkRunnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // The runnable reposts itself, so the toggle runs every 500 ms until its callbacks
                // are removed.
                handler.postDelayed(this, interval);
            }
        };
    }
}
