package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; that is why the shared fields are volatile. Status is also
 * written to preferences so other components can read it through the static getters.
 */
public class Audio214215_PlaylistManager extends IntentService {
	private static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;
	// default to once every 24 hours
	public static final long	DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	public static final String	PLAYLIST_MANAGER_PREFS		= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager";
	public static final String	STATUS_PREF					= "STATUS";

	/** Playlist expander utility */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Playlist loader utility */
	private volatile Playlist.PlaylistLoader playlistStore;
	/** Flag to indicate that an expand or load op has been cancelled */
	private volatile boolean cancelled;
	/** Status of current/most-recent playlist */
	private volatile PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
	/** Current playlist from expand or load, survives this service stopping */
	private static Playlist currentPlaylist;

	public Audio214215_PlaylistManager() {
		super("Audio214215_PlaylistManager");
	}

	/**
	 * Get current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a playlist from private storage
	 *
	 * @param filename Filename of playlist to load
	 * @param maxPlaylistAge Maximum age of playlist to load
	 *
	 * @return Playlist item or {@code null}.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist pl = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the time spent loading does not add to the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// If the loader is cancelled, no status is set here, so it stays LOADING and null is
				// returned. If it failed, the status becomes ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTime - playlistStore.timestamp;
					// A max age of 0 or less turns off the age check. A timestamp in the future
					// gives a negative age and counts as stale. Example: max 86,400,000 with a
					// file saved 90,000,000 ms earlier gives STALE and null.
					if ((maxPlaylistAge <= 0) || ((age >= 0) && (age <= maxPlaylistAge))) {
						pl = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves a playlist to private storage
	 *
	 * @param pl Playlist to save
	 * @param filename Name of file to save playlist into
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			Intent notification;

			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(pl);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					notification = new Intent();
					notification.setAction(BROADCAST_PLAYLIST_SAVED);
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notification);
					// Returning here skips the error status and broadcast below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current playlist manager status
	 *
	 * @param newStatus The new current status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is read by onDestroy and by broadcastError. The preferences copy is what the
		// static getStatus reads.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS_PREF, newStatus.name());
				// commit() writes synchronously, so a getStatus call made right after this sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Broadcast a playlist manager error
	 *
	 * @param filename Filename of playlist, or {@code null}
	 * @param playlistId Playlist ID, or {@code null}
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status current at the time of the call, so callers set the error status
		// before calling this.
		notification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			notification.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(notification);
	}

	/** Static method to determine whether playlist manager is expanding */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Static method to determine whether playlist manager is currently loading or expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = getStatus(context);
		return ((plStatus == PlaylistStatus.LOADING) || (plStatus == PlaylistStatus.EXPANDING));
	}

	/** Static method to determine whether playlist manager is currently saving or expanding a playlist */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus plStatus = getStatus(context);
		return ((plStatus == PlaylistStatus.SAVING) || (plStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Get current playlist manager status from preferences.
	 *
	 * @param context The context to retrieve preferences for.
	 *
	 * @return {@link PlaylistStatus} value
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, DEFAULT_PLAYLIST_STATUS.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress can finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// cancel a running expansion
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;

			// if action is to load a playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the 24-hour default applies. A value of 0 or less loads
				// a playlist of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				Playlist pl;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation can be set from the main thread while loading runs, so it is
					// checked again after the load returns.
					if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent notification = new Intent();
								notification.setAction(BROADCAST_PLAYLIST_LOADED);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers see the
								// new playlist through getCurrentPlaylist.
								currentPlaylist = pl;
								notification.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(notification);
							}
						}
						else {
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notification);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			// if action is to expand a playlist
			else if (ACTION_EXPAND.equals(action)) {
				final Playlist pl;

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by a load, an earlier expand or
				// setCurrentPlaylist.
				if ((pl = currentPlaylist) != null) {
					// The id is captured from the source playlist so error broadcasts can name it.
					final String playlistId = pl.id;
					// All four ids must name string-array resources. A missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPl = null;

					if (!cancelled) {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The source playlist's metadata is carried onto the expanded
									// result.
									playlistExpander.author = pl.author;
									playlistExpander.description = pl.description;
									playlistExpander.category = pl.category;
									playlistExpander.imageUrl = pl.imageUrl;
									expandedPl = playlistExpander.expand(files, titles, descs, trackTypes)
											.build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}

					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// on success broadcast completion
					else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPl != null) {
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, as
							// in the load path.
							currentPlaylist = expandedPl;
							notification.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
							sendBroadcast(notification);
						}

						// save if requested
						if (save)
							savePlaylist(expandedPl, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// if action is to save a playlist
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if cancel is requested
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// stop the loader and the expander
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stop service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	// actions
	public static final String	ACTION_LOAD								= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE								= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND							= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.action.EXPAND";
	public static final String	ACTION_CANCEL							= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.action.CANCEL";

	// extras
	public static final String	EXTRA_FILENAME							= "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID						= "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID						= "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID				= "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS					= "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS							= "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_PLAYLIST_ID						= "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING				= "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast actions
	public static final String	BROADCAST_PLAYLIST_LOADED				= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED			= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED				= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED				= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR							= "com.mivorio.dev540217.app691273.Audio214215.PlaylistManager.broadcast.ERROR";
}
