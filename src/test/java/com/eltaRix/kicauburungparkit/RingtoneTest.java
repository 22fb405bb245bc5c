/*
 * Drives the track context menu's set-as-sound items end to end: a helper long-presses a row,
 * picks a menu item by title, and the test checks what follows. Outcomes are read from the last
 * broadcast of SetRingtoneService, from toasts, and from RingtoneManager's default URI for the
 * sound type together with its media store row and file. Permission state is fixed beforehand
 * through the write-settings app op and a shadow storage grant. One test follows the prompts in
 * order: the write-settings question, the Settings screen started with request code 50, and then
 * the storage request with code 3.
 */
package com.eltaRix.kicauburungparkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The track context menu's set-as-sound items, their permission steps and
 * SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset folder that holds the tracks; it is also used as the id and folder of the seeded
     * playlist.
     */
    private static final String FOLDER = "Audio268489/playlist_751210_633959_268489";
    /**
     * Actions of the service's success and failure broadcasts; lastBroadcast() is compared with
     * these.
     */
    private static final String SET = "com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.eltaRix.kicauburungparkit.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();

    @Test
    public void setsEachKindOfSoundFromTheTrackMenu() throws IOException {
        // The four arrays below are parallel: entry x gives the menu title, the RingtoneManager
        // type, the shared folder and the media store flag column of one kind of sound.
        final int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Row x is used for kind x, so its own track file is the content expected.
        final String[] files = this.host.app.getResources().getStringArray(R.array.Audio268489_track_files);
        final Audio268489 activity;

        // Both permissions are granted before the start, so no prompt comes between the pick and
        // the broadcast.
        allowWriteSettings(true);
        shadowOf(this.host.app).grantPermissions(STORAGE);
        activity = start();

        for (int x = 0; x < 3; x++) {
            assertTrue(pick(activity, x, titles[x]));
            assertEquals(SET, lastBroadcast());
            assertSoundIs(types[x], folders[x], flags[x], files[x]);
        }
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSetting() throws IOException {
        final Audio268489 activity;
        final ShadowActivity shadow;
        final Intent settings;

        // With the app op refused, the pick must first ask about modifying system settings.
        allowWriteSettings(false);
        activity = start();
        shadow = shadowOf(activity);

        // Declining the write-settings question leaves everything as it was.
        assertTrue(pick(activity, 2, R.string.audio_context_menu_alarm_sound));
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts no activity.
        assertNull(shadow.peekNextStartedActivityForResult());

        assertTrue(pick(activity, 2, R.string.audio_context_menu_alarm_sound));
        click(DialogInterface.BUTTON_POSITIVE);
        // peek leaves the request queued, so the getNext call below still consumes it and reads
        // its request code.
        settings = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The Settings screen is aimed at this app's package through a package: URI.
        assertEquals(Uri.parse("package:com.eltaRix.kicauburungparkit"), settings.getData());
        assertEquals(50, shadow.getNextStartedActivityForResult().requestCode);

        // Allowed in Settings and back: the storage permission comes next; denied, nothing is set.
        allowWriteSettings(true);
        // The op is allowed before the result comes back, so the return leads to the storage
        // request.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        // Denying storage must leave the alarm default unset.
        answer(shadow, PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));

        // Asked again, granted: the track of the long-pressed row becomes the alarm sound.
        assertTrue(pick(activity, 2, R.string.audio_context_menu_alarm_sound));
        // The grant is made before the answer, so any check made after the result sees storage
        // granted.
        shadowOf(this.host.app).grantPermissions(STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        // The expected file is the asset "parkit_sore.wav", the track of row 2.
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "parkit_sore.wav");
    }

    @Test
    public void refusesLiveStreamsMissingAssetsAndRingtonesWithoutPhone() throws Exception {
        final Audio268489 activity;
        final int broadcasts;

        // A fresh savedAt makes the start load this file: item 0 is a live stream and item 1 is a
        // track whose asset "gone.wav" is expected to be absent.
        try (FileOutputStream out = this.host.app.openFileOutput("Audio268489_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"savedAt\":" + System.currentTimeMillis() + ",\"id\":\"" + FOLDER + "\",\"folder\":\"" + FOLDER
                    + "\",\"items\":[{\"url\":\"http://127.0.0.1:9/live\",\"title\":\"Live\",\"type\":\"LIVE_STREAM\"},"
                    + "{\"url\":\"gone.wav\",\"title\":\"Gone\",\"type\":\"TRACK\"}]}").getBytes("UTF-8"));
        }

        allowWriteSettings(true);
        shadowOf(this.host.app).grantPermissions(STORAGE);
        activity = start();
        // Two rows confirm that the seeded file was loaded, not the bundled arrays.
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());

        // The count is taken first so the test can show that refusing the live stream sends a
        // toast but no broadcast.
        broadcasts = shadowOf(this.host.app).getBroadcastIntents().size();
        assertTrue(pick(activity, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(broadcasts, shadowOf(this.host.app).getBroadcastIntents().size());

        // The missing asset must end in the ERROR broadcast with no alarm default set.
        assertTrue(pick(activity, 1, R.string.audio_context_menu_alarm_sound));
        assertEquals(ERROR, lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));

        // The ringtone item is present while the device has a phone; after the phone type is set
        // to NONE the menu must lack it, so pick returns false.
        assertTrue(pick(activity, 1, R.string.audio_context_menu_ringtone));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(activity, 1, R.string.audio_context_menu_ringtone));
    }

    /** The user's "modify system settings" switch for the app. */
    private void allowWriteSettings(final boolean allowed) {
        // The op is set for this app's uid and package; MODE_ERRORED stands for the switch being
        // off.
        shadowOf((AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), this.host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's permission dialog answers the pending storage request. */
    private void answer(final ShadowActivity shadow, final int result) {
        // Builds the result a permission request returns, with one name and its result, and
        // delivers it against the pending started-for-result intent, which is consumed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        this.host.idle();
    }

    private Audio268489 start() {
        final Audio268489 activity = Robolectric.buildActivity(Audio268489.class).setup().get();

        this.host.idle();
        return activity;
    }

    /** Long-presses the row and picks the item so titled from the menu shown; false if it has none. */
    private boolean pick(final Audio268489 activity, final int row, final int title) {
        final AlertDialog menu;
        final ListAdapter items;

        // The row must be laid out to have a view holder, and the long click must be consumed.
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        items = menu.getListView().getAdapter();

        for (int x = 0; x < items.getCount(); x++) {
            // Items are compared by MenuItem title against the string resource.
            if (activity.getString(title).equals(String.valueOf(((MenuItem) items.getItem(x)).getTitle()))) {
                shadowOf(menu).clickOnItem(x);
                this.host.idle();
                return true;
            }
        }

        // The menu is dismissed when the title is absent, so it does not stay open.
        menu.dismiss();
        return false;
    }

    private void click(final int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.host.idle();
    }

    private String lastBroadcast() {
        final List<Intent> sent = shadowOf(this.host.app).getBroadcastIntents();

        // Fails with an exception if nothing has been broadcast yet.
        return sent.get(sent.size() - 1).getAction();
    }

    /** The default sound of the type is a media store row so flagged, its file the track in the shared folder. */
    private void assertSoundIs(final int type, final String folder, final String flag, final String asset) throws IOException {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, type);
        final File file;

        assertNotNull(uri);

        // Queries the file path and the flag column of the URI's row; the flag must be 1.
        try (Cursor row = this.host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            file = new File(row.getString(0));
            assertEquals(1, row.getInt(1));
        }

        // <external storage>/<folder>, where the media store puts its files.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder).getCanonicalFile(),
                file.getParentFile().getCanonicalFile());
        assertArrayEquals(asset(asset), Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(final String name) throws IOException {
        // Reads the whole asset for a byte-for-byte comparison with the copied file.
        try (InputStream in = this.host.app.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }
}
