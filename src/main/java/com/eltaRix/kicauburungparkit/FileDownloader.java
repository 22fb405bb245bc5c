/*
 * Runs each download request on the IntentService worker thread and reports every outcome as a
 * broadcast that carries the source URL and the target path. The main-thread onStartCommand and
 * the worker share the cancelled set: a URL added there is consumed once, either before the
 * request starts or between buffer reads in copy. Bytes go from the HTTP connection into a sibling
 * ".part" file. That file replaces the target only after a complete copy, so a failed or cancelled
 * download never leaves a partial file under the target name. HTTP errors, rejected content types
 * and IOExceptions end in an ERROR broadcast, and success ends in DOWNLOADED.
 */
package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request to a file, one request at a time, and broadcasts its progress.
 * A CANCEL request stops the running or queued download of its URL.
 */
public class FileDownloader extends IntentService {

    /**
     * Extra keys are shared by incoming requests and outgoing broadcasts, so a receiver reads
     * FROM_URI and TO_PATH under the same keys the sender used.
     */
    private static final String EXTRA_FROM_URI = "com.eltaRix.kicauburungparkit.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.eltaRix.kicauburungparkit.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.eltaRix.kicauburungparkit.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.eltaRix.kicauburungparkit.extra.AUTOPLAY";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.eltaRix.kicauburungparkit.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.eltaRix.kicauburungparkit.extra.ERROR_MESSAGE";

    /**
     * URLs whose downloads were cancelled; written on the main thread, read on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Handles CANCEL at once on the main thread, so the running and queued downloads see it. A new
     * download request for a URL replaces an earlier cancel of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the action check because both CANCEL and download requests identify the
        // download by this URL.
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if ("com.eltaRix.kicauburungparkit.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (fromUri != null) {
                this.cancelled.add(fromUri);
            }
        }
        else if (fromUri != null) {
            // Clears a stale cancel so that a fresh request for a URL cancelled earlier still
            // runs.
            this.cancelled.remove(fromUri);
        }
        // The CANCEL intent is queued too, which is why onHandleIntent must ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.eltaRix.kicauburungparkit.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Consumes a cancel that arrived while this request waited in the queue; remove returns
        // true only if the URL was present, so one cancel stops one download.
        if (this.cancelled.remove(fromUri)) {
            broadcast("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
            return;
        }
        broadcast("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
        final File target = new File(toPath);
        // The partial file sits beside the target, so the rename stays in the same directory.
        final File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx counts as success; for example 204 proceeds, while a 304 or 404 is reported
            // as "HTTP 404 Not Found: <url>".
            if (code < 200 || code > 299) {
                broadcastError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Drops parameters and normalises case, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; the unacceptable list must therefore hold lowercase bare types.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // A false result means a cancel was consumed mid-copy, so the partial file is
            // discarded and CANCELLED is sent instead of ERROR.
            if (!copy(connection.getInputStream(), temp, fromUri)) {
                temp.delete();
                broadcast("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
                return;
            }
            // The old target is removed first because renameTo may fail when the destination
            // already exists.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            // Any IOException, including the rename failure above, discards the partial file
            // before the error is reported.
            temp.delete();
            broadcastError(fromUri, toPath, e.getMessage());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final Intent done = makeBroadcast("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
        // The AUTOPLAY flag is passed from request to result so the receiver knows whether to
        // start playback once DOWNLOADED arrives.
        done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        sendBroadcast(done);
    }

    /**
     * Copies the stream to the file, returning false when the download of fromUri was cancelled.
     */
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The check falls between a read and its write, so a cancel stops the copy within
                // one 16 KiB buffer and consumes the flag.
                if (this.cancelled.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, read);
            }
            return true;
        } finally {
            // Both streams are closed on every exit, including the cancelled return.
            out.close();
            in.close();
        }
    }

    private Intent makeBroadcast(String action, String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // Adds the default category so that receivers whose filters declare it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(makeBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        final Intent intent = makeBroadcast("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.ERROR", fromUri, toPath);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
