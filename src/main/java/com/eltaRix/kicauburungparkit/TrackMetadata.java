package com.eltaRix.kicauburungparkit;

/**
 * Status of a SHOUTcast stream as read from its status page. The shared {@link #empty()}
 * instance stands for "no stream status".
 */
final class TrackMetadata {

    /**
     * All counts are 0 and the song is "". It is the same object on every call.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String currentSong;

    TrackMetadata(final int online, final int currentListeners, final int uniqueListeners,
                  final int peakListeners, final int maxListeners, final int bitrate,
                  final String currentSong) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title, "" when there is none. */
    String getCurrentSong() {
        return this.currentSong;
    }
}
