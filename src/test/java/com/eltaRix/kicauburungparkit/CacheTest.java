/*
 * Robolectric tests of AudioCacheService, driven by started intents against a local HttpServer.
 * Each test writes a saved playlist of three server tracks and launches Audio268489. Cache actions
 * then go through command, which idles Host and returns only the broadcasts sent during that call;
 * find picks the one with the expected action. The server counts requests so a cache hit can be
 * told from a refetch. Two latches let a test catch /slow.mp3 halfway through its download.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache service the screen binds, its downloads, deletes, saves and loads, and
 * the screen's CacheSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * This is the prefix of the service's action and broadcast names, so the tests pass only the
     * suffix.
     */
    private static final String CACHE = "com.eltaRix.kicauburungparkit.AudioCache.";
    private static final String FROM_URI = "com.eltaRix.kicauburungparkit.extra.FROM_URI";
    private static final String FILENAME = "com.eltaRix.kicauburungparkit.extra.FILENAME";
    /**
     * Every response starts with these bytes, and a downloaded file must equal them exactly.
     */
    private static final byte[] BODY = "ID3 a parakeet's song".getBytes();

    private final Host host = new Host();
    /**
     * Counts each request the server handles, so a test can show that a cache hit made no fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down once the first part of /slow.mp3 is sent. slowRelease then lets the handler
     * send the second part.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final ExecutorService serving = Executors.newCachedThreadPool();
    private HttpServer server;
    private String slow;
    private String song;
    private String other;

    /** Serves audio, HTML for *.html, and /slow.mp3 in two parts, the second held back until released. */
    @Before
    public void serve() throws IOException {
        // Port 0 takes any free port, and the track URLs are built from the bound address below.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();

            this.requests.incrementAndGet();

            try (OutputStream out = exchange.getResponseBody()) {
                // HTML and audio responses carry the same body and differ only in Content-Type.
                // Refusing page.html therefore rests on this header alone.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 makes the response chunked, so the client gets no size and reads
                // until the stream ends.
                exchange.sendResponseHeaders(200, 0);
                out.write(BODY);
                out.flush();

                if (path.equals("/slow.mp3")) {
                    this.slowStarted.countDown();
                    // The wait is bounded at 20 seconds, and stop also releases the latch, so the
                    // handler thread cannot stay parked.
                    this.slowRelease.await(20, TimeUnit.SECONDS);
                    out.write(BODY);
                }
            } catch (final IOException | InterruptedException e) {
                // The client went away.
            }
        });
        this.server.setExecutor(this.serving);
        this.server.start();

        final String base = "http://127.0.0.1:" + this.server.getAddress().getPort();

        this.slow = base + "/slow.mp3";
        this.song = base + "/song.mp3";
        this.other = base + "/other.mp3";
    }

    @After
    public void stop() {
        // The latch is released before the server stops, so a handler still waiting inside
        // /slow.mp3 returns.
        this.slowRelease.countDown();
        this.server.stop(0);
        this.serving.shutdownNow();
    }

    @Test
    public void downloadsAnswersFromTheCacheAndDeletes() throws IOException {
        final AudioCacheService cache;
        final File file;
        final int fetched;

        start();
        cache = this.host.service(AudioCacheService.class);
        // Before any save or load, the service uses Audio268489_cache.dat.
        assertEquals("Audio268489_cache.dat", cache.loadedFileName);

        // The DOWNLOADED broadcast names the URL in FROM_URI. The file lands directly under the
        // cache path and holds the served bytes.
        assertEquals(this.song, find(command("action.DOWNLOAD", FROM_URI, this.song), "broadcast.DOWNLOADED").getStringExtra(FROM_URI));
        file = new File(cache.getFilePath(this.song));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(this.song));

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE. The request count stays
        // unchanged, proving no refetch.
        fetched = this.requests.get();
        find(command("action.DOWNLOAD", FROM_URI, this.song), "broadcast.ALREADY_IN_CACHE");
        assertEquals(fetched, this.requests.get());

        find(command("action.DELETE", FROM_URI, this.song), "broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(this.song));
    }

    @Test
    public void refusesHtmlAndCancelsARunningDownload() throws InterruptedException {
        final Audio268489 activity = start().get();
        final AudioCacheService cache = this.host.service(AudioCacheService.class);
        final String page = this.song.replace("song.mp3", "page.html");
        final RoboMenuItem cancel = new RoboMenuItem(0);

        // page.html comes back as text/html, so the download ends in ERROR and no file is kept.
        find(command("action.DOWNLOAD", FROM_URI, page), "broadcast.ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(page));
        assertFalse(cache.isDownloaded(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // The slow track is row 0; its download is cancelled from the screen while it runs.
        this.host.app.startService(intent("action.DOWNLOAD", FROM_URI, this.slow));
        this.host.deliver();
        assertTrue(this.slowStarted.await(20, TimeUnit.SECONDS));

        // Polls at most 2000 times, 5 ms apart (about 10 s), until the status reads DOWNLOADING,
        // delivering main-looper work on each pass.
        for (int x = 0; (x < 2000) && (cache.getStatus(this.slow) != CacheItem.CacheStatus.DOWNLOADING); x++) {
            Thread.sleep(5);
            this.host.deliver();
        }

        cancel.setGroupId(13);
        assertTrue(activity.onContextItemSelected(cancel));
        this.host.deliver();
        // The release comes only after the cancel is delivered, so the handler's second write
        // meets a download already being cancelled.
        this.slowRelease.countDown();
        this.host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(this.slow));
        assertFalse(cache.isDownloaded(this.slow));
        assertFalse(new File(cache.getFilePath(this.slow)).exists());
        // Neither the final file nor its .part working file may remain after the cancel.
        assertFalse(new File(cache.getFilePath(this.slow) + ".part").exists());
    }

    @Test
    public void savesAndLoadsTheCacheItems() {
        final AudioCacheService cache;
        final String path;

        start();
        cache = this.host.service(AudioCacheService.class);
        command("action.DOWNLOAD", FROM_URI, this.song);
        path = cache.getFilePath(this.song);
        // SAVE_CACHE writes the entries to the named file and echoes that name in the SAVED
        // broadcast.
        assertEquals("copy.dat", find(command("action.SAVE_CACHE", FILENAME, "copy.dat"), "broadcast.SAVED").getStringExtra(FILENAME));

        // Changed after the save, the cache is brought back as saved by loading the file.
        command("action.DELETE", FROM_URI, this.song);
        command("action.DOWNLOAD", FROM_URI, this.other);
        // Loading replaces the in-memory entries with the saved ones. The deleted song returns
        // with its old path and DOWNLOADED status, and other, added after the save, is gone.
        find(command("action.LOAD_CACHE", FILENAME, "copy.dat"), "broadcast.LOADED");
        assertEquals("copy.dat", cache.loadedFileName);
        assertTrue(cache.isDownloaded(this.song));
        assertEquals(path, cache.getFilePath(this.song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(this.song));
        assertFalse(cache.contains(this.other));
    }

    @Test
    public void syncMarksEntriesWhoseFileIsGone() {
        final ActivityController<Audio268489> screen = start();
        final AudioCacheService cache = this.host.service(AudioCacheService.class);

        command("action.DOWNLOAD", FROM_URI, this.song);
        command("action.DOWNLOAD", FROM_URI, this.other);
        // The file is removed outside the service, so only the screen's sync can notice it is
        // missing.
        assertTrue(new File(cache.getFilePath(this.song)).delete());

        // Stopped and started again, the screen reconnects to the service and syncs.
        screen.pause().stop();
        this.host.idle();
        screen.restart().resume();
        this.host.idle();
        // Only the entry whose file is missing is unmarked. other's file still exists, so it stays
        // downloaded.
        assertFalse(cache.isDownloaded(this.song));
        assertTrue(cache.isDownloaded(this.other));
    }

    /** Launches the screen on a saved playlist of the three tracks on the local server. */
    private ActivityController<Audio268489> start() {
        final ActivityController<Audio268489> screen;

        // Written before launch so the screen opens on these three server tracks, with savedAt set
        // to the current time.
        try (FileOutputStream out = this.host.app.openFileOutput("Audio268489_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"web\",\"items\":["
                    + "{\"url\":\"" + this.slow + "\",\"title\":\"Slow\",\"type\":\"TRACK\"},"
                    + "{\"url\":\"" + this.song + "\",\"title\":\"Song\",\"type\":\"TRACK\"},"
                    + "{\"url\":\"" + this.other + "\",\"title\":\"Other\",\"type\":\"TRACK\"}]}").getBytes("UTF-8"));
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }

        screen = Robolectric.buildActivity(Audio268489.class).setup();
        this.host.idle();
        // Fails early if the screen did not load the saved three-track playlist.
        assertEquals(3, screen.get().recyclerView.getAdapter().getItemCount());
        return screen;
    }

    private Intent intent(final String action, final String extra, final String value) {
        return new Intent(CACHE + action, null, this.host.app, AudioCacheService.class).putExtra(extra, value);
    }

    /** Starts the cache service with the action, runs everything and returns what was broadcast. */
    private List<Intent> command(final String action, final String extra, final String value) {
        // Counts the broadcasts recorded so far. Only those after this index belong to this
        // command.
        final int before = shadowOf(this.host.app).getBroadcastIntents().size();
        final List<Intent> sent;

        this.host.app.startService(intent(action, extra, value));
        this.host.idle();
        sent = shadowOf(this.host.app).getBroadcastIntents();
        return sent.subList(before, sent.size());
    }

    private static Intent find(final List<Intent> sent, final String action) {
        for (final Intent intent : sent) {
            if ((CACHE + action).equals(intent.getAction())) {
                return intent;
            }
        }

        // fail throws, so the null return exists only to satisfy the compiler.
        fail(action + " not in " + sent);
        return null;
    }
}
