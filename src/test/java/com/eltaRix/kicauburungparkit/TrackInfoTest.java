/*
 * Robolectric tests of the track info flow opened from a row's context menu, with a local HTTP
 * server on loopback that serves a fixed status page at /7.html. The server is started before each
 * test and stopped after it. launchWithSavedPlaylist writes a playlist whose stream URL uses that
 * server's port, and the stream status shown in the info dialog matches the served page. The tests
 * check the progress dialog, the info dialog's texts, the error toasts, cancelling, and
 * MetadataTask.parse on its own. ScreenTest also calls pickTrackInfo.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The track info: long press a row, pick "Track info" from its context menu; a progress
 * dialog, then the info dialog or an error toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Field order, as statusPageParsing confirms: current listeners 12, online 1, peak 40, max
     * 100, unique 9, bitrate 128, then the song, which keeps its own comma.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Kicau, Live</body></html>";

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for a free loopback port, which launchWithSavedPlaylist reads
        // back from getAddress(); a backlog of 0 uses the system default.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/7.html", exchange -> {
            final byte[] body = STATUS.getBytes("UTF-8");

            // The length sent is the UTF-8 byte count, not the string length; closing the body
            // stream in the try ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 means stop does not wait for open exchanges to finish.
        this.server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() {
        final Host host = new Host();
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        host.idle();
        // The progress dialog shows at once; only after the next idle is it closed and the info
        // dialog the latest one.
        final Dialog progress = pickTrackInfo(activity, 0);
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        host.idle();

        final Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());
        assertTrue(info.isShowing());
        assertEquals("Morning Song", text(info, R.id.title_text));
        assertEquals("A parakeet calling in the morning.", text(info, R.id.description_text));
        // A bundled track has no server status, so the status text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws IOException {
        final Host host = new Host();
        final Audio268489 activity = launchWithSavedPlaylist(host);

        pickTrackInfo(activity, 0);
        host.idle();
        final Dialog info = ShadowDialog.getLatestDialog();
        // The expected texts join lines with the platform line separator, not a literal newline.
        final String nl = System.getProperty("line.separator");

        assertTrue(info.isShowing());
        // The title is the playlist title, a blank line, then the song taken from the status page.
        assertEquals("Parkit Radio" + nl + nl + "Kicau, Live", text(info, R.id.title_text));
        // From STATUS: 12 current and 9 unique listeners, peak 40, max 100, bitrate 128; the
        // online value 1 gives Stream is online.
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void failuresShowTheirToastsAndCancellingStopsTheTask() throws IOException {
        final Host host = new Host();
        final Audio268489 activity = launchWithSavedPlaylist(host);

        // The stream's server is down: a toast, no info; asked again, info without stream status.
        this.server.stop(0);
        // With the server stopped, the progress dialog closes, no dialog follows it, and the
        // could-not-connect toast appears.
        final Dialog progress = pickTrackInfo(activity, 0);
        host.idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.error_could_not_connect_to_internet), ShadowToast.getTextOfLatestToast());
        // The second pick still opens the info dialog, this time with the playlist title only and
        // the status hidden.
        pickTrackInfo(activity, 0);
        host.idle();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Parkit Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        // A bundled track whose asset is missing.
        pickTrackInfo(activity, 1);
        host.idle();
        // The missing lost.wav asset gives a toast naming the track's title, and the latest dialog
        // is closed.
        assertEquals(activity.getString(R.string.error_could_not_get_track_info, "Lost Song"), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Cancelling the progress dialog before the check has run: no info dialog follows.
        final Dialog cancelled = pickTrackInfo(activity, 2);
        // deliver() is run before the cancel and idle() after it; the cancelled progress dialog
        // stays the latest dialog, so no info dialog was shown.
        host.deliver();
        cancelled.cancel();
        host.idle();
        assertSame(cancelled, ShadowDialog.getLatestDialog());
        assertFalse(cancelled.isShowing());
    }

    @Test
    public void statusPageParsing() {
        // Tags are stripped, a space after a comma is accepted, and every field after the sixth is
        // joined back with a comma and space, giving A, B, C.
        final TrackMetadata metadata = MetadataTask.parse("<html><body>5, 0,20,50,3,64,<b>A, B</b>, C</body></html>");

        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.online);
        assertEquals(20, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(3, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B, C", metadata.getCurrentSong());
        // Exactly six fields give an empty song; five fields, a non-number in a numeric field, or
        // text without commas give null.
        assertEquals("", MetadataTask.parse("1,1,2,3,4,128").getCurrentSong());
        assertNull(MetadataTask.parse("1,1,2,3,128"));
        assertNull(MetadataTask.parse("1,1,2,3,4,x,Song"));
        assertNull(MetadataTask.parse("<html>Server unavailable</html>"));
    }

    /**
     * Saves a playlist of a live stream served by this test, a track whose asset is missing and a
     * bundled track, then launches the screen, which loads it.
     */
    private Audio268489 launchWithSavedPlaylist(final Host host) throws IOException {
        // The stream URL uses the port the server chose, so the info task reaches this test's
        // server.
        final String stream = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";

        // Written to the same file name ScreenTest checks; savedAt is the current time, and the
        // three items become rows 0, 1 and 2.
        try (FileOutputStream out = host.app.openFileOutput("Audio268489_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"saved\","
                    + "\"folder\":\"Audio268489/playlist_751210_633959_268489\",\"items\":["
                    + "{\"url\":\"" + stream + "\",\"title\":\"Parkit Radio\",\"type\":\"LIVE_STREAM\"},"
                    + "{\"url\":\"lost.wav\",\"title\":\"Lost Song\",\"type\":\"TRACK\"},"
                    + "{\"url\":\"parkit_sore.wav\",\"title\":\"Evening Song\",\"type\":\"TRACK\"}]}").getBytes("UTF-8"));
        }

        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        host.idle();
        // Three items in the adapter confirm that all three saved items were loaded.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        return activity;
    }

    /**
     * Long-presses the row and picks "Track info" from the context menu it shows; returns the
     * dialog shown then.
     */
    static Dialog pickTrackInfo(final Audio268489 activity, final int row) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        // performLongClick must return true, and the row's context menu is then the latest dialog.
        assertTrue(list.getChildAt(row).performLongClick());
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView items = menu.getListView();

        // Items are matched by their title against R.string.audio_context_menu_track_info, so
        // their order in the menu does not matter.
        for (int x = 0; x < items.getCount(); x++) {
            if (activity.getString(R.string.audio_context_menu_track_info)
                    .equals(String.valueOf(((MenuItem) items.getItemAtPosition(x)).getTitle()))) {
                shadowOf(menu).clickOnItem(x);
                // Returns whichever dialog is latest after the click: in these tests, the progress
                // dialog.
                return ShadowDialog.getLatestDialog();
            }
        }

        // Reached only when no item has the track info title.
        throw new AssertionError("No track info item");
    }

    private static String text(final Dialog dialog, final int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }
}
