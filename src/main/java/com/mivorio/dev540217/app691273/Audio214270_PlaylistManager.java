package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves Playlists. Extends
 * IntentService, so requests are queued and processing happens off of the
 * main thread.
 */
public class Audio214270_PlaylistManager extends IntentService {
	
	/** Action ids for the IntentService to load, expand or save a Playlist. */
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.LOAD", ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.EXPAND", ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.SAVE";
	
	/**
	 * Handled in onStartCommand, which runs as soon as the intent arrives; onHandleIntent would
	 * only see it after the queued work ahead of it had finished.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.CANCEL";
	/**
	 * Names of items passed to and from the PlaylistManager IntentService via the Intent extras data.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	        EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Names of the packaged broadcasts the PlaylistManager IntentService generates.
	 * Respective constants are used by methods creating the broadcasts, to tell
	 * receivers which broadcast just happened.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_LOADED", BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_SAVED",
	        BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_EXPANDED", BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.ERROR";
	/** The currently loaded Playlist. */
	private static Playlist currentPlaylist = null;
	/**
	 * Preferences file written by setStatus and read by getStatus, so other components can read
	 * the status without holding a reference to this service.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager";
	public static final String PLAYLIST_MANAGER_PREFS_PLAYLIST_STATUS = "STATUS";

    /**
	 * Keeps track of whether a load or expand operation was cancelled. This
	 * member is necessary because cancelling from another thread may not stop
	 * the Playlist.PlaylistLoader or Playlist.PlaylistExpander from actually doing anything
	 * until they're done with whatever they're doing.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A Playlist.PlaylistLoader used by this service to load Playlists from and
	 * save them to a data file.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * A Playlist.PlaylistExpander used by this service to expand a partial Playlist loaded from
	 * a packaged asset file into a full one.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/** The status of the PlaylistManager. Updated by the worker thread. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a Playlist from a specific data file.
	 * @param filename
	 *            the filename of the data file to load.
	 * @param maxAge
	 *            the maximum age of the Playlist in milliseconds; zero or less
	 *            disables the check. A Playlist older than this is considered
	 *            stale and is not returned.
	 * @return the loaded Playlist, or <code>null</code> if it could not be
	 *         loaded, the load was cancelled or the Playlist is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when this request started.
				long t = System.currentTimeMillis();
				loader.load(this, filename);
				// Sets ERROR_LOADING on failure; on cancellation the status stays at what the
				// caller set (LOADING from onHandleIntent).
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// If the loader was interrupted or failed, don't replace
					// currentPlaylist
					return playlist;
				}
				// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before t gives plAge
				// 90,000,000, which is over the limit, so STALE. A negative age (timestamp after
				// t) is also stale unless maxAge is zero or less.
				long plAge = t - loader.timestamp;
				if ((maxAge <= 0) || ((plAge >= 0) && (plAge <= maxAge))) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// Do not replace currentPlaylist with a stale (too old) one
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// Leaves playlist null; onHandleIntent then sends PLAYLIST_NOT_LOADED carrying
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the current status of the Audio214270_PlaylistManager without having to
	 * hold a reference to the Audio214270_PlaylistManager itself. The status is
	 * read from the shared preferences the service writes it to.
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN if no status was ever written. The stored string must be an enum constant
		// name, as setStatus writes; any other value makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
		        PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_PREFS_PLAYLIST_STATUS)) {
				status = PlaylistStatus
				        .valueOf(prefs.getString(
				                PLAYLIST_MANAGER_PREFS_PLAYLIST_STATUS,
				                PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio214270_PlaylistManager() {
		super("Audio214270_PlaylistManager");
	}
	
	/**
	 * Saves the specified Playlist to a file.
	 * @param filename
	 *            the filename to save the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is passed on to broadcastError, which then leaves out the filename
		// extra.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		// Replaces any load loader, so a later cancel targets this save; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field, which this instance's broadcasts read, and the preferences, which
	 * getStatus reads. commit writes synchronously, so a getStatus call right after returns the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
		        PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MANAGER_PREFS_PLAYLIST_STATUS,
				        status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		return ((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = getStatus(context);
		return ((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loads are cancelled on destroy, but a save in progress is not.
		if (status != PlaylistStatus.SAVING) {
			// If a load operation is currently in progress, stop it, unless the
			// current operation just happens to be saving the Playlist to a file
			// at the moment
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// If an expand operation is currently in progress, stop it
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
				// absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel from onStartCommand can arrive while
					// loadPlaylist runs; cancellation wins over any result.
					if ((cancelled) ||
					    ((loader != null) && (loader.isCancelled())) ||
					    ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							        .setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
							        .addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a fresh, successfully loaded
							// playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
						        .addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If the current playlist has not yet been expanded, then expand
				// it
				Playlist fullPlaylist = null;
				// Expansion works on currentPlaylist, so a load must have succeeded first; if not,
				// ERROR_EXPANDING is broadcast with no ids.
				final Playlist currentPartialPlaylist = getCurrentPlaylist();
				final String playlistId;
				if (currentPartialPlaylist != null) {
					playlistId = currentPartialPlaylist.id;
					Resources res = getResources();
					// All four ids default to 0. Callers must supply valid array ids, since
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra(
					        EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
					        EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
					        EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
					        EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and the save then fails with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) ? intent
					        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					        : false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPartialPlaylist.id);
					} else if (currentPartialPlaylist != null) {
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPartialPlaylist.id,
							        currentPartialPlaylist.title);
							if (expander != null) {
								String[] files = res
								        .getStringArray(filesResId);
								String[] titles = res
								        .getStringArray(titlesResId);
								String[] descriptions = res
								        .getStringArray(descriptionsResId);
								String[] trackTypes = res
								        .getStringArray(trackTypesResId);
								expander.author = currentPartialPlaylist.author;
								expander.category = currentPartialPlaylist.category;
								expander.description = currentPartialPlaylist.description;
								expander.imageUrl = currentPartialPlaylist.imageUrl;
								fullPlaylist = expander.expand(files, titles,
								        descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because cancel can be called from
					// onStartCommand during expansion.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expansion started
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (fullPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							        .setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
							        .addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the full playlist.
							currentPlaylist = fullPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							        fullPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(fullPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts the
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs while the worker thread may still be busy. The flag is checked after the
				// load or expand step returns, and cancelling the loader and expander stops their
				// current work.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
