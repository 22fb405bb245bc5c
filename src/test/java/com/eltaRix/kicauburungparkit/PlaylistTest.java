/*
 * Exercises the playlist through the real activity and the playlist manager service under
 * Robolectric. Results are checked in three places: the titles of the RecyclerView rows, the JSON
 * file saved in the app's files directory, and the broadcasts whose actions start with PM +
 * "broadcast.". Helpers seed that file before a start, and the first track is retitled "Edited",
 * so a row reading "Edited" shows the file was loaded rather than rebuilt from the resource
 * arrays. The last two tests build a Playlist directly and trace how the current index moves under
 * each repeat and shuffle mode.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist: built from the bundled arrays on open, saved on stop and loaded on the
 * next start (fresh up to 24 h), rebuilt by refresh, and the playlist manager's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The tests write this file before a start and read it back after a stop or a rebuild.
     */
    private static final String FILE = "Audio268489_playlist.json";
    /**
     * Service intents use PM + "action.LOAD", and broadcast() matches PM + "broadcast." + name.
     */
    private static final String PM = "com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.";
    /**
     * Prefix of the STATUS, FILENAME and MAX_AGE_MILLISECS extra keys.
     */
    private static final String EXTRA = "com.eltaRix.kicauburungparkit.PlaylistManager.extra.";
    /**
     * 24 * HOUR is the freshness limit in these cases, so 25 * HOUR (90,000,000 ms) is one hour
     * past it.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void openShowsTheBundledTracks() {
        final Host host = new Host();
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        host.idle();
        assertArrayEquals(arrayTitles(host), rows(activity));
    }

    @Test
    public void reopenLoadsTheSavedPlaylist() throws Exception {
        final Host host = new Host();
        final ActivityController<Audio268489> first = Robolectric.buildActivity(Audio268489.class).setup();

        host.idle();
        // The file is deleted before the stop, so the next assertion can pass only if the stop
        // wrote the file again.
        host.app.deleteFile(FILE);
        first.pause().stop();
        host.idle();
        assertArrayEquals("saved on stop", arrayTitles(host), savedTitles(host));
        first.destroy();

        // A title changed only in the saved file shows that the next start loads the file.
        final JSONObject saved = readSaved(host);
        // Only item 0 is changed, so every other row must still match the arrays.
        saved.getJSONArray("items").getJSONObject(0).put("title", "Edited");
        write(host, saved.toString());
        final Audio268489 second = Robolectric.buildActivity(Audio268489.class).setup().get();
        host.idle();

        final String[] expected = arrayTitles(host);
        expected[0] = "Edited";
        assertArrayEquals(expected, rows(second));
        // The refresh item is expected in the toolbar menu after a playlist is loaded from the
        // file.
        assertNotNull("refresh offered", refreshItem(second));
    }

    @Test
    public void staleSavedPlaylistIsRebuilt() throws Exception {
        final Host host = new Host();

        // The file is dated 25 h back, past the 24 h limit, so the start should report it STALE,
        // expand the arrays instead and save them over the file.
        writePlaylist(host, System.currentTimeMillis() - (25 * HOUR));
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();
        host.idle();

        // Two broadcasts are expected from one start: the rejection with its STATUS extra and then
        // the expansion.
        assertEquals("STALE", broadcast(host, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNotNull(broadcast(host, "PLAYLIST_EXPANDED"));
        assertArrayEquals(arrayTitles(host), rows(activity));
        assertArrayEquals(arrayTitles(host), savedTitles(host));
    }

    @Test
    public void refreshRebuildsSavesAndClearsProgress() throws Exception {
        final Host host = new Host();

        // The file is dated now, so it is fresh; the "Edited" row checked below proves it was
        // used, which the refresh must then undo.
        writePlaylist(host, System.currentTimeMillis());
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();
        host.idle();
        assertEquals("Edited", rows(activity)[0]);

        final MenuItem refresh = refreshItem(activity);
        // The item is triggered through the menu as a tap would be, and true means it was handled.
        assertTrue(toolbar(activity).getMenu().performIdentifierAction(R.id.refresh, 0));
        // This is checked before host.idle(), while the rebuild is still pending; after idling it
        // must be collapsed again.
        assertTrue("progress shown", refresh.isActionViewExpanded());
        host.idle();

        assertArrayEquals(arrayTitles(host), rows(activity));
        assertArrayEquals(arrayTitles(host), savedTitles(host));
        assertFalse("progress cleared", refresh.isActionViewExpanded());
    }

    @Test
    public void loadWithoutFilenameBroadcastsError() {
        final Host host = new Host();

        // An explicit service intent with a null data URI and no FILENAME extra.
        host.app.startService(new Intent(PM + "action.LOAD", null, host.app, Audio268489_PlaylistManager.class));
        host.idle();

        assertEquals("ERROR_LOADING", broadcast(host, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The error status is also expected from getStatus, not only in the broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio268489_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadAcceptsOnlyAFreshPlaylistUnlessAgeIsUnlimited() throws Exception {
        // The rows are: one hour old loads; 25 h old is stale; saved one hour in the future is
        // rejected too; a max age of 0 loads the 25 h file, so 0 means no limit.
        final long now = System.currentTimeMillis();
        // save time, max age, loaded
        final Object[][] cases = {
            {now - HOUR, 24 * HOUR, true},
            {now - (25 * HOUR), 24 * HOUR, false},
            {now + HOUR, 24 * HOUR, false},
            {now - (25 * HOUR), 0L, true},
        };
        final Host host = new Host();

        for (final Object[] c : cases) {
            final Intent load = new Intent(PM + "action.LOAD", null, host.app, Audio268489_PlaylistManager.class);

            // broadcast() returns the first match, so intents from earlier cases are cleared.
            shadowOf(host.app).clearBroadcastIntents();
            // Resets the manager's playlist so an "Edited" playlist left by an earlier case cannot
            // pass this one.
            Audio268489_PlaylistManager.setPlaylist(null);
            writePlaylist(host, (Long) c[0]);
            load.putExtra(EXTRA + "FILENAME", FILE);
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", (Long) c[1]);
            host.app.startService(load);
            host.idle();

            // For the first case this reads "saved 3600000 ms ago, max age 86400000"; the future
            // case shows -3600000.
            final String message = "saved " + (now - (Long) c[0]) + " ms ago, max age " + c[1];
            if ((Boolean) c[2]) {
                assertNotNull(message, broadcast(host, "PLAYLIST_LOADED"));
                assertEquals(message, PlaylistStatus.FRESH, Audio268489_PlaylistManager.getStatus(host.app));
                // Item 0 reads "Edited" only if the playlist came from the file.
                assertEquals(message, "Edited", Audio268489_PlaylistManager.getPlaylist().getItem(0).title);
            } else {
                assertNull(message, broadcast(host, "PLAYLIST_LOADED"));
                assertEquals(message, "STALE", broadcast(host, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void corruptSavedPlaylistIsRebuilt() throws Exception {
        final Host host = new Host();
        // One text that is not JSON at all and one valid JSON whose item type is not a known one;
        // both are expected to be rejected with ERROR_LOADING.
        final String[] corrupt = {"not a playlist", "{\"savedAt\": 1, \"items\": [{\"url\": \"a.wav\", \"type\": \"BOGUS\"}]}"};

        for (final String text : corrupt) {
            shadowOf(host.app).clearBroadcastIntents();
            write(host, text);
            final ActivityController<Audio268489> controller = Robolectric.buildActivity(Audio268489.class).setup();
            host.idle();

            assertEquals(text, "ERROR_LOADING", broadcast(host, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertArrayEquals(text, arrayTitles(host), rows(controller.get()));
            assertArrayEquals(text, arrayTitles(host), savedTitles(host));
            // The activity is torn down and the host idled, so the next text is written and read
            // by a fresh activity.
            controller.pause().stop().destroy();
            host.idle();
        }
    }

    @Test
    public void advanceAndPrevAtTheEndsFollowTheRepeatMode() {
        final Playlist playlist = playlist(3);

        // OFF: neither end wraps, and a failed move leaves the index unchanged (2, then 0).
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrent(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.currentIndex());
        playlist.setCurrent(0);
        assertFalse(playlist.prev());
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.currentIndex());

        // ONE_TRACK: TRACK_ENDED keeps the current index (1 stays 1, 2 stays 2), MANUAL still
        // moves forward but not past 2, and prev at 0 fails.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.currentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());
        playlist.setCurrent(0);
        assertFalse(playlist.prev());

        // ALL_TRACKS wraps both ways: prev from 0 goes to 2, and advance from 2 goes to 0 for
        // either reason.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.prev());
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrent(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOncePerRound() {
        final Playlist playlist = playlist(6);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

        // Six advances must land on six different indexes, so each round is a permutation; three
        // rounds check that this holds across the wrap.
        for (int round = 0; round < 3; round++) {
            final Set<Integer> visited = new HashSet<>();

            for (int x = 0; x < 6; x++) {
                assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
                visited.add(playlist.currentIndex());
            }

            assertEquals("round " + round, 6, visited.size());
        }
    }

    /**
     * Tracks are named t0.wav, t1.wav and so on; the same array is passed for three of the
     * expander's arrays and every type is "TRACK".
     */
    private static Playlist playlist(final int count) {
        final String[] names = new String[count];
        final String[] types = new String[count];

        for (int x = 0; x < count; x++) {
            names[x] = "t" + x + ".wav";
            types[x] = "TRACK";
        }

        return new Playlist.PlaylistExpander("p", "p").addTracks(names, names, names, types).build();
    }

    private static String[] arrayTitles(final Host host) {
        return host.app.getResources().getStringArray(R.array.Audio268489_track_titles);
    }

    private static String[] rows(final Audio268489 activity) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();

        // An explicit measure and layout at 480x800 makes the RecyclerView create its child rows;
        // only rows laid out within that height are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        for (int x = 0; x < list.getChildCount(); x++) {
            titles.add(String.valueOf(((TextView) list.getChildAt(x).findViewById(R.id.track_row_title)).getText()));
        }

        return titles.toArray(new String[0]);
    }

    private static Toolbar toolbar(final Audio268489 activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static MenuItem refreshItem(final Audio268489 activity) {
        return toolbar(activity).getMenu().findItem(R.id.refresh);
    }

    /**
     * Returns the first broadcast with that action, or null if none was sent.
     */
    private static Intent broadcast(final Host host, final String name) {
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PM + "broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }

        return null;
    }

    /**
     * Saves the bundled tracks as the app would, the first one retitled "Edited".
     */
    private static void writePlaylist(final Host host, final long savedAt) throws Exception {
        final JSONObject json = new JSONObject();
        final JSONArray items = new JSONArray();
        final String[] files = host.app.getResources().getStringArray(R.array.Audio268489_track_files);
        final String[] titles = arrayTitles(host);

        for (int x = 0; x < files.length; x++) {
            // Each item carries url, title and type, the keys the saved file holds; index 0 gets
            // "Edited".
            items.put(new JSONObject().put("url", files[x]).put("title", (x == 0) ? "Edited" : titles[x]).put("type", "TRACK"));
        }

        // savedAt decides whether the file counts as fresh on load.
        json.put("savedAt", savedAt).put("id", "Audio268489/playlist_751210_633959_268489").put("items", items);
        write(host, json.toString());
    }

    private static void write(final Host host, final String text) throws Exception {
        // getFilesDir is the directory that getFileStreamPath in readSaved resolves under, so both
        // helpers use the same file.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject readSaved(final Host host) throws Exception {
        final File file = host.app.getFileStreamPath(FILE);

        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String[] savedTitles(final Host host) throws Exception {
        // Titles are returned in the saved item order, so they compare position by position with
        // the arrays.
        final JSONArray items = readSaved(host).getJSONArray("items");
        final String[] titles = new String[items.length()];

        for (int x = 0; x < titles.length; x++) {
            titles[x] = items.getJSONObject(x).getString("title");
        }

        return titles;
    }
}
