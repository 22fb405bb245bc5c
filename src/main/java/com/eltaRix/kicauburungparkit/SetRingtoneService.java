package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        final int type = intent.getIntExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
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

                default: {
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                }
            }

            try {
                final File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(directory));
                final ContentValues values = new ContentValues();
                final Uri uri;

                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type == RingtoneManager.TYPE_RINGTONE));
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type == RingtoneManager.TYPE_NOTIFICATION));
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type == RingtoneManager.TYPE_ALARM));
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    broadcast.setAction("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_SET");
                }
            } catch (final IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        sendBroadcast(broadcast);
    }

    /**
     * Copies a bundled track from the asset folder, any other track from its url.
     */
    private File copy(final AudioItem item, final String folder, final File directory) throws IOException {
        final File file = new File(directory, new File(item.url).getName());
        final InputStream in;
        final OutputStream out;
        final byte[] buffer = new byte[8192];
        int count;

        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.url) : item.url);
        } else {
            in = new URL(item.url).openStream();
        }

        try {
            directory.mkdirs();
            out = new FileOutputStream(file);

            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return file;
    }
}
