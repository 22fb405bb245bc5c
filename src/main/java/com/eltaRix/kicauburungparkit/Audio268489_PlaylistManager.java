package com.eltaRix.kicauburungparkit;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the worker thread. Status is written to
 * shared preferences so other components can read it.
 */
public class Audio268489_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared by everything that
	 * calls getPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	public Audio268489_PlaylistManager() {
		super("Audio268489_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Get playlist being managed by PlaylistManager
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the current (last) status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a PlaylistStatus name.
			lastStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return lastStatus;
	}

	/**
	 * Get whether the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get whether the playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set the current playlist being managed by PlaylistManager 
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Perform any setup necessary for IntentService
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Perform shutdown
	 */
	@Override
	public void onDestroy() {
		
		// If status is "saving", we shouldn't cancel (are writing to the file and should finish that cleanly)
		if (this.status != PlaylistStatus.SAVING) {
			
			// Cancel anything that might be running (ignored if already was completed)
			if (this.playlistFile != null &&
					(this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// The expander is cancelled even while saving, unlike the file.
		if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.CREATED || this.expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Loads the playlist from onHandleIntent().  This is a blocking method, should only be run on
	 * a background thread, i.e. onHandleIntent(), to avoid ANR.
	 * 
	 * @param filename The filename within which the playlist was saved
	 * @param maxPlaylistAgeInMs The maximum age of the playlist to be considered fresh
	 * (0 or less = no limit)
	 * 
	 * @return retval the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMs) {
		
		// Default
		Playlist retval = null;
		
		// Load playlist data
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				
				final long currentTimeMs = System.currentTimeMillis();
				this.playlistFile.load(Audio268489_PlaylistManager.this, filename);
				
				// Did load playlist files?
				if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
					// Didn't load; a cancel is reported by the caller
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {

					// Check if age is ok before returning retval (otherwise, still shouldn't use, but maybe caller can try refresh)
					final long ageInMs = (currentTimeMs - this.playlistFile.savedAtMillis);
					// A negative age, meaning the save time is in the future, counts as stale
					// unless there is no age limit.
					if (maxPlaylistAgeInMs <= 0 || (ageInMs >= 0L && ageInMs <= maxPlaylistAgeInMs)) {
						retval = new Playlist(this.playlistFile, Audio268489_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}

	/**
	 * Saves a playlist to a file in the app's local storage.
	 * 
	 * @param playlist		Playlist to be saved
	 * @param filename		Name of file in which to save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// First cache the playlist locally
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				if (this.playlistFile != null) {
					final Playlist.PlaylistFile file = this.playlistFile;
					file.state = Playlist.PlaylistFile.FileState.SAVING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						file.write(stream);
						file.state = Playlist.PlaylistFile.FileState.SAVED;
					} catch (IOException e) {
						file.state = Playlist.PlaylistFile.FileState.FAILED;
						// Rethrown after marking the file FAILED; the finally block still flushes
						// and closes the stream, and the outer catch then reports the error.
						throw e;
					} finally {
						if (stream != null) {
							try {
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}
				
					// Send broadcast
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status; keeps it in sync with any components that want to know about state
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// Same preferences name as getStatus; both must change together.
		SharedPreferences prefs = getSharedPreferences("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit is synchronous, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Send broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Do actions as needed (can run without blocking UI because IntentService)
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist data
				String filename = intent.getStringExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours; a value of 0 or less disables the age check.
				long maxPlaylistAgeInMs = intent.getLongExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist retval = loadPlaylist(filename, maxPlaylistAgeInMs);

					// Did load playlist successfully?
					if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (retval != null) {
						
						// Send broadcast
						if (retval != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save locally
							Audio268489_PlaylistManager.setPlaylist(retval);
							
							// Send broadcast
							broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Send broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the playlist was stale, missing or
						// failed to load.
						broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				
			} else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Playlist to expand
				final Playlist currentPlaylist = Audio268489_PlaylistManager.getPlaylist();
				if (currentPlaylist != null) {
					Playlist retval = null;
					String playlistId = currentPlaylist.id;
					final int filesArrayResId = intent.getIntExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent.getIntExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// An empty filename leaves nothing to save to
					if ("".equals(filename))
						saveAfterExpanding = false;

					// Create the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								// A resource id of 0 (the missing-extra default) makes
								// getStringArray throw.
								final String[] filesArray = res.getStringArray(filesArrayResId);
								final String[] titlesArray = res.getStringArray(titlesArrayResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
								this.expander.description = currentPlaylist.description;
								this.expander.artwork = currentPlaylist.artwork;
								this.expander.category = currentPlaylist.category;
								this.expander.options = currentPlaylist.options;
								retval = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Did expand playlist successfully?
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (retval != null) {
						
						// Send broadcast
						setStatus(PlaylistStatus.EXPANDED);
						if (retval != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Save locally
							Audio268489_PlaylistManager.setPlaylist(retval);
							
							// Send broadcast
							broadcast.putExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.PLAYLIST_ID", retval.id);
							sendBroadcast(broadcast);
						}
						
						// Save?
						if (saveAfterExpanding) {
							savePlaylist(retval, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Save data
				Playlist playlist = Audio268489_PlaylistManager.getPlaylist();
				String filename = intent.getStringExtra("com.eltaRix.kicauburungparkit.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This service handles the "cancel" action so that multiple operations will respond to the cancel request.
	 * Using onHandleIntent would result in the cancel occurring after operations complete.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Listen for "cancel" action
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.eltaRix.kicauburungparkit.Audio268489.PlaylistManager.action.CANCEL".equals(action)) {
				// Set on the main thread as soon as the request arrives, so queued and in-progress
				// work can see it without waiting in the queue.
				cancelled = true;
				
				// Tell file it needs to stop and clean up
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				// Tell expander it needs to stop and clean up
				if (expander != null) {
					expander.cancel();
				}
				
				// No need for Audio268489_PlaylistManager service anymore
				stopSelf();
			}
		}
		// The super call still enqueues the intent, so CANCEL also reaches onHandleIntent, where
		// it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
