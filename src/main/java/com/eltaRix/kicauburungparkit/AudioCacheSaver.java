/*
 * Saves an AudioCacheMap, parcelled in the intent, to the named private file on the service's
 * worker thread, replacing the file's earlier contents. It then broadcasts SAVED or ERROR, each
 * carrying the file name. The map is written with AudioCacheMap.write, so AudioCacheLoader can
 * read the file back.
 */
package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache to a file in the app's private files and broadcasts the result.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.eltaRix.kicauburungparkit.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.eltaRix.kicauburungparkit.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
            // SAVED is set only after close has succeeded; close flushes the buffer, so a failed
            // final write still counts as an error.
            result.setAction("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            result.setAction("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
