/*
 * Holds a screen's tracks and play position and moves through them sequentially or in shuffled
 * order according to the repeat mode. A playlist comes from one of two places: a PlaylistExpander
 * assembles it from parallel arrays, or a PlaylistFile parses saved JSON that the Playlist
 * constructor then applies. current always indexes items, never the shuffled copy. move looks the
 * current item up in the active order, steps, and maps the result back into items.
 * PlaylistFile.write persists the same fields the constructor reads, so a saved playlist
 * round-trips through load.
 */
package com.eltaRix.kicauburungparkit;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with their play order and modes. A bundled track's url is relative to
 * the playlist's asset folder, which is also the playlist's id unless it was given another.
 */
public class Playlist {

    /**
     * Shared by every playlist, so shuffle orders depend on earlier shuffles until reset replaces
     * it.
     */
    private static Random random = new Random();

    String id;
    String name;
    String description;
    String artwork;
    String category;
    String options;
    String folder;
    String className;
    String extra;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of items, used only in SHUFFLE mode; move rebuilds it whenever its size no
     * longer matches items.
     */
    List<AudioItem> shuffledItems;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The mode a freshly built playlist starts in; shuffleMode is the one currently in effect.
     */
    ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    PlaylistExpander.ExpanderState state;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Index into items, not into shuffledItems; it may be out of range on an empty list, which
     * currentIndex reports as -1.
     */
    private int current;

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    enum ExpandMode {
        AUTOMATIC
    }

    enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private Playlist() {
    }

    /**
     * The playlist read by PlaylistFile.load.
     */
    Playlist(final PlaylistFile file, final Context context) {
        final JSONObject json = file.json;

        // optString with a null fallback leaves a missing key as null rather than an empty string.
        this.id = json.optString("id", null);
        this.name = json.optString("name", null);
        this.description = json.optString("description", null);
        this.artwork = json.optString("artwork", null);
        this.category = json.optString("category", null);
        this.options = json.optString("options", null);
        this.folder = json.optString("folder", null);
        this.className = json.optString("className", null);
        // Items must be assigned before setCurrent, because isValidIndex checks against their
        // size.
        this.items = file.items;
        // valueOf throws IllegalArgumentException for a name that matches no constant.
        this.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        this.initialShuffle = ShuffleMode.valueOf(json.optString("initialShuffle", ShuffleMode.SEQUENTIAL.name()));
        this.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        this.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        this.state = PlaylistExpander.ExpanderState.BUILT;
        // An out-of-range saved index is ignored and current stays 0.
        setCurrent(json.optInt("current", 0));
    }

    /**
     * Whether the screen keeps its playlist saved between runs: it does when the app declares a
     * playlist manager for it, the service named after the screen's class.
     */
    static boolean hasSaved(final Context context) {
        // The manager is looked up by class name, for example "MainActivity_PlaylistManager" for a
        // context of class MainActivity in that package.
        final Intent manager = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");

        return (context.getPackageManager().resolveService(manager, 0) != null);
    }

    /**
     * Starts the shuffle order over with a fresh random sequence.
     */
    static void reset() {
        random = new Random();
    }

    boolean matches(final Playlist other) {
        // Identity is the id alone, so two playlists with the same id but different tracks match.
        return ((other != null) && Equality.equal(this.id, other.id));
    }

    int size() {
        return this.items.size();
    }

    boolean isValidIndex(final int index) {
        return ((index >= 0) && (index < size()));
    }

    AudioItem getItem(final int index) {
        return (isValidIndex(index) ? this.items.get(index) : null);
    }

    boolean hasItemAt(final int index) {
        return (getItem(index) != null);
    }

    String urlAt(final int index) {
        final AudioItem item = getItem(index);

        return ((item != null) ? item.url : null);
    }

    int currentIndex() {
        // Returns -1 instead of a stale index when the list has shrunk below current or is empty.
        return (isValidIndex(this.current) ? this.current : -1);
    }

    AudioItem currentItem() {
        return getItem(this.current);
    }

    /**
     * Invalid indexes are silently ignored, which keeps current inside the list whenever the list
     * is non-empty.
     */
    void setCurrent(final int index) {
        if (isValidIndex(index)) {
            this.current = index;
        }
    }

    void shuffle() {
        // Shuffles a copy, so the order of items, which current indexes, is never changed.
        this.shuffledItems = new ArrayList<AudioItem>(this.items);
        Collections.shuffle(this.shuffledItems, random);
    }

    /**
     * Moves to the next track in play order. At a track's end with repeat ONE_TRACK the track
     * stays; past the last track only repeat ALL_TRACKS wraps. Returns false where there is no
     * track to move to.
     */
    boolean advance(final AdvanceReason reason) {
        // Repeating one track only applies when it ended on its own; a manual skip still moves on.
        if ((reason == AdvanceReason.TRACK_ENDED) && (this.repeatMode == RepeatMode.ONE_TRACK)) {
            return (currentItem() != null);
        }

        return move(1);
    }

    /**
     * Moves to the previous track in play order; before the first track only repeat ALL_TRACKS
     * wraps.
     */
    boolean prev() {
        return move(-1);
    }

    private boolean move(final int step) {
        final List<AudioItem> order;
        final int count;
        int position;

        // Also rebuilds when tracks were added or removed since the last shuffle, so the order
        // covers every item.
        if ((this.shuffleMode == ShuffleMode.SHUFFLE)
                && ((this.shuffledItems == null) || (this.shuffledItems.size() != this.items.size()))) {
            shuffle();
        }

        order = ((this.shuffleMode == ShuffleMode.SHUFFLE) ? this.shuffledItems : this.items);
        count = order.size();
        // With no valid current item, indexOf gives -1, so stepping forward lands on position 0,
        // the first track in order.
        position = (order.indexOf(currentItem()) + step);

        if (count == 0) {
            return false;
        }

        if ((position < 0) || (position >= count)) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            // Wraps only under ALL_TRACKS; with 5 tracks, -1 becomes (−1+5)%5 = 4 and 5 becomes
            // 10%5 = 0.
            position = ((position + count) % count);
        }

        // Maps the item in play order back to its index in items.
        this.current = this.items.indexOf(order.get(position));
        return true;
    }

    /**
     * Builds a playlist from the parallel track arrays.
     */
    static final class PlaylistExpander {
        String id;
        String name;
        String fileName;
        String className;
        String description;
        String artwork;
        String category;
        String options;
        ArrayList<AudioItem> items;
        /**
         * Volatile so that cancel, called from another thread, is seen by the loop in addTracks.
         */
        volatile ExpanderState state = ExpanderState.CREATED;
        long createdAt;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode initialShuffle = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        enum ExpanderState {
            CREATED,
            EXPANDING,
            BUILDING,
            BUILT,
            CANCELLED
        }

        PlaylistExpander(final Context context) {
        }

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are parallel, indexed by track; the types are AudioItem.ItemType names.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                   final String[] types) {
            // All four arrays must be at least files.length long, or indexing them throws.
            this.state = ExpanderState.EXPANDING;
            this.items = new ArrayList<AudioItem>(files.length);

            for (int x = 0; x < files.length; x++) {
                // Checked once per track; a cancel returns with the tracks built so far and state
                // left at CANCELLED.
                if (isCancelled()) {
                    return this;
                }

                final AudioItem.Builder builder = new AudioItem.Builder();

                builder.url = files[x];
                builder.title = titles[x];
                builder.description = descriptions[x];
                // An unknown type name throws IllegalArgumentException.
                builder.type = AudioItem.ItemType.valueOf(types[x]);
                this.items.add(builder.build());
            }

            this.createdAt = System.currentTimeMillis();
            this.state = ExpanderState.BUILT;
            return this;
        }

        Playlist build() {
            final Playlist playlist = new Playlist();

            // id and folder fall back on each other, so a playlist given only a fileName uses it
            // as both id and folder.
            playlist.id = ((this.id != null) ? this.id : this.fileName);
            playlist.name = this.name;
            playlist.folder = ((this.fileName != null) ? this.fileName : this.id);
            playlist.className = this.className;
            playlist.description = this.description;
            playlist.artwork = this.artwork;
            playlist.category = this.category;
            playlist.options = this.options;
            playlist.state = this.state;
            playlist.expandMode = this.expandMode;
            playlist.initialShuffle = this.initialShuffle;
            // A built playlist starts in its initial shuffle mode, and shuffles at once below when
            // that mode is SHUFFLE.
            playlist.shuffleMode = this.initialShuffle;
            playlist.repeatMode = this.repeatMode;

            // Without addTracks the playlist keeps its own empty list instead of null.
            if (this.items != null) {
                playlist.items = this.items;
            }

            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            return playlist;
        }

        void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return (this.state == ExpanderState.CANCELLED);
        }
    }

    /**
     * A playlist saved as JSON in the app's files.
     */
    static final class PlaylistFile {
        /**
         * Volatile because the state is checked during load while it may be set to CANCELLED from
         * another thread.
         */
        volatile FileState state;
        long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;
        private List<AudioItem> items;

        enum FileState {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return (this.state == FileState.CANCELLED);
        }

        /**
         * Reads the file; a file that is not such JSON fails with an IOException.
         */
        void load(final Context context, final String filename) throws IOException {
            final InputStream in;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];

            // The file is opened after the state is set, so a missing file leaves the state at
            // LOADING and the open throws.
            this.state = FileState.LOADING;
            in = context.openFileInput(filename);

            try {
                int count;

                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }

                // Cancellation is checked only after the whole file has been read, before any
                // parsing.
                if (isCancelled()) {
                    return;
                }

                final JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = loaded.getJSONArray("items");
                final List<AudioItem> loadedItems = new ArrayList<AudioItem>(array.length());

                for (int x = 0; x < array.length(); x++) {
                    final JSONObject object = array.getJSONObject(x);
                    final AudioItem item = new AudioItem();

                    item.url = object.optString("url", null);
                    item.title = object.optString("title", null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    item.description = object.optString("description", null);
                    // type is required: a missing key throws JSONException and an unknown name
                    // throws IllegalArgumentException, and both reach the catch below.
                    item.type = AudioItem.ItemType.valueOf(object.getString("type"));
                    loadedItems.add(item);
                }

                // savedAt is required too; json and items are assigned only after every item has
                // parsed, so a failure leaves neither set.
                this.savedAtMillis = loaded.getLong("savedAt");
                this.json = loaded;
                this.items = loadedItems;
                this.state = FileState.SAVED;
            } catch (final JSONException | IllegalArgumentException e) {
                this.state = FileState.FAILED;
                // The cause is kept, so the IOException still carries the JSON or enum error.
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        void write(final DataOutputStream stream) throws IOException {
            final Playlist source = this.playlist;
            final JSONObject json = new JSONObject();
            final JSONArray array = new JSONArray();

            try {
                // The save time is taken when the JSON is built, not when the bytes reach the
                // stream.
                this.savedAtMillis = System.currentTimeMillis();
                json.put("savedAt", this.savedAtMillis);
                json.put("id", source.id);
                json.put("name", source.name);
                json.put("description", source.description);
                json.put("artwork", source.artwork);
                json.put("category", source.category);
                json.put("options", source.options);
                json.put("folder", source.folder);
                json.put("className", source.className);
                json.put("shuffleMode", source.shuffleMode.name());
                json.put("initialShuffle", source.initialShuffle.name());
                json.put("repeatMode", source.repeatMode.name());
                json.put("expandMode", source.expandMode.name());
                // An invalid position is saved as -1, which the Playlist constructor ignores on
                // load, giving position 0.
                json.put("current", source.currentIndex());

                for (final AudioItem item : source.items) {
                    final JSONObject object = new JSONObject();

                    object.put("url", item.url);
                    object.put("title", item.title);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    object.put("description", item.description);
                    // A null string field leaves its key out in org.json, and optString then reads
                    // it back as null.
                    object.put("type", item.type.name());
                    array.put(object);
                }

                json.put("items", array);
            } catch (final JSONException e) {
                throw new IOException(e);
            }

            // The JSON is written as raw UTF-8 with no length prefix, matching load, which reads
            // the file to its end.
            stream.write(json.toString().getBytes("UTF-8"));
        }
    }
}
