package com.eltaRix.kicauburungparkit;

import android.os.AsyncTask;

/**
 * Base of the background tasks that check a track before its info dialog is shown. A non-null
 * result goes to {@link Callback#onCompleted}, a null one to {@link Callback#onBadHtml} with the
 * URL the task was executed with. A cancelled task reports nothing.
 */
abstract class AsyncInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /** Receives the outcome of an {@link AsyncInfoTask}. */
    interface Callback {
        void onCompleted(TrackMetadata metadata);

        void onBadHtml(String url);
    }

    private final Callback callback;

    /** The URL the task was executed with, set by subclasses; null where there is none. */
    protected String url;

    /**
     * The callback is kept for the task's life and is called at most once, after doInBackground.
     */
    AsyncInfoTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        // This runs on the main thread. A null result carries no metadata, so the callback gets
        // the url instead, which may itself be null.
        if (result != null) {
            this.callback.onCompleted(result);
        } else {
            this.callback.onBadHtml(this.url);
        }
    }
}
