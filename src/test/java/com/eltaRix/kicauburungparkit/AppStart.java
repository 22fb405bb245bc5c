/*
 * A Robolectric smoke run of launch. It wires services and background work through Host, idles
 * until quiet and lays the window out at 480x800. It then prints the title, rows, now-playing
 * text, times, seek bar, play/pause state and the service's modes, and writes a rendered PNG. It
 * asserts nothing, so it fails only when something throws.
 */
package com.eltaRix.kicauburungparkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start: launches Audio268489 on the host, prints what the screen shows and saves a
 * picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // Host comes first so its service bindings and AsyncTask executor are in place when setup
        // binds the services.
        final Host host = new Host();
        final ActivityController<Audio268489> controller = Robolectric.buildActivity(Audio268489.class).setup();
        final Audio268489 activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final View screen = activity.getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

        // Idling lets started intents, bound services and background tasks finish, so rows and
        // controls are printed in their settled state.
        host.idle();
        // The window is measured and laid out by hand at the bitmap's size, so the RecyclerView
        // has child rows and drawing fills the 480x800 picture.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());

        for (int x = 0; x < list.getChildCount(); x++) {
            System.out.println("Row " + (x + 1) + ": " + ((TextView) list.getChildAt(x)).getText()
                    + (list.getChildAt(x).isActivated() ? "  (current)" : ""));
        }

        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled")
                + " at " + ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        // Only play's visibility is checked. When play is not VISIBLE, the line reports pause.
        System.out.println("Buttons: shuffle, prev, " + (shown(activity, R.id.play) ? "play" : "pause")
                + ", next, repeat");
        System.out.println("Shuffle: " + host.service(AudioService.class).getShuffle()
                + ", repeat: " + host.service(AudioService.class).getRepeat());
        screen.draw(new Canvas(picture));

        // The path is relative to the working directory. Opening it throws an IOException if
        // target/ does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Picture: target/screen.png");
    }

    private static String text(final Audio268489 activity, final int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static boolean shown(final Audio268489 activity, final int id) {
        return (activity.findViewById(id).getVisibility() == View.VISIBLE);
    }
}
