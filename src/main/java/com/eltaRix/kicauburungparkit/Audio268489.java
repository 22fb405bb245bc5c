/*
 * Shows one audio playlist as a list with transport controls, and keeps that list in step with a
 * bound AudioService that plays it and a bound AudioCacheService that tracks downloaded files.
 * onCreate either asks Audio268489_PlaylistManager to load a saved playlist or builds one from
 * string-array resources. Loaded or expanded playlists come back as broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist field and hands it to the service through
 * syncServicePlaylist. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Setting a track as a sound runs in a fixed order: write-settings
 * access, then storage permission, then setAsSound.
 */
package com.eltaRix.kicauburungparkit;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio268489 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Static flag set to true; no code shown here reads it.
     */
    private static boolean sTrackingEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour taken from onToolbarSwatchReady and painted onto the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks, menus and broadcasts can arrive
     * before binding finishes, so every user checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Says whether cacheConnection is bound. onStart binds only while it is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a stopped activity
     * gets no post-execute list refresh.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * This field and the trackInfo strings below hold what dialog 2 displays. showTrackInfo or the
     * saved bundle fills them, so the dialog can be rebuilt after recreation without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. A non-null value
     * restored from the bundle counts as work to resume, and showTrackInfo or a failure clears it.
     */
    AudioItem gettingTrackItem;
    /**
     * Running detail fetch. Cancelling dialog 3 or destroying the activity cancels it, so a result
     * arriving later finds it null.
     */
    AsyncInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch reported bad HTML. It is written from the
     * onBadHtml callback and read when dialog 3 is prepared; a live track with the same URL is
     * shown without a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist exists. onRestart reloads or re-expands only when it is true, and
     * onStop saves only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Request to start playback at track 0. onServiceConnected and refreshAdapter both act on it
     * and then clear it, so whichever runs second with a playlist and a service does the work.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate; the code here reads it without a null check, so that layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept only while needRefreshAction is true. When it is null,
     * startRefreshAnimation records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation asked for before the options menu existed. onCreateOptionsMenu replays
     * it once the refresh item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows dialog 2 until OK or cancel; onPrepareDialog fills
     * the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStateHolder cacheTask;
    /**
     * These view fields are looked up lazily with findViewById. onStop nulls titleView and seekBar
     * so the next start looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate replaces it with ThemeResolver.resolveDefault. The share
     * actions use it for the fallback text when a track gives no description.
     */
    int colorTheme = -1;
    /**
     * With pendingPosition this carries a sound request (1 ringtone, 2 notification, 3 alarm) and
     * a track index across the permission dialog, the system settings screen and the permission
     * result. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast reused by showToast, which sets new text on it before showing it again.
     */
    private Toast toast = null;
    /**
     * Starting tints; applyColorTheme overwrites both. activeTint colours play, pause, title and
     * times and marks modes that are on; inactiveTint marks shuffle and repeat when they are off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindingStarted is set as soon as
     * bindService is called, so onStart or playTrackAt does not bind a second time while a
     * connection is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate the context-menu items and are checked again when an item is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
     * it.
     */
    private boolean shareEnabled = true;
    /**
     * Visibility of the current-time label on the next blink tick; the blinker runnable flips it
     * each time it runs.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is built, so it posts to that thread's looper. Fetch callbacks
     * use it to remove dialogs and show toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Binding to AudioService. On connect it joins the activity's playlist with the service's and
     * restores the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs after serviceBound is set and audioService stored, because isPlaylistPlaying
            // inside updateSeekBar needs the service.
            updateSeekBar();

            // A service already paused when we connect starts the time label blinking.
            // blinkPending stops the same runnable from being posted twice.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    if (blinker.blinkPending == false) {
                        blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                        blinker.blinkPending = true;
                    }
                }
            }

            // Three outcomes. The service holds a non-empty playlist that matches ours: the
            // activity adopts the service's instance and the adapter shows it, so both sides share
            // one current position. The service holds none or an empty one: ours is handed over.
            // The service holds a different non-empty one: neither changes.
            if (((playlist != null) && (audioService != null))) {
                final Playlist servicePlaylist;


                servicePlaylist = audioService.getPlaylist();

                if (((servicePlaylist != null) && (servicePlaylist.size() != 0))) {
                    if (playlist.matches(servicePlaylist) != false) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class also sets
                        // queueIndex to 0 and turns off setStartPlayback, so the service does not
                        // start on its own.
                        audioService.queueIndex = (0);
                        audioService.setStartPlayback(false);

                        {
                            final TrackListAdapter adapter;


                            adapter = ((TrackListAdapter) (recyclerView.getAdapter()));

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = (0);
                    audioService.setStartPlayback(false);
                }

                // A start requested before the service existed runs now, from track 0, and is
                // cleared so refreshAdapter does not repeat it.
                if (startPlaybackPending != false) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it switches the service to this screen's cache file
     * and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder binder) {
            // Same ServiceBinder unwrapping as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            {
                if ("Audio268489_cache.dat".length() > 0) {
                    // If another cache file is loaded, this name goes into pendingLoadName and the
                    // loaded file is saved first. If this file is already loaded, pendingLoadName
                    // is emptied. If nothing is loaded, this file is loaded straight away.
                    if (((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0))) {
                        if ("Audio268489_cache.dat".equals(cacheService.loadedFileName) == false) {
                            // Save the currently loaded cache first; the new one is loaded afterwards
                            cacheService.pendingLoadName = "Audio268489_cache.dat";
                            cacheService.saveCache(cacheService.loadedFileName);
                        } else {
                            cacheService.pendingLoadName = "";
                        }
                    } else {
                        cacheService.loadCache("Audio268489_cache.dat");
                    }
                }
            }

            // activity is assigned before execute because doInBackground reads the playlist and
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio268489.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // Clears the bound flag so the next onStart binds again.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * The runnable flips the current-time label between visible and invisible each time it runs,
     * so the time blinks while paused. Posting and the blinkPending flag are handled by the
     * Paused, Playing, Preparing and Stopped branches.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // With blinkOn true the label is shown; blinkOn is then inverted, so the next run
                // hides it.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while playing and moves the seek bar and time label
     * to it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position;


                    position = audioService.getPosition();

                    // A position of -1 shows "0:00"; the bar is given -1 as its progress in that
                    // case.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posts itself again only while the service reports playing, so pausing or
                    // stopping ends the loop; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio268489.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track. Example: title "Song", artist "A", no album, year
     * "2001", and a URL gives "Song (A, 2001) " followed by the URL, wrapped in the listening_to
     * string. With no title the URL alone is used. A null item or one with neither title nor URL
     * returns "", and the caller then falls back to the app name.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = ((audioItem != null) ? audioItem.title : null);

        if (((title != null) && (title.length() > 0))) {
            {
                String artist;
                String album;
                String year;
                final boolean hasArtist;
                final boolean hasAlbum;
                final boolean hasYear;


                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of artist, album or year is
                // present; present fields are joined with ", " in that order. Example: album "B"
                // alone gives "Song (B)".
                if (((hasArtist || hasAlbum) || hasYear)) {
                    String newTitle;

                    newTitle = (title + " (");

                    if (hasArtist) {
                        newTitle += artist;

                        if (hasAlbum) {
                            newTitle += (", " + album);
                        }

                        if (hasYear) {
                            newTitle += (", " + year);
                        }
                    } else if (hasAlbum) {
                        newTitle += album;

                        if (hasYear) {
                            newTitle += (", " + year);
                        }
                    } else if (hasYear) {
                        newTitle += year;
                    }

                    newTitle += ")";
                    title = newTitle;
                }

                // The URL is appended after a space whenever the item has one.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.url;
                }
            }
        } else {
            String url;

            // Reached when the title is null or empty; then only the URL can describe the track.
            url = ((audioItem != null) ? audioItem.url : null);

            if (((url != null) && (url.length() > 0))) {
                title = audioItem.url;
            } else {
                title = "";
            }
        }

        // An empty result stays "" instead of being formatted, so callers can test its length.
        return ((title.length() > 0) ? getString(R.string.listening_to, title) : "");
    }

    /**
     * Records code and position first, because the rationale dialog and onRequestPermissionsResult
     * read them from the fields. With permission already granted the sound is set at once;
     * otherwise the system request, optionally preceded by a rationale dialog, continues the flow.
     */
    private void requestStoragePermission(final int code, final int position) {
        this.pendingRequestCode = code;
        this.pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, the request is made only after the user
            // confirms the dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // showConfirmDialog gives OK and Cancel the same listener, so
                                // which tells them apart; only BUTTON_POSITIVE asks for the
                                // permission.
                                switch (which) {
                                    case (DialogInterface.BUTTON_POSITIVE): {
                                        ActivityCompat.requestPermissions(Audio268489.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = (-1);
                                        pendingPosition = (-1);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = (-1);
                                pendingPosition = (-1);
                            }
                        });
            } else {
                // No rationale needed: ask directly with the same code, which comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Codes match the context-menu groups: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing but still clears the pending request.
            switch (code) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = (-1);
            pendingPosition = (-1);
        }
    }

    /**
     * Asks Audio268489_PlaylistManager to load the saved JSON playlist no older than maxAgeMillis.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.LOAD",
                null,
                this,
                Audio268489_PlaylistManager.class);

        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", "Audio268489_playlist.json");
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Completion path for a detail fetch. The fields are cleared at once so the task counts as
     * finished; the dialog work is posted to the handler, where it removes progress dialog 3,
     * fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    {
                        final String lineSeparator;


                        lineSeparator = System.getProperty("line.separator");

                        // No metadata, or the value returned by TrackMetadata.empty(), gives only
                        // the title and an empty stream block, so the stream rows are hidden.
                        if (((metadata == null) || (metadata == TrackMetadata.empty()))) {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        } else {
                            // A non-empty current song is put under the title after a blank line,
                            // that is two line separators.
                            if (metadata.getCurrentSong().length() > 0) {
                                trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + metadata.getCurrentSong());
                            } else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Stream block, one line each: online or offline status, current and
                            // unique listeners, peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast = ((((((((((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)) + lineSeparator) + getString(R.string.metadata_peak_listeners, metadata.peakListeners)) + lineSeparator) + getString(R.string.metadata_max_listeners, metadata.maxListeners)) + lineSeparator) + getString(R.string.metadata_bitrate, metadata.bitrate)));
                        }

                        // Artist, album and year are emptied here, so their rows are hidden for
                        // every fetched result; only values restored from the bundle can show
                        // them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        // New details start scrolled to the top; onPrepareDialog applies this
                        // offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                }
            });
        }
    }

    /**
     * Changes shuffle mode for the local playlist and the service's playlist, updates the
     * indicator, stores the mode and shows messageText if there is one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode,
                                final String messageText) {
        Playlist servicePlaylist;


        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;

            // Turning shuffle on reshuffles the local playlist.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // The service's playlist takes a copy of the local shuffled order when both lists are
            // the same length, or when the service list is empty, so the list and the player
            // agree. Example: 10 local shuffled items and 10 service items are copied; 12 service
            // items get their own shuffle.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean foundOriginalSequence;


                foundOriginalSequence = false;

                if (((this.playlist != null) && (this.playlist.shuffledItems != null))) {
                    if (((((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0))) || (this.playlist.shuffledItems.size() == servicePlaylist.items.size()))) {
                        servicePlaylist.shuffledItems = new ArrayList<AudioItem>(this.playlist.shuffledItems);
                        foundOriginalSequence = true;
                    }
                }

                if (foundOriginalSequence == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        {
            final SharedPreferences prefs;


            // Shuffle and repeat live in the "com.eltaRix.kicauburungparkit.AudioActivity" file
            // read by loadShuffleMode and loadRepeatMode. The enum name is stored and commit
            // writes it before returning.
            prefs = getSharedPreferences("com.eltaRix.kicauburungparkit.AudioActivity", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor;


                editor = prefs.edit();

                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                    editor.commit();
                }
            }
        }

        // The options menu passes null, so those changes show no toast; the indicator button
        // passes a message.
        if (((messageText != null) && (messageText.length() > 0))) {
            showToast(messageText);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeTint and keeps the current drawable. SEQUENTIAL and
     * any other value reset the shuffle icon and use inactiveTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator;


        indicator = ((ImageButton) (findViewById(R.id.indicator_shuffle)));

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets repeat on the service first, then on the local playlist, then updates the indicator,
     * stores the mode under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        {
            final SharedPreferences prefs;


            prefs = getSharedPreferences("com.eltaRix.kicauburungparkit.AudioActivity", Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor;


                editor = prefs.edit();

                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
        }

        if (((messageText != null) && (messageText.length() > 0))) {
            showToast(messageText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending with
     * activeTint; OFF and other values show the plain icon with inactiveTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator;


        indicator = ((ImageView) (findViewById(R.id.indicator_repeat)));

        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio268489.this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OK and Cancel both call listener, with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE. Back
     * or an outside tap calls cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTrackTitle(final String newTitle) {
        // statusText is stored even when the title view is missing, so the text can still be saved
        // and restored.
        this.statusText = newTitle;

        if (this.titleView == null) {
            this.titleView = ((TextView) (findViewById(R.id.track_title)));
        }

        if (this.titleView != null) {
            this.titleView.setText(newTitle);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * playlist; otherwise play shows. Exactly one of the two is visible. Example: playing true
     * while the service plays another playlist shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause;


        showPause = (playing && isPlaylistPlaying());

        if (this.playButton == null) {
            this.playButton = ((ImageButton) (findViewById(R.id.play)));
        }

        if (this.playButton != null) {
            if (showPause != false) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) (findViewById(R.id.pause)));
        }

        if (this.pauseButton != null) {
            if (showPause != false) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL other than the last one that failed. A null URL gives false, so a
     * live item without a URL goes straight to empty details.
     */
    private boolean differsFromLastBadHtml(final String url) {
        return (((url != null)) && (url.equals(this.lastBadHtml) == false));
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared Toast is created once with empty
     * text, given the new text and shown.
     */
    private void showToast(final String text) {
        if (((text != null) && (text.length() > 0))) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step for a sound request when the app cannot write system settings. It stores the
     * request, and OK opens the system write-settings screen for this package with request code
     * 50; onActivityResult continues from there. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent;


                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.eltaRix.kicauburungparkit"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                pendingRequestCode = (-1);
                                pendingPosition = (-1);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = (-1);
                        pendingPosition = (-1);
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. When the
     * service's playlist differs from the local one and does not match newPlaylist, it returns
     * without handing anything over. With no service playlist, newPlaylist is handed over as it
     * is.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (((this.audioService != null) && (newPlaylist != null))) {
            final Playlist servicePlaylist;


            servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                final Playlist current;
                final boolean same;


                Playlist.reset();
                current = this.playlist;
                // Compares the local playlist with the service's, by identity or field by field:
                // shuffle, class name, expand mode, folder, modes, state, extra, items and
                // shuffled order.
                same = (current == servicePlaylist) || ((current instanceof Playlist) && (Equality.equal(servicePlaylist.initialShuffle, current.initialShuffle)) && (Equality.equal(servicePlaylist.className, current.className)) && (Equality.equal(servicePlaylist.expandMode, current.expandMode)) && (Equality.equal(servicePlaylist.folder, current.folder)) && (Equality.equal(servicePlaylist.shuffleMode, current.shuffleMode)) && (Equality.equal(servicePlaylist.state, current.state)) && (Equality.equal(servicePlaylist.repeatMode, current.repeatMode)) && (Equality.equal(servicePlaylist.extra, current.extra)) && (Equality.equal(servicePlaylist.items, current.items)) && (Equality.equal(servicePlaylist.shuffledItems, current.shuffledItems)));

                if (same == false) {
                    int previousIndex;


                    // A service playing some other playlist is left alone.
                    if (servicePlaylist.matches(newPlaylist) == false) {
                        return;
                    }

                    // Starts from the service playlist's current index. That index is used only if
                    // it is set and its item is the track the service reports as current.
                    previousIndex = servicePlaylist.currentIndex();

                    // Find the track the service is playing in the new playlist
                    if (((previousIndex == (-1)) || (AudioItem.isSameTrack(servicePlaylist.getItem(previousIndex), this.audioService.getCurrentItem()) == false))) {
                        final AudioItem currentItem;


                        currentItem = this.audioService.getCurrentItem();
                        // Otherwise the index is searched for afresh: first an item equal to the
                        // service's current item, then one whose URL matches ignoring case.
                        // Example: current URL "Track.mp3" and item 2 with "track.mp3" gives index
                        // 2.
                        previousIndex = (-1);

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int itemsSize;


                                itemsSize = newPlaylist.items.size();

                                for (int x = 0; (x < itemsSize); x++) {
                                    if (currentItem.equals(newPlaylist.items.get(x))) {
                                        previousIndex = x;
                                        break;
                                    }
                                }
                            }

                            if (previousIndex == (-1)) {
                                final String url;


                                url = currentItem.url;

                                if (((newPlaylist.items != null) && (url != null))) {
                                    final int itemsSize;


                                    itemsSize = newPlaylist.items.size();

                                    for (int x = 0; (x < itemsSize); x++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(x).url)) {
                                            previousIndex = x;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is still -1, or out of range, leaves newPlaylist's current
                    // position as it was.
                    if (newPlaylist.isValidIndex(previousIndex)) {
                        newPlaylist.setCurrent(previousIndex);
                    }
                }

                // The playlist takes the service's playback state, so the list shows the state of
                // the player.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.queueIndex = (0);
        }
    }

    /**
     * Looks up the total-time label on first use and sets its text if it exists.
     */
    private void setTotalTimeText(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) (findViewById(R.id.time_total)));
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Colours the controls. Passing 0xFFFFFFFF, which is the int -1 as onCreate passes, takes the
     * active tint from the toolbar theme; any other value is used as the active tint.
     */
    private void applyColorTheme(final int playerColor) {
        if (playerColor == 0xFFFFFFFF) {
            {
                final int themeId;


                themeId = ThemeUtils.resolveThemeAttr(Audio268489.this, R.attr.toolbar_theme);

                if (themeId != 0) {
                    // If the toolbar_theme attribute does not resolve (id 0), activeTint keeps its
                    // previous value.
                    this.activeTint = ThemeUtils.readColor(ThemeUtils.resolveTheme(Audio268489.this, themeId));
                }
            }
        } else {
            this.activeTint = playerColor;
        }

        // inactiveTint starts equal to activeTint and is replaced by a blend with the toolbar
        // theme when that theme resolves.
        this.inactiveTint = this.activeTint;

        {
            final int themeId;


            themeId = ThemeUtils.resolveThemeAttr(Audio268489.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.inactiveTint = ThemeUtils.blendColor(ThemeUtils.resolveTheme(Audio268489.this, themeId), this.activeTint);
            }
        }

        {
            final ImageView play;


            // Play, pause, previous, next and the title and time texts use activeTint; the shuffle
            // and repeat indicators use inactiveTint until their update methods recolour them.
            play = ((ImageView) (findViewById(R.id.play)));

            if (play != null) {
                play.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final ImageView pause;


            pause = ((ImageView) (findViewById(R.id.pause)));

            if (pause != null) {
                pause.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final TextView title;


            title = ((TextView) (findViewById(R.id.track_title)));

            if (title != null) {
                title.setTextColor(this.activeTint);
            }
        }

        {
            final TextView time;


            time = ((TextView) (findViewById(R.id.time_current)));

            if (time != null) {
                time.setTextColor(this.activeTint);
            }
        }

        {
            final ImageView previous;


            previous = ((ImageView) (findViewById(R.id.prev)));

            if (previous != null) {
                previous.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final ImageView next;


            next = ((ImageView) (findViewById(R.id.next)));

            if (next != null) {
                next.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final ImageView shuffle;


            shuffle = ((ImageView) (findViewById(R.id.indicator_shuffle)));

            if (shuffle != null) {
                shuffle.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final ImageView repeat;


            repeat = ((ImageView) (findViewById(R.id.indicator_repeat)));

            if (repeat != null) {
                repeat.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final TextView total;


            total = ((TextView) (findViewById(R.id.time_total)));

            if (total != null) {
                total.setTextColor(this.activeTint);
            }
        }
    }

    /**
     * Last step of the sound flow. It checks mounted external storage, a valid track, that the
     * track is not a live stream, and, for ringtones, that the device has a phone. Then it starts
     * SetRingtoneService with the item, the playlist folder and the sound type; each failed check
     * shows a toast instead.
     */
    private void setAsSound(final int position,
                            final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track;


            track = null;

            if (this.playlist != null) {
                // An out-of-range position gives a null track and the could-not-get-item toast.
                track = ((this.playlist.isValidIndex(position)) ? this.playlist.getItem(position) : null);

                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(Audio268489.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio268489.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent;

                        // The service replies through RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver listens for.
                        intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio268489.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio268489.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the current-time label on first use; blinker and the receivers also use this field.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) (findViewById(R.id.time_current)));
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Plays the track at index. It moves the local cursor, hands the playlist to the service and
     * sends a play intent carrying the index. Nothing is sent when the adapter's playlist has no
     * item there or the service is not bound.
     */
    private void playTrackAt(final int index) {
        TrackListAdapter adapter;
        AudioItem track;

        if (this.playlist != null) {
            this.playlist.setCurrent(index);
        }

        adapter = ((TrackListAdapter) (recyclerView.getAdapter()));
        // The track is read through the adapter's playlist, which onServiceConnected may have
        // replaced with the service's instance.
        track = ((adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(index) : null) : null);

        if (((track != null) && (audioService != null))) {
            final Intent intent;


            audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = (0);
            this.audioService.setStartPlayback(false);
            // The action comes from the bound service, and the intent is addressed to its class.
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.eltaRix.kicauburungparkit.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updateSeekBar look up the view and set the
            // service's title.
            this.titleView = null;

            // Starting playback before the first binding also binds; once bound, the seek bar is
            // refreshed at once.
            if (serviceBound == false) {
                this.bindingStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Callers here pass only the
     * ringtone, notification and alarm types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE): {
                return getString(R.string.ringtone);
            }

            case (RingtoneManager.TYPE_NOTIFICATION): {
                return getString(R.string.notification_sound);
            }

            case (RingtoneManager.TYPE_ALARM): {
                return getString(R.string.alarm_sound);
            }


            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Rebuilds the playlist from the string-array resources through Audio268489_PlaylistManager,
     * saves it after expanding, and starts the refresh animation. PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcasts stop the animation.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio268489_PlaylistManager.class);

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.fileName = "Audio268489/playlist_751210_633959_268489";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.initialShuffle = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();

        // The expander result is placed in the manager's static slot before startService, so the
        // service finds it when it handles the intent.
        Audio268489_PlaylistManager.setPlaylist(playlistExpander.build());

        // Same four parallel arrays as onCreate reads: file, title, description and type for each
        // track index.
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268489_track_files);
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268489_track_titles);
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268489_track_descriptions);
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268489_track_types);
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", "Audio268489_playlist.json");
        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter or points the existing one at the current playlist, restores the
     * saved scroll row, and handles a pending start.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
            } else {
                TrackListAdapter adapter;


                adapter = ((TrackListAdapter) (recyclerView.getAdapter()));

                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            {
                final SharedPreferences prefs;


                prefs = getPreferences(Context.MODE_PRIVATE);

                if (prefs != null) {
                    final int listIndex;


                    // Row stored by savePreferences in the activity's own preferences; 0 when
                    // nothing was saved.
                    listIndex = prefs.getInt("listIndex", 0);

                    if (this.layoutManager != null) {
                        this.layoutManager.scrollToPosition(listIndex);
                    }
                }
            }

            if (startPlaybackPending != false) {
                if (((this.playlist != null) && (this.audioService != null))) {
                    final boolean servicePlaylistIsPlaylist;


                    servicePlaylistIsPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    // The pending start plays track 0 only when the service is stopped, or paused
                    // on a different playlist, so a paused track of this list is not replaced.
                    if (((this.audioService.isStopped()) || ((this.audioService.isPaused() && (servicePlaylistIsPlaylist == false))))) {
                        playTrackAt(0);
                    }

                    // Cleared only when both the playlist and the service exist, so a call without
                    // the service leaves it for onServiceConnected.
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Reads repeat mode from the shared preferences file, defaulting to OFF. The stored text must
     * be an enum name, because valueOf throws on anything else. The playlist, then the service,
     * then OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode;


        mode = null;

        {
            final SharedPreferences prefs;


            prefs = getSharedPreferences("com.eltaRix.kicauburungparkit.AudioActivity", Context.MODE_PRIVATE);

            if (prefs != null) {
                mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeat();
            } else {
                mode = (Playlist.RepeatMode.OFF);
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same
     * fallbacks when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;


        shuffleMode = null;

        {
            final SharedPreferences prefs;


            prefs = getSharedPreferences("com.eltaRix.kicauburungparkit.AudioActivity", Context.MODE_PRIVATE);

            if (prefs != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffle();
            } else {
                shuffleMode = (Playlist.ShuffleMode.SEQUENTIAL);
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current index into the
     * activity's own preferences. It does nothing when the layout manager was never created.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex;


            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, is saved as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            {
                final SharedPreferences prefs;


                prefs = getPreferences(Context.MODE_PRIVATE);

                if (prefs != null) {
                    final SharedPreferences.Editor editor;


                    editor = prefs.edit();

                    if (editor != null) {
                        editor.putInt("listIndex", listIndex);

                        if (this.playlist != null) {
                            editor.putString("playerState", this.playlist.playerState.name());
                            editor.putInt("currentTrack", this.playlist.currentIndex());
                        }

                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist matches the local one. Most controls use
     * it to decide between driving the service and moving the local cursor.
     */
    private boolean isPlaylistPlaying() {
        return ((((this.audioService != null) && (this.playlist != null))) && (this.playlist.matches(this.audioService.getPlaylist())));
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
     * it by default.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone; a missing TelephonyManager counts as having
     * one. False hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager;

        telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on every call and is enabled only while the service plays this
     * playlist.
     */
    private void updateSeekBar() {
        this.seekBar = ((SeekBar) (findViewById(R.id.seekbar)));

        if (this.seekBar != null) {
            if (((this.audioService != null) && (isPlaylistPlaying() != false))) {
                this.seekBar.setEnabled(true);

                // Without an active track the bar shows 0 and the times are left as they are.
                if (this.audioService.hasActiveTrack() != false) {
                    int currentPosition;
                    int totalDuration;


                    // The bar range is the service duration, so progress and duration share one
                    // unit.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // After playTrackAt or onStop nulled titleView, the title is taken from the
                    // service.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getTitle());
                    }

                    currentPosition = this.audioService.getPosition();

                    // A position of -1 shows 0 and "0:00"; a duration of -1 shows "0:00" for the
                    // total.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalDuration = this.audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing.
                    if (this.audioService.isPlaying() != false) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int current, final boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(current);
                                }

                                setCurrentTimeText(TimeFormatter.format(current));
                            }
                        }
                    }
                });

                // Runs only in the enabled branch; while disabled, the buttons keep their last
                // state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks Audio268489_PlaylistManager to save the current playlist to
     * "Audio268489_playlist.json". The playlist goes into the manager's static slot before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.SAVE",
                null,
                this,
                Audio268489_PlaylistManager.class);

        intent.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", "Audio268489_playlist.json");
        Audio268489_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int viewAdapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (viewAdapterPosition >= 0) {
            playTrackAt(viewAdapterPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Group ids (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info) choose the branch in onContextItemSelected, and the item id carries the row
     * position.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int viewAdapterPosition) {
        if (((this.playlist != null) && (this.playlist.isValidIndex(viewAdapterPosition)))) {
            final AudioItem track;


            track = this.playlist.getItem(viewAdapterPosition);

            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                // Track info is offered only when the row has a track; otherwise the header is the
                // generic menu title.
                contextMenu.add(6, viewAdapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone, matching the check in setAsSound.
            if (((this.ringtoneMenuEnabled != false) && (hasPhoneService() != false))) {
                contextMenu.add(1, viewAdapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled != false) {
                contextMenu.add(2, viewAdapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled != false) {
                contextMenu.add(3, viewAdapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled != false) {
                contextMenu.add(4, viewAdapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Name reported with analytics events; it reuses the toolbar title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent can be reached for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, it continues with the storage permission. If
     * not granted, the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (((this.pendingRequestCode != (-1)) && (this.pendingPosition != (-1)))) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = (-1);
                this.pendingPosition = (-1);
            }
        }

        // Other request codes go to the superclass, and so does code 50 after it is handled.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop act through the service when
     * bound. Previous and next drive the service only when it plays this list; otherwise they move
     * the local cursor. The shuffle button toggles, and the repeat button cycles modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId;


            viewId = view.getId();

            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    final Intent intent;


                    // Play hands the local playlist over again first, so the service plays from
                    // what the list shows.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = (0);
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // Starts at the playlist's current index, or 0 with no playlist; PLAYER_TYPE 0
                    // is the same value onStart sends when binding.
                    intent.putExtra("com.eltaRix.kicauburungparkit.extra.TRACK_INDEX", ((this.playlist != null) ? this.playlist.currentIndex() : 0));
                    intent.putExtra("com.eltaRix.kicauburungparkit.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent;


                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent;


                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying() != false) {
                    final Intent intent;


                    intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    RecyclerView.Adapter adapter;


                    // When the service is on another playlist, only the local cursor moves and the
                    // list redraws to show the new current row.
                    this.playlist.prev();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio268489.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying() != false) {
                    Intent intent;


                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

                    startService(intent);
                } else if (this.playlist != null) {
                    RecyclerView.Adapter adapter;


                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio268489.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the stored mode, not the indicator, so the toggle follows what was saved.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode;


                repeatMode = loadRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // each time.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice. The item id is the row position and the group id picks the
     * action. Groups handled here return true even when a guard skips the work, and an item id of
     * -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index;


        index = menuItem.getItemId();

        if (index == (-1)) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Sound groups follow one path: with write-settings access, go straight to the
                    // storage step; otherwise request write-settings first and let
                    // onActivityResult resume.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            }

            case 2: {
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3: {
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }

            // Share uses describeTrack for the chosen row, with the app name from colorTheme when
            // that is empty. No intent is started when the playlist or row is missing.
            case 4: {
                if (this.shareMenuEnabled != false) {
                    Intent intent;


                    intent = null;

                    if (this.playlist != null) {
                        final AudioItem track;


                        track = this.playlist.getItem(index);

                        if (track != null) {
                            String shareText;


                            shareText = describeTrack(track);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeResolver.resolveName(Audio268489.this, this.colorTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio268489.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio268489.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
            // the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem track;


                    track = this.playlist.getItem(index);

                    if (track != null) {
                        this.gettingTrackItem = track;
                        showDialog(3);
                    }
                }

                break;
            }

            // Groups 11 and 12 download a non-live, downloadable track, with and without autoplay.
            // They call the bound cache service directly, or start it with a DOWNLOAD intent when
            // it is not bound.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem track;


                    track = this.playlist.getItem(index);

                    if (track != null) {
                        if ((track.isDownloadable() && (track.type.isLive() == false))) {
                            if (cacheService != null) {
                                cacheService.downloadFileFromUri(track.url, false, true);
                            } else {
                                final Intent intent;

                                intent = new Intent("com.eltaRix.kicauburungparkit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.eltaRix.kicauburungparkit.extra.FROM_URI", track.url);
                                intent.putExtra("com.eltaRix.kicauburungparkit.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            }

            case 12: {
                if (this.playlist != null) {
                    final AudioItem track;


                    track = this.playlist.getItem(index);

                    if (track != null) {
                        if ((track.isDownloadable() && (track.type.isLive() == false))) {
                            if (cacheService != null) {
                                cacheService.downloadFileFromUri(track.url, false, false);
                            } else {
                                final Intent intent;

                                intent = new Intent("com.eltaRix.kicauburungparkit.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.eltaRix.kicauburungparkit.extra.FROM_URI", track.url);
                                intent.putExtra("com.eltaRix.kicauburungparkit.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            // Sends a CANCEL to FileDownloader only when the track's cache status is DOWNLOADING.
            case 13: {
                if (((this.playlist != null) && (this.cacheService != null))) {
                    final AudioItem track;


                    track = this.playlist.getItem(index);

                    if (track != null) {
                        final AudioCacheService service;
                        final String url;


                        service = this.cacheService;
                        url = track.url;

                        if (((service.cache != null) && (url != null) && (url.length() > 0))) {
                            final CacheItem.CacheStatus status;


                            status = service.cache.getStatus(url);

                            if (((status != CacheItem.CacheStatus.QUEUED) && (status == CacheItem.CacheStatus.DOWNLOADING))) {
                                final Intent intent;


                                intent = new Intent("com.eltaRix.kicauburungparkit.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);

                                intent.putExtra("com.eltaRix.kicauburungparkit.extra.FROM_URI", url);
                                service.startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            // Groups 14 and 15 both start the row's track.
            case 14: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause (16) and stop (17) act only when the service plays this playlist and the row
            // exists.
            case 16: {
                if (((this.audioService != null) && (this.playlist != null))) {
                    if (((this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.hasItemAt(index)))) {
                        Intent intent;


                        this.audioService.queueIndex = (0);
                        this.audioService.setStartPlayback(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            case 17: {
                if (((this.audioService != null) && (this.playlist != null))) {
                    if (((this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.hasItemAt(index)))) {
                        Intent intent;


                        this.audioService.queueIndex = (0);
                        this.audioService.setStartPlayback(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }

            // Sets the position to 0. For the track of the playing playlist the service seeks to 0
            // and the cache progress is zeroed; for another playlist only the cache progress is
            // zeroed, when the cache service is bound. The list redraws whenever something
            // changed.
            case 18: {
                if (((this.audioService != null) && (this.playlist != null))) {
                    boolean position_changed;

                    position_changed = false;

                    if (((this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.hasItemAt(index)))) {
                        this.audioService.queueIndex = (0);
                        this.audioService.setStartPlayback(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                        }

                        position_changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.urlAt(index), 0);
                        position_changed = true;
                    }

                    if (position_changed != false) {
                        RecyclerView.Adapter adapter;


                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the track's cached file through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem track;


                    track = this.playlist.getItem(index);

                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCacheFile(track.url);
                        } else {
                            final Intent intent;

                            intent = new Intent("com.eltaRix.kicauburungparkit.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.eltaRix.kicauburungparkit.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }

                break;
            }


            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * Builds the screen and starts getting a playlist. It inflates the controls, wires the buttons
     * and the list, restores dialog and title state from the bundle, then either asks the manager
     * to load a saved playlist or builds one from resources. It finishes with volume, ads,
     * rotation and colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        boolean doReloadMessages;


        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio268489_activity_title);

        {
            final ViewStub viewStub;


            viewStub = ((ViewStub) (findViewById(R.id.music_controls)));

            if (viewStub != null) {
                // The controls stub is swapped for R.layout.music_controls; with NO_ID the
                // inflated view keeps the id from its own layout.
                viewStub.setLayoutResource(R.layout.music_controls);
                viewStub.setInflatedId(View.NO_ID);

                {
                    final View musicControlsView;


                    musicControlsView = viewStub.inflate();

                    // If inflation yields nothing, the stub is hidden.
                    if (musicControlsView == null) {
                        viewStub.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (this.playButton == null) {
            this.playButton = ((ImageButton) (findViewById(R.id.play)));
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) (findViewById(R.id.pause)));
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        {
            final ImageButton button;


            button = ((ImageButton) (findViewById(R.id.prev)));

            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        {
            final ImageButton button;


            button = ((ImageButton) (findViewById(R.id.next)));

            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        {
            final ImageButton button;


            button = ((ImageButton) (findViewById(R.id.indicator_shuffle)));

            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        {
            final ImageButton button;


            button = ((ImageButton) (findViewById(R.id.indicator_repeat)));

            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // The list is set up before any playlist code, because refreshAdapter and playTrackAt use
        // recyclerView.
        this.recyclerView = ((RecyclerView) (findViewById(R.id.recycler)));

        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.colorTheme == (-1)) {
            this.colorTheme = ThemeResolver.resolveDefault(this);
        }

        // Keys here match onSaveInstanceState. doReloadMessages becomes true when dialog 2 was
        // showing or a fetch was in progress.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            doReloadMessages = this.showingTrackInfo;
            // The key is spelled "LastBad7Html" in both places and must stay so for the value to
            // round-trip.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            if (this.gettingTrackItem != null) {
                doReloadMessages = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");

            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            doReloadMessages = false;
        }

        this.startPlaybackPending = false;

        // If the manager is already loading, for example after recreation, only the flags and the
        // animation are restored and its broadcast delivers the playlist.
        if (Audio268489_PlaylistManager.isLoading(this) == false) {
            this.playlistExpandable = Playlist.hasSaved(this);

            if (this.playlistExpandable != false) {
                // A saved playlist means the refresh action stays. With no track-info dialog to
                // restore, a saved playlist up to a day old is accepted; when the dialog is being
                // restored, a max age of 0 asks for a fresh load.
                this.needRefreshAction = true;
                // With no track-info dialog to restore, a saved playlist up to a day (24 h)
                // old is accepted. When the dialog is being restored, a max age of 0 asks for a
                // fresh load.
                loadPlaylist(((doReloadMessages == false) ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                // No saved playlist: it is built here on the UI thread from the four string arrays
                // and shown at once, without the manager.
                final Playlist.PlaylistExpander playlistExpander;


                playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.fileName = "Audio268489/playlist_751210_633959_268489";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.BUILDING;

                {
                    final Resources resources;
                    final String[] array_files;
                    final String[] array_titles;
                    final String[] array_descriptions;
                    final String[] array_types;
                    boolean cancelled;


                    resources = getResources();
                    array_files = resources.getStringArray(R.array.Audio268489_track_files);
                    array_titles = resources.getStringArray(R.array.Audio268489_track_titles);
                    array_descriptions = resources.getStringArray(R.array.Audio268489_track_descriptions);
                    array_types = resources.getStringArray(R.array.Audio268489_track_types);
                    playlistExpander.items = null;
                    playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.BUILDING;
                    cancelled = false;

                    // The arrays are parallel, entry x of each describing one track, so they must
                    // all exist and have equal lengths. Example: three files but two titles leaves
                    // items null and builds an empty list.
                    if (((array_files != null) && (array_titles != null) && (array_descriptions != null) && (array_types != null)
                            && (array_files.length == array_titles.length) && (array_files.length == array_descriptions.length)
                            && (array_files.length == array_types.length))) {
                        playlistExpander.items = new ArrayList<AudioItem>(array_files.length);

                        for (int x = 0; (x < array_files.length); x++) {
                            // The state was set to BUILDING just above; the loop stops early only
                            // if something sets it to CANCELLED.
                            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                cancelled = true;
                                break;
                            }

                            {
                                final AudioItem.ItemType type;
                                final AudioItem.Builder itemBuilder;


                                // Each type string must be an ItemType constant name, because
                                // valueOf throws on anything else.
                                type = AudioItem.ItemType.valueOf(array_types[x]);
                                itemBuilder = new AudioItem.Builder();
                                itemBuilder.url = array_files[x];
                                itemBuilder.title = array_titles[x];
                                itemBuilder.description = array_descriptions[x];
                                itemBuilder.type = type;

                                playlistExpander.items.add(itemBuilder.build());
                            }
                        }
                    }

                    // createdAt and BUILT are set only for a full pass.
                    if (cancelled == false) {
                        playlistExpander.createdAt = (System.currentTimeMillis());
                        playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.BUILT;
                    }
                }

                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.initialShuffle = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.className = getClass().getName();
                // Modes come from the stored preferences, so a new list starts with the user's
                // last choices.
                this.playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during loading, the flags are worked out again; after recreation
            // the bundle has already set them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.hasSaved(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio268489_PlaylistManager.isExpanding(this) != false) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places ads in contentAdLayout.
        AdManager.attach(this, ((LinearLayout) (findViewById(R.id.contentAdLayout))));

        {
            final Display display;


            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                this.lastRotation = display.getRotation();
            }
        }

        // -1 picks the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyColorTheme(-1);
    }

    /**
     * Creates the managed dialogs. 2 is the track-info dialog built on a fresh trackInfoView, and
     * 3 is the indeterminate progress shown while details load; onPrepareDialog fills both each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;


        switch (id) {
            case 2: {
                {
                    final LayoutInflater inflater;


                    inflater = LayoutInflater.from(this);

                    this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    {
                        final AlertDialog.Builder builder;


                        builder = new AlertDialog.Builder(Audio268489.this);

                        builder.setTitle(R.string.track_info_dialog_title);
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt
                        // after recreation.
                        dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                    }
                }

                break;
            }

            case 3: {
                {
                    final ProgressDialog progressDialog;


                    progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    // Cancelling the progress cancels the task and removes dialog 3, so the next
                    // showDialog(3) builds a new one and onPrepareDialog fetches again. Nothing
                    // happens when no task is running.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }

                break;
            }


            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the list menu. Share is pinned to the toolbar or removed by shareEnabled, and
     * refresh is kept only while needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater;


        inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled != false) {
            final MenuItem shareItem;


            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction != false) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a refresh animation requested before the menu existed.
            if (this.startProgressWhenReady != false) {
                startRefreshAnimation();
            }
        } else {
            // Nulling the item makes later startRefreshAnimation calls only record the request.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass three-argument variant finishes the menu.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Cancels a running fetch so its callback cannot show dialogs for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll row and re-expands from resources. Repeat
     * items need a playlist. Share builds text from the service's track, or else the list's
     * current track. Shuffle items leave handled false, so the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        final int itemId;


        handled = false;
        itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The row is saved first so refreshAdapter can scroll back to it after expansion.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            Intent intent;
            String shareText;


            shareText = "";

            // Share text from the service: its title unless it is the no_track text, then a space
            // and the current item's URL. Example: title "X" and a URL give the listening_to text
            // for "X", a space, then the URL.
            if (((this.audioService != null) && (this.audioService.hasActiveTrack() != false))) {
                final String title;


                title = this.audioService.getTitle();

                if ((((title != null)) && (title.length() > 0))) {
                    if (title.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }

                {
                    final AudioItem audioItem;


                    audioItem = this.audioService.getCurrentItem();

                    if (((audioItem != null) && (audioItem.hasUrl() != false))) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.url;
                    }
                }
            } else if (((this.playlist != null) && (this.playlist.currentIndex() != (-1)))) {
                // Without an active service track, the list's current track is described by
                // describeTrack.
                shareText = describeTrack(this.playlist.currentItem());
            }

            // With nothing to describe, the text names the app from colorTheme.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ThemeResolver.resolveName(Audio268489.this, this.colorTheme));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                final Intent intent;


                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                startService(intent);
            }

            handled = true;
        }

        return ((handled != false) || (super.onOptionsItemSelected(item)));
    }

    /**
     * Saves the list row and state whenever the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing. Dialog 2 gets the stored text, hiding each
     * labelled row whose value is empty; dialog 3 starts the fetch that fits the track.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled unless dialog 2 is meant to be showing and its view has been
            // inflated.
            if (((this.showingTrackInfo && (trackInfoView != null)))) {
                {
                    final TextView title;


                    title = ((TextView) (trackInfoView.findViewById(R.id.title_text)));

                    if (title != null) {
                        // An empty title shows the track_has_no_title text.
                        if (((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }

                {
                    final View heading;
                    final View line;
                    final TextView text;


                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = ((TextView) (trackInfoView.findViewById(R.id.artist_text)));

                    // Each of the artist, album, year, stream and description rows has a heading,
                    // a divider and a text; all three are hidden together when the value is null
                    // or empty.
                    if (((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    final View heading;
                    final View line;
                    final TextView text;


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = ((TextView) (trackInfoView.findViewById(R.id.album_text)));

                    if (((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    final View heading;
                    final View line;
                    final TextView text;


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = ((TextView) (trackInfoView.findViewById(R.id.year_text)));

                    if (((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    final View heading;
                    final View line;
                    final TextView text;


                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = ((TextView) (trackInfoView.findViewById(R.id.shoutcast_text)));

                    if (((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                }

                {
                    final View heading;
                    final View line;
                    final TextView text;


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = ((TextView) (trackInfoView.findViewById(R.id.description_text)));

                    if (((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            {
                                final ScrollView scroller;


                                scroller = ((ScrollView) (trackInfoView.findViewById(R.id.scrollview)));

                                if (scroller != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling at once could use the old content height.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem trackItem;


            // The item set by onContextItemSelected or restored from the bundle chooses the kind
            // of fetch.
            trackItem = this.gettingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A live stream whose URL last failed is shown with empty metadata instead of
                    // being fetched again.
                    if (differsFromLastBadHtml(trackItem.url)) {
                        final AsyncInfoTask.Callback callback;
                        final MetadataTask metadataTask;


                        this.gettingTrackItem = trackItem;
                        callback = new AsyncInfoTask.Callback() {
                            @Override
                            public final void onCompleted(final TrackMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public final void onBadHtml(final String url) {
                                // A failed live fetch records its URL in lastBadHtml, then removes
                                // the progress dialog and shows a no-connection toast on the
                                // handler.
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                lastBadHtml = url;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio268489.this, R.string.error_could_not_connect_to_internet, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        // Every task is stored in trackInfoTask before it runs, so cancelling the
                        // dialog or destroying the activity can stop it.
                        metadataTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    final AsyncInfoTask.Callback callback;


                    this.gettingTrackItem = trackItem;
                    callback = new AsyncInfoTask.Callback() {
                        @Override
                        public final void onCompleted(final TrackMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }

                        @Override
                        public final void onBadHtml(final String url) {
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio268489.this, getString(R.string.error_could_not_get_track_info, trackItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Bundled asset tracks are read through an AssetFileDescriptor; other tracks
                    // are fetched by URL.
                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetTask;


                        assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        try {
                            final String url;
                            final String assetFolder;
                            final String assetPath;


                            url = trackItem.url;
                            assetFolder = this.playlist.folder;
                            // The playlist folder is prefixed when set. Example: folder "tracks"
                            // and URL "a.mp3" open "tracks/a.mp3"; a null or empty folder opens
                            // the URL as the asset path.
                            assetPath = (((assetFolder != null) && (!"".equals(assetFolder))) ? (assetFolder + "/" + url) : url);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio268489.this, getString(R.string.error_could_not_get_track_info, trackItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlInfoTask urlTask;


                        urlTask = new UrlInfoTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (this.handler != null) {
                // No item to fetch: the progress dialog is removed and a no-track toast shown.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio268489.this, R.string.error_no_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        SubMenu subMenu;

        {
            final MenuItem shuffleItem;


            shuffleItem = menu.findItem(R.id.shuffle_mode);

            if (shuffleItem != null) {
                subMenu = shuffleItem.getSubMenu();

                if (subMenu != null) {
                    final MenuItem activeItem;


                    // SEQUENTIAL checks the off item; any other mode checks the on item.
                    activeItem = subMenu.findItem(((loadShuffleMode() == (Playlist.ShuffleMode.SEQUENTIAL))) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                    if (activeItem != null) {
                        activeItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem repeatItem;


            repeatItem = menu.findItem(R.id.repeat_mode);

            if (repeatItem != null) {
                subMenu = repeatItem.getSubMenu();

                if (subMenu != null) {
                    final Playlist.RepeatMode repeatMode;
                    final int itemId;
                    final MenuItem activeItem;


                    repeatMode = loadRepeatMode();

                    // Unknown repeat values fall back to checking the off item.
                    switch (repeatMode) {
                        case OFF: {
                            itemId = R.id.repeat_mode_off;
                            break;
                        }

                        case ONE_TRACK: {
                            itemId = R.id.repeat_mode_single;
                            break;
                        }

                        case ALL_TRACKS: {
                            itemId = R.id.repeat_mode_all;
                            break;
                        }

                        default: {
                            itemId = R.id.repeat_mode_off;
                            break;
                        }
                    }

                    activeItem = subMenu.findItem(itemId);

                    if (activeItem != null) {
                        activeItem.setChecked(true);
                    }
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Result of the storage request. The request code is the sound type, and the position comes
     * from pendingPosition. An empty grantResults, as after an interrupted request, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared for every code, granted or not.
        this.pendingRequestCode = (-1);
        this.pendingPosition = (-1);
    }

    @Override
    protected void onRestart() {
        PlaylistStatus playlistStatus;


        super.onRestart();

        if (this.playlistExpandable != false) {
            AdManager.resume();
            // Only screens with a saved playlist refresh on restart: an EXPANDED status expands
            // again, and a SAVED one is reloaded if it is at most a day old.
            playlistStatus = Audio268489_PlaylistManager.getStatus(this);

            if (playlistStatus == (PlaylistStatus.EXPANDED)) {
                expandPlaylist();
            } else if (playlistStatus == (PlaylistStatus.SAVED)) {
                // A saved playlist is reloaded if it is at most a day (24 h) old. An
                // expanded one is expanded again.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not saved.
        if (((this.showingTrackInfo && (this.trackInfoView != null)))) {
            final View view;


            view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service if no binding exists or is pending, binds the cache service, and
     * registers the three receivers. Each receiver is registered only while its field is null, and
     * onStop unregisters and nulls it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Stream mode is read again on each start.
        this.streamMode = PodcastPreferences.getStreamMode(this);

        if (((this.serviceBound == false) && (this.bindingStarted == false))) {
            final Intent intent;


            // bindingStarted is set before bindService so a second start path does not bind again
            // while the connection is pending.
            this.bindingStarted = true;
            intent = new Intent("com.eltaRix.kicauburungparkit.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.eltaRix.kicauburungparkit.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.cacheServiceBound == false) {
            bindService(new Intent("com.eltaRix.kicauburungparkit.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter;


            filter = new IntentFilter("com.eltaRix.kicauburungparkit.broadcast.STATE_CHANGED");

            filter.addAction("com.eltaRix.kicauburungparkit.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.eltaRix.kicauburungparkit.broadcast.POSITION_CHANGED");
            filter.addAction("com.eltaRix.kicauburungparkit.broadcast.TRACK_CHANGED");
            filter.addAction("com.eltaRix.kicauburungparkit.broadcast.ERROR");
            // The category matches the default category of the services' broadcasts; the filters
            // accept only the listed actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter;


            filter = new IntentFilter("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eltaRix.kicauburungparkit.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter;


            filter = new IntentFilter("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls in case the service is already bound and playing.
        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves the playlist if one exists and no save is running, cancels the
     * sync pass, unbinds and unregisters, drops cached views and collapses the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable != false) {
            if (Audio268489_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds only bound services; the flags are reset so onStart binds again.
        if (this.serviceBound != false) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }

        if (this.cacheServiceBound != false) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped so the next start looks the views up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The superclass supplies toolbar colours. A background of -1 leaves the controls bar
     * unchanged, and the text colour goes to applyColorTheme, where -1 picks the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int text) {
        if (background != (-1)) {
            this.toolbarColor = background;

            {
                final LinearLayout musicControls;


                musicControls = ((LinearLayout) (findViewById(R.id.music_controls)));

                if (musicControls != null) {
                    musicControls.setBackgroundColor(this.toolbarColor);
                }
            }
        }

        applyColorTheme(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which holds the list, the controls stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;


            action = intent.getAction();

            if ("com.eltaRix.kicauburungparkit.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.eltaRix.kicauburungparkit.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist-manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's. NOT_LOADED falls back to building from resources. ERROR stops the animation
     * when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;


            action = intent.getAction();

            if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUpdated;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                final Playlist loadedPlaylist;


                serviceUpdated = true;

                // Before replacing the playlist, checks whether the service can take the new one.
                // There must be a service, and any playlist it holds must match the current one.
                // Example: a service holding no playlist gives true, and a missing service gives
                // false.
                if (((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist) == false)))) {
                    serviceUpdated = false;
                }

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // The manager leaves its result in a static slot; a null result leaves everything
                // as it was.
                loadedPlaylist = Audio268489_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Stored modes override the loaded ones before the service sees the list. The
                    // list is then redrawn and saved again.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    // When the service was on the old version of this list, it is switched
                    // straight to the new instance.
                    if (serviceUpdated != false) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = (0);
                    }

                    updateSeekBar();

                    // A service paused on this playlist starts the time label blinking, with
                    // blinkPending guarding a second post.
                    if (((((audioService != null) && isPlaylistPlaying())) && (audioService.getState() == (AudioService.PlaybackState.Paused)))) {
                        if (blinker != null) {
                            if (blinker.blinkPending == false) {
                                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                                blinker.blinkPending = true;
                            }
                        }
                    }
                }
            } else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: expand from the resource arrays.
                expandPlaylist();
            } else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that nothing is saved here, because the expand
                // intent asked for saving, and the animation is stopped.
                boolean serviceUpdated;
                final Playlist.RepeatMode repeatMode;
                final Playlist.ShuffleMode shuffleMode;
                final Playlist expandedPlaylist;


                serviceUpdated = true;

                if (((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist) == false)))) {
                    serviceUpdated = false;
                }

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                expandedPlaylist = Audio268489_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceUpdated != false) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = (0);
                    }
                }

                stopRefreshAnimation();
            } else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status;


                status = intent.getStringExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus playlistStatus;


                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // work here.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives player broadcasts. Every one is ignored unless the service is playing this
     * activity's playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action;


            action = intent.getAction();

            if (isPlaylistPlaying() != false) {
                if ("com.eltaRix.kicauburungparkit.broadcast.STATE_CHANGED".equals(action)) {
                    final String state;
                    final AudioService.PlaybackState playbackState;


                    state = intent.getStringExtra("com.eltaRix.kicauburungparkit.extra.STATE");
                    // The STATE extra must be a PlaybackState name.
                    playbackState = AudioService.PlaybackState.valueOf(state);

                    // Preparing shows the service title, the pause button and a reset time.
                    // Stopped resets the time and shows play. Playing refreshes from the service.
                    // Paused starts blinking. The three non-paused states stop the blink and make
                    // the label visible.
                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.blinkRunnable);
                                    blinker.blinkPending = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = ((SeekBar) (findViewById(R.id.seekbar)));
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.blinkRunnable);
                                    blinker.blinkPending = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A stopped player blanks the title unless it already shows the
                            // no_track text.
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.handler.removeCallbacks(blinker.blinkRunnable);
                                    blinker.blinkPending = false;
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (blinker.blinkPending == false) {
                                    blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                                    blinker.blinkPending = true;
                                }
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    {
                        final RecyclerView.Adapter adapter;


                        // Redraws the list after any state change so rows can show the new state.
                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.eltaRix.kicauburungparkit.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position;


                        // POSITION_CHANGED moves the bar and the label; a missing extra counts as
                        // 0.
                        position = intent.getIntExtra("com.eltaRix.kicauburungparkit.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.eltaRix.kicauburungparkit.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText;


                    nowPlayingText = intent.getStringExtra("com.eltaRix.kicauburungparkit.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. While stopped, non-empty text is blanked unless
                    // the title already shows no_track.
                    if (((nowPlayingText == null) || (nowPlayingText.length() == 0))) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == (AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.eltaRix.kicauburungparkit.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.eltaRix.kicauburungparkit.broadcast.ERROR".equals(action)) {
                    final String message;


                    // Error messages replace the track title.
                    message = intent.getStringExtra("com.eltaRix.kicauburungparkit.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the files on disk and
     * with what the player is doing. doInBackground returns Boolean changed, and onPostExecute
     * redraws the list when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio268489 activity;

        @Override
        protected final Object doInBackground(final Object[] parameters) {
            boolean changed;


            changed = false;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if (((this.activity.playlist != null) && (this.activity.cacheService != null))) {
                final String externalStorageState;
                final boolean externalReadable;
                final boolean prefetch;


                externalStorageState = Environment.getExternalStorageState();
                // Read-only storage counts as readable; any other state makes every cached file
                // count as missing.
                externalReadable = (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // With prefetch on, queued downloadable tracks are started in the pass below.
                prefetch = PrefetchSettings.isEnabled();

                if (this.activity.audioService != null) {
                    final boolean servicePlaylistIsPlaylist;
                    final AudioItem currentItem;
                    final int count;


                    // When the service plays another playlist, currentItem comes from
                    // AudioItem.none() and servicePlaylistIsPlaylist stays false, so no row is
                    // marked as playing.
                    servicePlaylistIsPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    currentItem = (servicePlaylistIsPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none());
                    count = this.activity.playlist.size();

                    // Both loops stop at the next item once the task is cancelled.
                    for (int x = 0; ((x < count) && (isCancelled() == false)); x++) {
                        final AudioItem item;


                        item = this.activity.playlist.getItem(x);

                        if (item != null) {
                            final String url;
                            final boolean isCurrentTrack;


                            url = item.url;
                            // The row is the current track when both URLs, after
                            // AudioItem.normalizeUrl, are equal ignoring case.
                            isCurrentTrack = ((currentItem != null) && (item.url != null) && (currentItem.url != null)) && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));

                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem;
                                final CacheItem.CacheStatus cacheStatus;


                                cacheItem = this.activity.cacheService.getItem(url);

                                // An entry marked cached whose file is missing, or cannot be
                                // checked, is marked not downloaded.
                                if (cacheItem.cached != false) {
                                    boolean fileExists;


                                    fileExists = false;

                                    if (externalReadable != false) {
                                        fileExists = ((this.activity.cacheService != null) && (url != null) && (url.length() > 0)) && new File(this.activity.cacheService.getFilePath(url)).exists();
                                    }

                                    if (fileExists == false) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                cacheStatus = cacheItem.status;

                                // QUEUED entries start downloading when prefetch is on and the
                                // track is downloadable and not live. PLAYING or STREAMING entries
                                // that are no longer the service's current track are set to
                                // STOPPED.
                                if (((prefetch != false) && (cacheStatus == (CacheItem.CacheStatus.QUEUED)))) {
                                    if (((item.isDownloadable() != false) && (item.type.isLive() == false))) {
                                        this.activity.cacheService.downloadFileFromUri(item.url, false, false);
                                    }
                                } else if (((((cacheStatus == (CacheItem.CacheStatus.PLAYING)) || (cacheStatus == (CacheItem.CacheStatus.STREAMING)))) && ((servicePlaylistIsPlaylist == false) || (isCurrentTrack == false)))) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes STREAMING or PLAYING from the
                            // service while playing, or PAUSED while paused; any other player
                            // state leaves it unchanged.
                            if (((servicePlaylistIsPlaylist && isCurrentTrack))) {
                                if (this.activity.audioService.isPlaying() != false) {
                                    if (this.activity.audioService.isStreaming() != false) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused() != false) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence check runs; statuses are
                    // left alone.
                    final int count;


                    count = this.activity.playlist.size();

                    for (int x = 0; ((x < count) && (isCancelled() == false)); x++) {
                        final AudioItem item;


                        item = this.activity.playlist.getItem(x);

                        if (item != null) {
                            final String url;


                            url = item.url;

                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).cached) {
                                boolean fileExists;


                                fileExists = false;

                                if (externalReadable != false) {
                                    fileExists = ((this.activity.cacheService != null) && (url != null) && (url.length() > 0)) && new File(this.activity.cacheService.getFilePath(url)).exists();
                                }

                                if (fileExists == false) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object objectChanged) {
            final Boolean changed;


            changed = ((Boolean) (objectChanged));

            // Skips the redraw when cancelled, when nothing changed, or when the list is gone.
            if (((isCancelled() == false) && changed && (this.activity.recyclerView != null))) {
                RecyclerView.Adapter adapter;


                adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
