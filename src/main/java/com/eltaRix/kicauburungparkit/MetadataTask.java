/*
 * Derives a SHOUTcast status URL from a stream URL on the AsyncInfoTask background thread, fetches
 * it with short timeouts and a browser User-Agent, and turns the body into TrackMetadata through
 * the static parse. Any non-200 code, IOException or unparsable body yields null instead of
 * throwing, so callers see a single failure value.
 */
package com.eltaRix.kicauburungparkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server and parses it into a
 * {@link TrackMetadata}. Executed with the stream's URL.
 */
class MetadataTask extends AsyncInfoTask<String> {

    /** Receiver of loaded metadata or of an error. */
    interface LoadCallback {
        void onLoaded(TrackMetadata metadata);

        void onError(String message, int code);
    }

    /**
     * Applied to both connect and read, so an unresponsive server ends the task after about five
     * seconds per phase instead of hanging.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/120.0 Mobile Safari/537.36";

    MetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        // Kept in the inherited url field so the result can be matched to the stream it was
        // requested for.
        this.url = params[0];
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(this.url);
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Redirects and errors both return null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole body is buffered before parsing, because parse needs the complete
                // comma list.
                return parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a 7.html body "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" wrapped in any tags; null without the six numbers.
     */
    static TrackMetadata parse(final String html) {
        // Tags are stripped and the text split into at most seven parts, so commas inside the
        // title survive; for example "<body>3,1,10,100,5,128,A, B</body>" gives parts[6] = "A, B".
        final String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        try {
            final int current = Integer.parseInt(parts[0].trim());
            final int status = Integer.parseInt(parts[1].trim());
            final int peak = Integer.parseInt(parts[2].trim());
            final int max = Integer.parseInt(parts[3].trim());
            final int unique = Integer.parseInt(parts[4].trim());
            final int bitrate = Integer.parseInt(parts[5].trim());
            // Only six fields is still valid and gives an empty title.
            final String song = (parts.length > 6) ? parts[6].trim() : "";
            // The constructor takes the fields in a different order from the text: status before
            // current, unique before peak.
            return new TrackMetadata(status, current, unique, peak, max, bitrate, song);
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
