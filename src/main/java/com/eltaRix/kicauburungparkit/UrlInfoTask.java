package com.eltaRix.kicauburungparkit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a web-hosted track answers a HEAD request. Executed with the track's URL; yields
 * {@link TrackMetadata#empty()} for a 2xx answer, null otherwise.
 */
class UrlInfoTask extends AsyncInfoTask<String> {

    private static final int TIMEOUT_MS = 5000;

    UrlInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        // Only params[0] is read, and it is kept in url.
        this.url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // A HEAD request gets only the headers, so the track's body is not downloaded.
            connection.setRequestMethod("HEAD");
            // The two timeouts are separate: a slow server can take up to 5 s to connect and
            // another 5 s to answer.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int code = connection.getResponseCode();
            // A 3xx left as it is, or any 4xx or 5xx answer, gives null, the same as a network
            // error.
            return ((code >= 200) && (code < 300)) ? TrackMetadata.empty() : null;
        } catch (final IOException e) {
            return null;
        } finally {
            // connection stays null when the URL is malformed, because that throws before
            // openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
