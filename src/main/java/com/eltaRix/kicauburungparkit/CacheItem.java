package com.eltaRix.kicauburungparkit;

/**
 * Cache state of one audio URL: whether its file is downloaded, its status, file path and
 * download progress.
 */
public class CacheItem {

    /**
     * Every lookup of an unknown URL in AudioCacheMap gets this one shared instance.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    CacheStatus status = CacheStatus.NONE;
    /**
     * filePath starts as "" rather than null so that writeUTF can store it.
     */
    String filePath = "";
    int progress;

    /**
     * The shared item returned for a URL that is not in the cache.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
