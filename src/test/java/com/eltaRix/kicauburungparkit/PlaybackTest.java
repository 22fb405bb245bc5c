/*
 * Robolectric tests that drive Audio268489 as a user would, by clicking views, tapping rows and
 * choosing menu items. Each test then checks AudioService's state, the shown title and times,
 * button visibility, the activated row and the saved preferences. Every action ends in settle,
 * which lets Host run all pending work and re-lays out the 480x800 window before any assertion.
 * elapse advances the main-looper clock. Host gives every MediaPlayer source a 30000 ms duration,
 * so endTrack plays one track to its end. The bundled rows 0, 1 and 2 are parkit_pagi,
 * parkit_siang and parkit_sore.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;

/**
 * Playing the bundled tracks from the screen: play, pause/resume/stop, next/previous, seek,
 * shuffle and repeat, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * launch creates a fresh Host in each test, so service instances are never shared between
     * tests.
     */
    private Host host;
    private Audio268489 activity;

    @Test
    public void playButtonAndRowTapPlayTheTrackAndTheControlsFollow() {
        launch();
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Morning Song", text(R.id.track_title));

        // Tapping another row while playing switches tracks, so the new track starts and the row
        // mark moves.
        tapRow(1);
        final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);

        assertTrue(service().isPlaying());
        assertEquals("parkit_siang.wav", service().getCurrentItem().url);
        assertFalse(service().isStreaming());
        assertEquals("Midday Song", text(R.id.track_title));
        assertEquals(1, currentRow());
        // The total comes from Host.TRACK_DURATION: 30000 ms formats as 0:30, and the same value
        // is the seek bar's max.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(seekBar.isEnabled());
        assertEquals(Host.TRACK_DURATION, seekBar.getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        elapse(5000);
        // The looper clock also steps by display frames, a few ms each.
        assertEquals("0:05", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 5000 && seekBar.getProgress() < 5500);
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopClearsTheTitle() {
        launch();
        tapRow(0);
        elapse(3000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks every 500 ms: visible, then invisible, then
        // visible, then invisible.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("parkit_pagi.wav", service().getCurrentItem().url);
        // Resuming keeps the paused position, which is at least the 3000 ms played before the
        // pause.
        assertTrue(service().getPosition() >= 3000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stop clears the title and resets the current time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatTrackFromItsStart() {
        launch();
        tapRow(0);
        elapse(4000);
        click(R.id.pause);
        tapRow(2);
        assertTrue(service().isPlaying());
        assertEquals("parkit_sore.wav", service().getCurrentItem().url);
        // A position under 1000 ms shows the new track started from 0 instead of taking over the
        // paused 4000 ms.
        assertTrue(service().getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(2, currentRow());
    }

    @Test
    public void nextAndPrevMoveAndPlayTheTrackAndStopAtTheEndsUnlessRepeatingAll() {
        launch();
        // With repeat OFF, prev at row 0 stays on that row and plays nothing.
        click(R.id.prev);
        assertEquals(0, currentRow());
        assertTrue("prev at the first track plays nothing", service().isStopped());

        click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals("parkit_siang.wav", service().getCurrentItem().url);
        assertEquals("Midday Song", text(R.id.track_title));
        assertEquals(1, currentRow());
        // From row 1, the first next reaches row 2. The second next, at the last row, leaves it
        // there.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(2, currentRow());
        click(R.id.prev);
        assertEquals("Midday Song", text(R.id.track_title));
        assertEquals(1, currentRow());

        // With ALL_TRACKS, two nexts from row 1 go to 2 and then wrap to 0, and prev from 0 wraps
        // back to 2.
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        click(R.id.next);
        assertEquals("Morning Song", text(R.id.track_title));
        assertEquals(0, currentRow());
        click(R.id.prev);
        assertTrue(service().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(2, currentRow());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        launch();
        tapRow(0);
        final SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // The listener is called directly because a setProgress from code reports fromUser as
        // false.
        final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // 15000 ms shows as 0:15. The 500 ms range allows for the looper clock advancing while
        // idling.
        seekBar.setProgress(15000);
        listener.onProgressChanged(seekBar, 15000, true);
        this.host.idle();
        assertTrue(service().getPosition() >= 15000 && service().getPosition() < 15500);
        assertEquals("0:15", text(R.id.time_current));
        assertEquals(15000, seekBar.getProgress());

        // Progress set by code is not a user drag and must not seek.
        listener.onProgressChanged(seekBar, 2000, false);
        this.host.idle();
        assertTrue(service().getPosition() >= 15000 && service().getPosition() < 15500);
    }

    @Test
    public void shuffleIsKeptInPreferencesAndFollowedByTheService() {
        launch();
        menu(R.id.repeat_mode_all);
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffle());

        // A shuffle may keep the list's order; reshuffle (at most 50 times) till the next track differs.
        for (int x = 0; (x < 50) && "parkit_siang.wav".equals(shuffledNext().url); x++) {
            menu(R.id.shuffle_mode_on);
        }

        // Read from shuffledItems as the entry after the current item, wrapping at the end of the
        // order.
        final AudioItem expected = shuffledNext();

        assertFalse("parkit_siang.wav".equals(expected.url));
        click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals(expected.url, service().getCurrentItem().url);
        assertEquals(expected.title, text(R.id.track_title));

        // The shuffle indicator toggles, so a second click saves SEQUENTIAL again.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffle());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffle());
    }

    @Test
    public void repeatCyclesIsKeptAndTheServiceRepeatsTheTrackAtItsEnd() {
        launch();
        // Each click on the repeat indicator steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
        // ALL_TRACKS back to OFF. Every step is saved under REPEAT_MODE and reaches the service.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeat());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeat());
        click(R.id.indicator_repeat);
        assertEquals("OFF", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeat());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", preference("REPEAT_MODE"));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeat());

        tapRow(1);
        // With ONE_TRACK, row 1 restarts at its end instead of moving on to row 2.
        endTrack();
        assertTrue(service().isPlaying());
        assertEquals("parkit_siang.wav", service().getCurrentItem().url);
        assertEquals("Midday Song", text(R.id.track_title));
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        launch();
        tapRow(1);
        // Repeat starts OFF here, so the end of row 1 plays row 2 and the end of row 2 stops
        // playback.
        endTrack();
        assertTrue("OFF moves on", service().isPlaying());
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(2, currentRow());
        endTrack();
        assertTrue("OFF stops after the last", service().isStopped());
        assertEquals("", text(R.id.track_title));

        menu(R.id.repeat_mode_all);
        tapRow(2);
        endTrack();
        assertTrue("ALL_TRACKS wraps", service().isPlaying());
        assertEquals("Morning Song", text(R.id.track_title));
        assertEquals(0, currentRow());

        // Repeat one keeps the track at its end, but a manual next still moves on.
        final Playlist playlist = service().getPlaylist();

        // Changed on the service's playlist directly, and advance is called without playing, to
        // show that the reason alone decides the result.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // TRACK_ENDED keeps index 0 yet still returns true, while MANUAL moves to index 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void timesAreMinutesSecondsOrHoursAndNegativeIsZero() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        // 65000 ms is 65 s: 65/60 gives 1 minute and 65%60 gives 5 seconds, so 1:05.
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3599999 ms truncates to 3599 s, one second short of an hour, so there is no hour field
        // and it shows 59:59.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 36125 s: 10 hours, (36125/60)%60 = 2 minutes and 5 seconds.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
        assertEquals("0:00", TimeFormatter.format(-5000));
    }

    /**
     * Host must exist before setup so its bindings and background executor are ready when the
     * activity binds.
     */
    private void launch() {
        this.host = new Host();
        this.activity = Robolectric.buildActivity(Audio268489.class).setup().get();
        this.host.idle();
        layout();
    }

    private void layout() {
        final View screen = this.activity.getWindow().getDecorView();

        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    /**
     * Pending work runs before the layout, so the layout sees the rows and visibilities that work
     * changed.
     */
    private void settle() {
        this.host.idle();
        layout();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        settle();
    }

    private void menu(final int id) {
        this.activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /**
     * A child index equals the row position only while the list is not scrolled.
     */
    private void tapRow(final int row) {
        ((RecyclerView) this.activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        settle();
    }

    /**
     * idleFor moves the main-looper clock, which drives the playback position and the pause blink.
     * settle then runs whatever that released.
     */
    private void elapse(final int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        settle();
    }

    private void endTrack() {
        elapse(Host.TRACK_DURATION);
    }

    private AudioItem shuffledNext() {
        final List<AudioItem> order = service().getPlaylist().shuffledItems;

        // Wraps to index 0 after the last entry. An indexOf of -1 also yields 0.
        return order.get((order.indexOf(service().getCurrentItem()) + 1) % order.size());
    }

    private AudioService service() {
        return this.host.service(AudioService.class);
    }

    private String text(final int id) {
        return String.valueOf(((TextView) this.activity.findViewById(id)).getText());
    }

    private int visibility(final int id) {
        return this.activity.findViewById(id).getVisibility();
    }

    private String preference(final String key) {
        // This must be the preferences file the activity saves its modes to.
        return this.activity.getSharedPreferences("com.eltaRix.kicauburungparkit.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * The one row marked current, or -1.
     */
    private int currentRow() {
        final RecyclerView list = (RecyclerView) this.activity.findViewById(R.id.recycler);
        int current = -1;

        for (int x = 0; x < list.getChildCount(); x++) {
            if (list.getChildAt(x).isActivated()) {
                // Fails the test if a second row is activated.
                assertEquals("one current row", -1, current);
                current = list.getChildAdapterPosition(list.getChildAt(x));
            }
        }

        return current;
    }
}
