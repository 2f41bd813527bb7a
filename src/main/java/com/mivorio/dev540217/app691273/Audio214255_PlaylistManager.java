/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reporting every
 * outcome as a broadcast with the default category. onHandleIntent takes queued requests one at a
 * time by action, while onStartCommand catches cancel requests on the main thread so they can
 * reach work already in progress. Progress is kept in a volatile field and also committed to a
 * private SharedPreferences entry, so the static status queries work from any context. A static
 * field holds the most recently loaded or expanded playlist; expand and save act on it, so a load
 * or setCurrentPlaylist must come first.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214255_PlaylistManager extends IntentService {
	public Audio214255_PlaylistManager() {
		super("Audio214255_PlaylistManager");
	}

	static final String PREFERENCES_NAME =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager";
	static final String ACTION_LOAD =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.CANCEL";
	static final String BROADCAST_ERROR =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_STATUS =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PREF_STATUS = "STATUS";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; used when a load request carries no max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	/**
	 * The next four fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, so they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; load and expand check it after their own work.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which the platform stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either question reports an
	 * expansion in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted name, not the instance field, so it works without a running service;
	 * with no entry it returns UNKNOWN, and a stored name that is not a constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a write in progress is left to finish; the
		// expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) { // let saving finish
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs before the intent is queued, so cancellation reaches a loader or expander
			// that onHandleIntent is still running; the intent is then passed on to super and
			// ignored when it is dequeued.
			if (ACTION_CANCEL.equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so getStatus reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation from the flag, the loader or a leftover expander wins over any
					// result, so even a loaded playlist is then reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load; every
								// failure path leaves the previous one in place.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Captured before the playlist variable is reassigned to the expanded result,
					// so error broadcasts name the source playlist.
					String rawPlaylistId = playlist.id;
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing filename does not, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist =
						!"".equals(savedPlaylistFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					boolean expandedOK = false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						expandedOK = true;
						if (playlist != null) {
							expandedOK = false;
							Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so a cancel or onDestroy can reach it during
								// expand(); the metadata copied below carries over from the source
								// playlist.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypeNames = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.imageUrl = playlist.imageUrl;
									playlist = expander.expand(files, titles, descriptions,
										trackTypeNames).build();
									expandedOK = true;
								}
							}
						}
					}
					// Checked before success, so a cancel during expand() gives
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
					else if (!expandedOK || playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving follows the expanded broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, savedPlaylistFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// already handled this in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Replaces the field so cancel and onDestroy act on this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so age is measured from the request. Example:
				// maxAge 86,400,000 and a file saved 25 hours earlier gives age 90,000,000, which
				// is STALE and the file is not read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillisecs = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off; a negative age, from a
					// timestamp later than now, counts as stale just like one past maxAge.
					if (maxAge > 0 &&
							(ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for writing; while status is SAVING, onDestroy leaves
			// it uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save() returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(
						Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field read by broadcastError and persists the name for getStatus; commit()
	 * writes synchronously, so a receiver of the broadcast that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so each caller sets the status before calling;
	 * filename and id extras are added only when non-null, so receivers must allow for their
	 * absence.
	 */
	private void broadcastError(String filename, String rawPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (rawPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, rawPlaylistId);
		}
		sendBroadcast(broadcast);
	}
}
