/*
 * Plays a playlist as a service that is both started and bound. onStartCommand turns PLAY, PAUSE,
 * STOP, NEXT, PREV and START intents into moves of the playlist's current index and calls to play
 * or stop, while bound clients read the state and seek. play releases the old player, builds a new
 * MediaPlayer for the current item and prepares it asynchronously. onPrepared then starts it,
 * onCompletion asks the playlist for the next track, and onError stops. Every state change goes
 * through setState, which copies it into the playlist and broadcasts it.
 */
package com.eltaRix.kicauburungparkit;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and broadcasts what it does. A bundled track is
 * the asset at the playlist's folder + "/" + url, any other track is streamed from its url.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    int queueIndex;
    private Playlist playlist;
    /**
     * Set through setStartPlayback; it only decides whether START plays.
     */
    private boolean startPlayback;
    private MediaPlayer player;
    /**
     * Assigned only in setState, so the playlist's copy and the broadcast always agree with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True while the current track comes from a url rather than an asset; stop resets it.
     */
    private boolean streaming;

    String getPlayAction() {
        return "com.eltaRix.kicauburungparkit.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.eltaRix.kicauburungparkit.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.eltaRix.kicauburungparkit.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.eltaRix.kicauburungparkit.audio.action.PREV";
    }

    String getNextAction() {
        return "com.eltaRix.kicauburungparkit.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which matches no branch, so the call does nothing.
        final String action = ((intent != null) ? intent.getAction() : null);

        if (getPlayAction().equals(action)) {
            // -1 means the intent named no track.
            final int index = intent.getIntExtra("com.eltaRix.kicauburungparkit.extra.TRACK_INDEX", -1);

            // Play on the paused track resumes it; any other track starts from its beginning.
            if ((this.state == PlaybackState.Paused) && ((index == -1) || Equality.equal(this.playlist.getItem(index), this.currentItem))) {
                this.player.start();
                setState(PlaybackState.Playing);
            } else if (this.playlist != null) {
                this.playlist.setCurrent(index);
                play();
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; in Preparing or Stopped it is ignored.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance and prev report whether there is a track to move to; on false, playback is
            // left as it is.
            if ((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play();
            }
        } else if (getPrevAction().equals(action)) {
            if ((this.playlist != null) && this.playlist.prev()) {
                play();
            }
        } else if ("com.eltaRix.kicauburungparkit.audio.action.START".equals(action)) {
            // START plays only after both setStartPlayback(true) and setPlaylist.
            if (this.startPlayback && (this.playlist != null)) {
                play();
            }
        }

        // START_NOT_STICKY means a service the system has killed is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the player is released here; no state broadcast is sent.
        releasePlayer();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return this.playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a START request begins playing the playlist's current track.
     */
    void setStartPlayback(final boolean startPlayback) {
        this.startPlayback = startPlayback;
    }

    PlaybackState getState() {
        return this.state;
    }

    boolean isPlaying() {
        return (this.state == PlaybackState.Playing);
    }

    boolean isPaused() {
        return (this.state == PlaybackState.Paused);
    }

    boolean isStopped() {
        return (this.state == PlaybackState.Stopped);
    }

    boolean isStreaming() {
        return this.streaming;
    }

    /**
     * A track counts as active in Preparing, Playing or Paused.
     */
    boolean hasActiveTrack() {
        return ((this.currentItem != null) && (this.state != PlaybackState.Stopped));
    }

    AudioItem getCurrentItem() {
        return this.currentItem;
    }

    String getTitle() {
        return ((this.currentItem != null) ? this.currentItem.title : getString(R.string.no_track));
    }

    /**
     * The position in milliseconds, or -1 when no track is playing or paused.
     */
    int getPosition() {
        return (hasPosition() ? this.player.getCurrentPosition() : -1);
    }

    /**
     * The track's length in milliseconds, or -1 when no track is playing or paused.
     */
    int getDuration() {
        return (hasPosition() ? this.player.getDuration() : -1);
    }

    void seekTo(final int milliseconds) {
        if (hasPosition()) {
            final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.broadcast.POSITION_CHANGED");

            // MediaPlayer seeks asynchronously, so the broadcast carries the requested position
            // rather than the one reached.
            this.player.seekTo(milliseconds);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.eltaRix.kicauburungparkit.extra.SEEK_POSITION", milliseconds);
            sendBroadcast(broadcast);
        }
    }

    void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            // Without a playlist the mode is dropped, and getRepeat then reports OFF.
            this.playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeat() {
        return ((this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    Playlist.ShuffleMode getShuffle() {
        return ((this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Reached only after prepareAsync in play; the track starts here, not in play.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose the next track, if any.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if ((this.playlist != null) && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play();
        } else {
            // When no next track is chosen, the service stops and clears its current item.
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        broadcastError(getString(R.string.error_playing_track, getTitle()));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private boolean hasPosition() {
        return ((this.player != null) && ((this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused)));
    }

    private void play() {
        // Every caller checks that playlist is non-null before calling play.
        final AudioItem item = this.playlist.currentItem();

        // The old player is released before a new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        this.currentItem = item;

        // With no current item, such as at the end of the playlist, the state becomes Stopped
        // without creating a player.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                final String folder = this.playlist.folder;
                // Example: folder "sounds" and url "bird.mp3" open the asset "sounds/bird.mp3"; a
                // null or empty folder opens "bird.mp3".
                final AssetFileDescriptor descriptor = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.url) : item.url);

                // The offset and length select this asset's slice of the packaged file;
                // setDataSource keeps its own copy of the descriptor, so closing it right
                // afterwards is allowed.
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                this.streaming = false;
            } else {
                // Any url that is not an asset is handed to MediaPlayer as a path or URI and
                // streamed.
                this.player.setDataSource(item.url);
                this.streaming = true;
            }
        } catch (final IOException e) {
            // An asset or url that cannot be opened is reported with the item's title, and the
            // service stops.
            broadcastError(getString(R.string.error_playing_track, item.title));
            stop();
            return;
        }

        // The state becomes Preparing before prepareAsync, so the Playing set by onPrepared always
        // comes after it.
        setState(PlaybackState.Preparing);

        {
            final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.broadcast.NOW_PLAYING_TEXT_CHANGED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.eltaRix.kicauburungparkit.extra.NOW_PLAYING_TEXT", item.title);
            sendBroadcast(broadcast);
        }

        {
            final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.broadcast.TRACK_CHANGED");

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(broadcast);
        }

        // prepareAsync returns at once; onPrepared or onError follows later through the listeners
        // set above.
        this.player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes getTitle fall back to the no-track string and hasActiveTrack
        // return false.
        this.currentItem = null;
        this.streaming = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.broadcast.STATE_CHANGED");

        this.state = newState;

        if (this.playlist != null) {
            // The playlist keeps its own copy of the state, updated here on every change.
            this.playlist.playerState = newState;
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name; receivers can turn it back with
        // PlaybackState.valueOf.
        broadcast.putExtra("com.eltaRix.kicauburungparkit.extra.STATE", newState.name());
        sendBroadcast(broadcast);
    }

    private void broadcastError(final String message) {
        final Intent broadcast = new Intent("com.eltaRix.kicauburungparkit.broadcast.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.eltaRix.kicauburungparkit.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }
}
