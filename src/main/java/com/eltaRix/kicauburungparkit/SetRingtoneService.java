/*
 * Copies a track, from the app's assets or from a URL, into the shared folder for its sound type,
 * registers the copy with the media store, and sets it as that type's default sound. From Android
 * Q the media store creates the entry and the bytes are written through its content URI. Before Q
 * the file is written to the public directory first and then registered by path. The result is
 * always one broadcast: RINGTONE_SET when a media store URI was obtained, otherwise ERROR.
 */
package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared folder for its kind of sound, registers the copy with the media
 * store and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = (AudioItem) intent.getParcelableExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.AUDIO_FOLDER");
        // The type also picks the folder and the IS_ flags below; an absent extra means a
        // ringtone.
        final int type = intent.getIntExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The broadcast starts as ERROR and is switched to RINGTONE_SET only once the default
        // sound has been set, so every failure path reports ERROR.
        final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.SetRingtoneService.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (item != null) {
            final String directory;

            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION: {
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                }

                case RingtoneManager.TYPE_ALARM: {
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                }

                // Any other type value uses the ringtones folder.
                default: {
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                }
            }

            try {
                final ContentValues values = new ContentValues();
                // The file keeps the last path segment of the track's url as its name.
                final String name = new File(item.url).getName();
                final Uri uri;

                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // guessContentTypeFromName guesses from the file extension and returns null when
                // it does not recognise it.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type == RingtoneManager.TYPE_RINGTONE));
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type == RingtoneManager.TYPE_NOTIFICATION));
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type == RingtoneManager.TYPE_ALARM));
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

                // The source is opened before the row is inserted, so a failure to open it creates
                // no media store entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store places the file itself; _data may not be set.
                    final InputStream in = open(item, folder);

                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                    if (uri != null) {
                        write(in, getContentResolver().openOutputStream(uri));
                    } else {
                        // Without an entry there is nothing to write, so the source is just closed
                        // and ERROR is sent.
                        in.close();
                    }
                } else {
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    final File file = new File(dir, name);

                    // The directory is created before the copy because FileOutputStream does not
                    // create parent folders.
                    dir.mkdirs();
                    write(open(item, folder), new FileOutputStream(file));
                    // The file is registered only after its bytes are written, under the path the
                    // media store uses to find it.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }

                if (uri != null) {
                    // setActualDefaultRingtoneUri writes system settings, so it can throw
                    // SecurityException; the catch below handles that as a RuntimeException.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    broadcast.setAction("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_SET");
                }
            } catch (final IOException | RuntimeException e) {
                // Failures are only logged; the broadcast still goes out with the ERROR action.
                e.printStackTrace();
            }
        }

        sendBroadcast(broadcast);
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // A bundled asset is looked up inside the playlist's folder when one is given, for
            // example "birds/call.mp3".
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.url) : item.url);
        }

        return new URL(item.url).openStream();
    }

    /**
     * Closes both streams even when a read or write fails; the caller passes ownership of both.
     */
    private static void write(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;

        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
