package com.eltaRix.kicauburungparkit;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00".
     */
    static String format(final int milliseconds) {
        // Integer division drops the fraction, so 9999 ms is 9 s; clamping after the division
        // makes -5000 give 0.
        final int totalSeconds = Math.max(0, milliseconds / 1000);
        final int hours = totalSeconds / 3600;
        // Minutes wrap at 60: 3599999 ms is 59:59 and 3600000 ms is 1:00:00.
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
