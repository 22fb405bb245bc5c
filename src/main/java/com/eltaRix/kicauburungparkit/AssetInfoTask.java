package com.eltaRix.kicauburungparkit;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that a bundled track can be read. Executed with the track's AssetFileDescriptor; yields
 * {@link TrackMetadata#empty()} when readable, null when the asset is empty or unreadable.
 */
class AssetInfoTask extends AsyncInfoTask<AssetFileDescriptor> {

    AssetInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is used; the task is executed with exactly one.
        final AssetFileDescriptor afd = params[0];
        try {
            final InputStream in = afd.createInputStream();
            try {
                // One byte is enough to tell an empty asset, which gives -1 at once, from a
                // readable one.
                return (in.read() != -1) ? TrackMetadata.empty() : null;
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            return null;
        } finally {
            try {
                // The descriptor is closed on every path, including after a failed read.
                afd.close();
            } catch (final IOException e) {
                // Nothing left to release.
            }
        }
    }
}
