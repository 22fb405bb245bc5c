/*
 * Robolectric tests that build the Audio268489 screen and check it from outside: the toolbar
 * title, the three list rows and control tints derived from the toolbar theme, the options menu's
 * items and checked modes, and whether the current track, the open info dialog and refresh
 * progress come back after recreation. The first four tests each create a Host before building the
 * activity and call host.idle() before their checks. The last test measures AspectRatioImageView
 * through the measure helper. TrackInfoTest.pickTrackInfo supplies the long-press path used in the
 * recreation test.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen: toolbar, list and tinted controls; its options menu (share, go to current track,
 * shuffle, repeat, stop, refresh); its state across recreation; and AspectRatioImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void showsTitleListAndControlsTintedLikeTheToolbar() {
        final Host host = new Host();
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final TypedValue toolbarTheme = new TypedValue();

        // The title, the three rows and the play button are only checked after idle; the second
        // row must read Midday Song.
        host.idle();
        assertEquals("Parakeet Songs", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(3, list.getChildCount());
        assertEquals("Midday Song", String.valueOf(((TextView) list.getChildAt(1)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Resolves R.attr.toolbar_theme from the activity theme, then reads textColorPrimary
        // inside that theme; this is the colour the track title and play button must use.
        activity.getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true);
        final TypedArray colors = new ContextThemeWrapper(activity, toolbarTheme.resourceId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int text = colors.getColor(0, 0);
        // The shuffle and repeat indicators expect the text colour blended halfway with
        // R.color.primary; blendARGB averages each channel, so white text over opaque black gives
        // 0xFF7F7F7F, since 255 * 0.5 = 127.5 is cut to 127.
        final int dimmed = ColorUtils.blendARGB(text, ContextCompat.getColor(activity, R.color.primary), 0.5f);

        // The colour is already copied into an int, so recycling the TypedArray here does not
        // affect the checks below.
        colors.recycle();
        assertEquals(text, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // Compared as whole filters, so both the colour and the SRC_IN mode must match.
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // If the theme's text colour equalled the blend, the dimmed and undimmed checks below
        // could not tell the two tints apart.
        assertNotEquals(text, dimmed);
        assertEquals(new PorterDuffColorFilter(dimmed, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(dimmed, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        final Host host = new Host();
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        host.idle();
        // performIdentifierAction returns true only when the share item handled the action; the
        // sent intent is then read back from the activity's shadow.
        assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));
        final Intent sent = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // No row has been tapped yet, so the shared text names the first track, Morning Song,
        // formatted through R.string.listening_to.
        assertEquals(activity.getString(R.string.listening_to, "Morning Song"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuChecksTheActiveModesAndOffersRefreshOnceSaved() {
        final Host host = new Host();
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        host.idle();
        final Menu menu = menu(activity);
        // Share, go to current track and stop are visible right after start.
        for (final int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // On a first start both shuffle and repeat begin in their off items.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // The first start expanded the playlist and saved it.
        assertTrue(activity.getFileStreamPath("Audio268489_playlist.json").exists());
        // Refresh is offered because the saved playlist file checked above exists.
        assertTrue(menu.findItem(R.id.refresh).isVisible());

        // The mode items are run on the old menu reference; after invalidating and idling, every
        // check calls menu(activity) again to read the rebuilt menu.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        activity.invalidateOptionsMenu();
        host.idle();
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        // Each assertFalse shows that checking one mode item unchecks its sibling.
        assertFalse(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(activity).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void gotoCurrentTrackToastsAndStateSurvivesRecreation() {
        final Host host = new Host();
        final ActivityController<Audio268489> controller = Robolectric.buildActivity(Audio268489.class).setup();
        final Audio268489 activity = controller.get();

        host.idle();
        assertTrue(menu(activity).performIdentifierAction(R.id.goto_current_track, 0));
        // Before any row is tapped there is no current track, so the item only shows the
        // no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Tapping row 1 makes Midday Song current, then its info dialog is opened, so both exist
        // before the activity is recreated.
        TrackInfoTest.pickTrackInfo(activity, 1);
        host.idle();
        final Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Midday Song", String.valueOf(((TextView) activity.findViewById(R.id.track_title)).getText()));
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        // While refresh runs, its progress appears as the item's expanded action view.
        assertTrue(menu(activity).findItem(R.id.refresh).isActionViewExpanded());

        // Recreated (as on rotation) while the playlist manager is expanding for the refresh.
        activity.getSharedPreferences("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // commit() writes synchronously, so the EXPANDING status is stored before recreate()
        // builds the new activity.
        controller.recreate();
        final Audio268489 recreated = controller.get();
        final Dialog info = ShadowDialog.getLatestDialog();

        assertEquals("Midday Song", String.valueOf(((TextView) recreated.findViewById(R.id.track_title)).getText()));
        assertTrue(menu(recreated).findItem(R.id.refresh).isActionViewExpanded());
        // The new activity shows its own info dialog: a different Dialog object, yet still showing
        // and titled Midday Song.
        assertNotSame(shown, info);
        assertTrue(info.isShowing());
        assertEquals("Midday Song", String.valueOf(((TextView) info.findViewById(R.id.title_text)).getText()));

        // The refresh ends: its progress stops.
        host.idle();
        // Once idle has run, the refresh item's action view is collapsed again.
        assertFalse(menu(recreated).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatio() {
        final ShapeDrawable image = new ShapeDrawable();

        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(300);
        // The drawable is 400 by 300, a 4:3 ratio: an exact width of 200 gives a height of 200 *
        // 300 / 400 = 150, and the 1000 height bound plays no part.
        assertEquals(150, measure(image, "heightFromWidth", null, exactly(200), atMost(1000)).getMeasuredHeight());
        // The reverse case: an exact height of 150 gives a width of 150 * 400 / 300 = 200.
        assertEquals(200, measure(image, "widthFromHeight", null, atMost(1000), exactly(150)).getMeasuredWidth());

        // With both modes and both sides at most 300, the width takes the full 300 and the height
        // follows as 300 * 3 / 4 = 225, which is under its 300 bound.
        final View both = measure(image, "heightFromWidth|widthFromHeight", null, atMost(300), atMost(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(225, both.getMeasuredHeight());

        // Half of a 400-pixel-wide ancestor caps the width.
        final View capped = measure(image, "heightFromWidth|widthFromHeight", "0.5", atMost(1000), atMost(1000));
        // Although each side may reach 1000, the width is held to 0.5 * 400 = 200, so the height
        // is 200 * 3 / 4 = 150.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(150, capped.getMeasuredHeight());
    }

    /**
     * The options menu as the toolbar shows it.
     */
    private static Menu menu(final Audio268489 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Builds an AspectRatioImageView from an attribute set with aspectMode, plus parentId and
     * widthRatio when a ratio is given. It nests the view in parent inside an ancestor laid out
     * 400 by 1000, sets the drawable and measures the view with the given specs.
     */
    private static View measure(final ShapeDrawable image, final String mode, final String widthRatio,
                                final int widthSpec, final int heightSpec) {
        // The activity is only built, not set up, because it serves just as a Context for the
        // views.
        final Audio268489 context = Robolectric.buildActivity(Audio268489.class).get();
        final FrameLayout ancestor = new FrameLayout(context);
        final FrameLayout parent = new FrameLayout(context);
        final Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);

        if (widthRatio != null) {
            attributes.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }

        final AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());

        // The ancestor carries the id that parentId names, two levels above the view; its 400
        // layout width is the value widthRatio scales.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        ancestor.addView(parent);
        parent.addView(view);
        // The drawable is set before measure because each expected size comes from its intrinsic
        // 400 by 300.
        view.setImageDrawable(image);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(final int size) {
        // EXACTLY fixes the size; the AT_MOST spec below only bounds it.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(final int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }
}
