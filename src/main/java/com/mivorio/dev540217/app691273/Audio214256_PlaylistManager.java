package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio214256_PlaylistManager extends IntentService {
	/*
	 * Constants
	 */

	/** SharedPreferences to store loading status. */
	protected static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager";

	/** Preference key for loading status. */
	protected static final String STATUS_PREFERENCE = "STATUS";

	/** Service action to load a playlist. */
	protected static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.action.LOAD";

	/** Service action to expand and optionally save a playlist. */
	protected static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.action.EXPAND";

	/** Service action to save a playlist. */
	protected static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.action.SAVE";

	/** Service action to cancel loading or expanding a playlist. */
	protected static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.action.CANCEL";

	/** Resource Id's for the playlist file names. */
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";

	/** Resource Id's for the playlist item titles. */
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";

	/** Resource Id's for the playlist item descriptions. */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Resource Id's for the playlist item types. */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Filename to load, expand (save), or cancel loading or expanding. */
	protected static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";

	/** The maximum age of a playlist in milliseconds before it is considered stale. */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Broadcast action to notify listener that playlist is loaded. */
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action to notify listener that playlist is not loaded. */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action to notify listener that playlist is expanded. */
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action to notify listener that playlist is saved. */
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action to notify listener that an error has occurred. */
	protected static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214256.PlaylistManager.broadcast.ERROR";

	/** Extra to save playlist after expanding. */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra to add playlist id to broadcast intent. */
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra to add playlist status to broadcast intent. */
	protected static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	/** Default maximum age of a fresh playlist: one day in milliseconds. */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/*
	 * Members
	 */

	/** Status of this playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader = null;

	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander = null;

	/** Loading or expanding has been cancelled. */
	private volatile boolean cancelled = false;

	/** The currently active playlist. */
	private static Playlist currentPlaylist;

	/*
	 * Accessors
	 */

	/**
	 * Gets the currently active playlist.
	 * 
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance and is shared by every caller in
		// the process; LOAD and EXPAND replace it, SAVE and EXPAND read it.
		return currentPlaylist;
	}

	/**
	 * Sets the currently active playlist.
	 * 
	 * @param playlist
	 *            the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Static Methods
	 */

	/**
	 * Checks if loading or expanding is in progress.
	 * 
	 * @param context
	 *            the context.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, not the in-memory field, so callers outside the service see
		// the last value written by updateStatus, even after the service has stopped.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if saving or expanding is in progress.
	 * 
	 * @param context
	 *            the context.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if expanding is in progress.
	 * 
	 * @param context
	 *            the context.
	 * @return true if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/*
	 * Methods
	 */

	/**
	 * Constructor.
	 */
	public Audio214256_PlaylistManager() {
		// Names the single worker thread that runs onHandleIntent; intents are handled one at a
		// time, in arrival order.
		super("Audio214256_PlaylistManager");
	}

	/**
	 * Loads a playlist from internal storage.
	 * 
	 * @param playlistFilename
	 *            name of file.
	 * @param maxAgeMillis
	 *            max age of a fresh playlist in milliseconds.
	 * @return loaded Playlist; null if error or stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading the header, so time spent reading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// On cancel no status is written here, so it stays at what the caller set
				// (LOADING) and null is returned. On failure ERROR_LOADING is written.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check for fresh playlist.
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns off the freshness check. A negative age
					// (saved time after now) counts as stale. Example: with the one-day default of
					// 86400000, a file saved 25 hours ago has age 90000000 and is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// Read playlist from disk.
						loadedPlaylist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
						updateStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (java.io.FileNotFoundException fex) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException ioex) {
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves a playlist to internal storage.
	 * 
	 * @param playlist
	 *            the playlist.
	 * @param playlistFilename
	 *            the name of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// Save playlist to disk.
		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			// This replaces any earlier loader; onDestroy leaves the loader alone while status is
			// SAVING, so a save runs to completion.
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					updateStatus(PlaylistStatus.SAVED);

					// Notify when playlist is saved.
					Intent notifyIntentSaved = new Intent();
					notifyIntentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					notifyIntentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntentSaved.putExtra(EXTRA_FILENAME,
							playlistFilename);
					sendBroadcast(notifyIntentSaved);
					// Skips the error path below, which is reached only for a null playlist, a
					// null or empty filename, or an IOException.
					return;
				}
				catch (java.io.IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is left out of the error broadcast.
		broadcastError(playlistFilename, null);
	}

	/**
	 * Updates the loading status and stores it in the preferences.
	 * 
	 * @param newStatus
	 *            the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// Set before persisting because broadcastError and the NOT_LOADED broadcast read this
		// field.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// method returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 * 
	 * @param playlistFileName
	 *            the filename of the playlist that failed to load or save.
	 * @param playlistId
	 *            the id of the playlist that failed to expand.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		// Notify when error occurs.
		Intent notifyIntentError = new Intent();
		notifyIntentError.setAction(BROADCAST_ERROR);
		notifyIntentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the time of the call, so updateStatus must come before
		// broadcastError.
		notifyIntentError.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			notifyIntentError.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			notifyIntentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(notifyIntentError);
	}

	/**
	 * Reads the playlist status from {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context.
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when no status was ever stored.
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;

		// Read preference for loading status.
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			String statusPrefName = prefs.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name());
			// Stored names must match PlaylistStatus constants; valueOf throws
			// IllegalArgumentException otherwise.
			statusPref = PlaylistStatus.valueOf(statusPrefName);
		}
		return statusPref;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Loading is cancelled on destroy, but a save in progress is not. The expander is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used when the caller gives no maximum age.
				final long maxAgeInMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_IN_MILLISECS);

				// Load the playlist from internal storage.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);

					// The flag is set by a CANCEL in onStartCommand; the loader and expander
					// states are also set there or by onDestroy.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// Notify when playlist is loaded.
							if (loadedPlaylist != null) {
								Intent notifyIntentLoaded = new Intent();
								notifyIntentLoaded
										.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntentLoaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers that call
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(loadedPlaylist);
								notifyIntentLoaded.putExtra(EXTRA_FILENAME,
										filename);
								sendBroadcast(notifyIntentLoaded);
							}
						}
						else {
							// Notify if playlist not loaded.
							Intent notifyIntentNotLoaded = new Intent();
							notifyIntentNotLoaded
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntentNotLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							notifyIntentNotLoaded.putExtra(EXTRA_STATUS,
									status.name());
							notifyIntentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notifyIntentNotLoaded);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist, so a LOAD or setCurrentPlaylist must
				// have set it first.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					// Kept so the error broadcasts below can name the playlist.
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four resource ids must be supplied. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel received before expansion starts skips the work.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist != null) {
						// Expand the playlist.
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// from another thread.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] types = res
										.getStringArray(trackTypesResId);

								// Set expander default attributes to unexpanded
								// playlist.
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expander.imageUrl = unexpandedPlaylist.imageUrl;

								// Do the expanding.
								expandedPlaylist = expander
										.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when a playlist was returned.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expanding.
					}
					else if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Notify when playlist is expanded.
							Intent notifyIntentExpanded = new Intent();
							notifyIntentExpanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntentExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers read the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							notifyIntentExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(notifyIntentExpanded);
						}
						// The save comes after the EXPANDED broadcast, so status then moves on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					// No current playlist exists, so the error carries neither a filename nor an
					// id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(this.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives. A queued CANCEL in onHandleIntent
		// would only run after the current load or expand had finished, hence the volatile flags.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
