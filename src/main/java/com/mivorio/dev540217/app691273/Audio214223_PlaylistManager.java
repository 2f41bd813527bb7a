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
 * Service which manages loading, expanding and saving of playlists.
 */
public class Audio214223_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow
	 * before widening. This is the maximum age ACTION_LOAD uses when no EXTRA_MAX_AGE_MILLISECS is
	 * given.
	 */
	public static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000; // 1
																		// day
	public static final String PREFERENCES = "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and other components can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio214223_PlaylistManager() {
		super("Audio214223_PlaylistManager");
	}

	/**
	 * Returns the current playlist. The playlist is kept in memory by this
	 * service. If no playlist is currently loaded this method will return
	 * {@code null}.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the specified file as a playlist. Returns {@code null} if the
	 * file could not be loaded or is older than the given maximum age.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so time spent in load() does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open without an exception returns null and leaves the status the
				// caller set, such as LOADING. A failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check cache expiry
					long savedTime = loader.timestamp;
					long age = now - savedTime;
					// A max age of 0 or less disables expiry. A negative age (saved time in the
					// future) counts as stale. For example, with one day allowed and a save 25h
					// ago, the age is 90,000,000 > 86,400,000, so the file is STALE and null is
					// returned.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Valid file but too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the current status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read previous status from preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// valueOf throws if the stored text is not a constant name. Values come from
				// setStatus via name(), so renaming a PlaylistStatus constant breaks reading
				// statuses already stored.
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param p
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves the specified playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent i;
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					// Returning here keeps a successful save from also sending the error broadcast
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status of the playlist manager and stores it in the
	 * preferences.
	 * 
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted so the static readers (isExpanding and the others) can see it
		// from any context without a service instance.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename
	 *            the filename to include in the extras
	 * @param playlistId
	 *            the playlist ID to include in the extras (only used for
	 *            expansion)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so callers must call setStatus before
		// broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns true if the status is currently {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is currently {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status is currently {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// A cancel from onStartCommand, or a cancelled loader or expander, turns any
					// result into CANCELLED_LOADING.
					if (!cancelled && !(loader != null && loader.isCancelled())
							&& !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting, so receivers calling
								// getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// No valid playlist loaded
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
							// nothing loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					// This is a local snapshot, so a concurrent setCurrentPlaylist cannot change
					// the input midway.
					final Playlist input = currentPlaylist;
					if (input != null) {
						String playlistId = input.id;
						// All four resource ids must be supplied. With the default 0,
						// getStringArray throws Resources.NotFoundException.
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A missing filename is null and passes this check, and savePlaylist then
						// reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (!cancelled) {
							if (input != null) {
								Resources res = getResources();
								if (res != null) {
									expander = new Playlist.PlaylistExpander(input.id, input.title);
									if (expander != null) {
										String[] filesArray = null;
										String[] titlesArray = null;
										String[] descriptionsArray = null;
										String[] trackTypesArray = null;
										filesArray = res.getStringArray(filesResId);
										titlesArray = res.getStringArray(titlesResId);
										descriptionsArray = res.getStringArray(descriptionsResid);
										trackTypesArray = res.getStringArray(trackTypesResId);
										// The expander is constructed with only the id and title,
										// so the remaining metadata is copied over here.
										expander.description = input.description;
										expander.imageUrl = input.imageUrl;
										expander.author = input.author;
										expander.category = input.category;
										playlist = expander
												.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
												.build();
									}
								}
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, input.id);
							return;
						}
						// Checked after expansion, so a cancel during expand() wins over any
						// result.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// This replaces the input playlist before the broadcast, so
								// receivers read the expanded one.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								// The save runs only after the EXPANDED broadcast, and its outcome
								// is reported by a separate broadcast.
								savePlaylist(playlist, filename);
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
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// Nothing to do - handled in onStartCommand()
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent processes queued
			// intents one at a time, so a cancel would otherwise wait behind the running load or
			// expansion.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then also cancels any loader or expander work still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
