package com.eltaRix.kicauburungparkit;

/**
 * Read and write access to the cache state of audio URLs, with a listener for status changes.
 */
interface CacheStateHolder {

    interface CacheStatusListener {
        /**
         * In AudioCacheMap this is called only when a status is set, never for progress alone.
         */
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    /**
     * AudioCacheMap returns a shared empty item for an unknown URL rather than null.
     */
    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(CacheStatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean flag);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * This only computes a path; it does not record one for the URL.
     */
    String makeFilePath(String uri);
}
