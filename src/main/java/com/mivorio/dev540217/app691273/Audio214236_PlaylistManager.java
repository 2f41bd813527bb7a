/*
 * Runs playlist work in the background: loading a saved playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Requests arrive as action
 * intents, and IntentService hands them one at a time to a worker thread. Each step records its
 * status in a field and in private shared preferences, so other components can poll it through the
 * static readers. Results go out as broadcasts carrying a filename, a playlist id or a status. A
 * successful load or expand stores the playlist in a static field that later expand and save
 * requests read.
 */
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
 * Cancel intents are acted on in onStartCommand on the main thread, while the other actions run on
 * the worker thread. This is why the fields shared between the two are volatile.
 */
public class Audio214236_PlaylistManager extends IntentService {
	public Audio214236_PlaylistManager() {
		// The name is given to IntentService for its worker thread.
		super("Audio214236_PlaylistManager");
	}

	static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.ERROR";

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214236.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static, so the playlist outlives any one service instance. It is replaced only on a
	 * successful load or expand, so a failure leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and onDestroy read it, so set it
	 * before either one runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the worker's current job so that onStartCommand and onDestroy can cancel it from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the playlist only when the file loads and is young enough, and returns null
	 * otherwise with the status recording why. On a cancelled load it returns null without
	 * changing the status, so the caller can detect the cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// The time is taken before loading, so age is measured from the start of the request.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// With the default maxAge of 86400000, a file saved 2 hours earlier has an age of
			// 7200000 and is FRESH. One saved 30 hours earlier has an age of 108000000 and is
			// STALE, so it returns null. A timestamp later than now gives a negative age, which is
			// stale unless maxAge is 0 or less.
			long age = now - loader.timestamp;
			// a non-positive max age accepts any saved playlist
			if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnf) {
			// This must be caught before IOException because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context without a service instance. It
	 * returns UNKNOWN when no status has been written. valueOf throws if the stored string is not
	 * a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SP_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so the persisted status is in place before the following
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without a playlist id. A valid request replaces the shared loader field with one that wraps
	 * the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Receivers tell which stage failed from the status extra, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The actions are handled one at a time on the worker thread. A null intent, which
	 * IntentService can pass after a restart, is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// one day by default
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename fails before any loader is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load and takes priority, so even a playlist that
			// loaded is reported as CANCELLED_LOADING.
			if (cancelled 
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();

				// A null result without cancellation lands here, and the status extra tells
				// receivers which case applied.
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status may be NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist that was already loaded or set.
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept now because playlist may be reassigned or nulled below, and the error
			// broadcasts still need it.
			final String playlistId = playlist.id;

			// Each id defaults to 0 when absent, and getStringArray below needs a real array
			// resource, so callers must supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding;
			// Saving happens only when the flag is true and the filename is not empty. A missing
			// filename gets past this test and is then rejected by savePlaylist with ERROR_SAVING.
			if (("".equals(filename))
				|| !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = false;
			} else {
				saveAfterExpanding = true;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else {
				Resources res = getResources();

				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The expander is built from the id and title alone, so the other metadata
						// is copied over by hand.
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.category = playlist.category;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// This check comes first so that a cancelled expansion is never reported as EXPANDED.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcastIntent);
				}

				// Saving runs after the expanded broadcast, so receivers hear of the expansion
				// before the save result.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again for valid input, or ERROR_SAVING for invalid input.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancel is handled in onStartCommand() method
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs before the intent is queued, so a cancel reaches a running loader or
		// expander at once. The cancel intent is still passed to super and later reaches the empty
		// ACTION_CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress can keep
		// writing.
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
