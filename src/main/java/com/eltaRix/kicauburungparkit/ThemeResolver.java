/*
 * Reads the app's declared theme resource id and turns a theme id into its resource entry name.
 */
package com.eltaRix.kicauburungparkit;

import android.content.Context;

/**
 * The app's colour theme and its name.
 */
final class ThemeResolver {

    private ThemeResolver() {
    }

    static int resolveDefault(final Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * Id 0 yields "" without any resource lookup.
     */
    static String resolveName(final Context context, final int theme) {
        return ((theme != 0) ? context.getResources().getResourceEntryName(theme) : "");
    }
}
