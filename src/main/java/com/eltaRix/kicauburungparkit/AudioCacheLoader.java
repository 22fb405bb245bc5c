/*
 * Loads the saved audio cache on the service's worker thread. It reads the private file named in
 * the intent into an AudioCacheMap and sends that map out in a LOADED broadcast. Any I/O failure
 * sends an ERROR broadcast that carries only the file name. A file that does not exist yet counts
 * as an empty cache, so a first run reports LOADED rather than ERROR. The extra keys are the same
 * strings AudioCacheSaver uses, so one file name works for both.
 */
package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from a file in the app's private files and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These key strings must stay identical to those in AudioCacheSaver, or a cache saved there
     * cannot be loaded here.
     */
    private static final String EXTRA_FILENAME = "com.eltaRix.kicauburungparkit.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.eltaRix.kicauburungparkit.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map;
        try {
            // A corrupt file also lands in the catch below, because AudioCacheMap.read turns an
            // unknown status name into an IOException.
            map = load(fileName);
        } catch (IOException e) {
            final Intent error = new Intent();
            error.setAction("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(error);
            return;
        }
        final Intent loaded = new Intent();
        loaded.setAction("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_FILENAME, fileName);
        loaded.putExtra(EXTRA_AUDIO_CACHE, map);
        sendBroadcast(loaded);
    }

    /**
     * Reads the cache file; a file that does not exist yet is an empty cache.
     */
    private AudioCacheMap load(String fileName) throws IOException {
        final DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
