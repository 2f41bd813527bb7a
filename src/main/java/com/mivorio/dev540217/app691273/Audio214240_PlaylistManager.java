/*
 * A background IntentService that loads, expands and saves one playlist kept in a static field,
 * handling one request at a time on its worker thread. onHandleIntent picks a branch by intent
 * action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist. Each step records its progress in private SharedPreferences through
 * setStatus, so the static helpers can report it from any context. Results go out as broadcasts
 * carrying the file name, playlist id or status. Cancellation arrives through onStartCommand on
 * the main thread, which reaches the volatile loader and expander while a request is still
 * running.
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

public class Audio214240_PlaylistManager extends IntentService {
	// Playlist action constants
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.CANCEL";

	// Playlist broadcast constants
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.ERROR";
	
	// Playlist extra name constants
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Shared preference constants
	private static final String PREF_NAME = "com.mivorio.dev540217.app691273.Audio214240.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Only onStartCommand sets this, on the main thread, while the worker thread reads it;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this field, while
	 * the static helpers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of getPlaylist
	 * and setPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio214240_PlaylistManager() {
		super("Audio214240_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values are always enum names
	 * written by setStatus, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	/**
	 * Reads the persisted status rather than the field, so code outside a running service instance
	 * can ask.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Attaches the current status so receivers can tell which step failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String trackingNumber) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (trackingNumber != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, trackingNumber);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancel
	 * leaves the status unchanged. With maxAge 86400000 and a file
	 * stamped 25 hours earlier, age is 90000000, so the result is STALE. A timestamp in the future
	 * also counts as stale, and maxAge <= 0 turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() starts, so the age is measured from when the request began,
				// not from when reading finished.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (loadTime - loader.timestamp);
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// catch would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null or empty name skips saving and falls through to ERROR_SAVING, with an error
		// broadcast carrying that same name.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Reached only when save() returned without throwing, so SAVED is never
					// broadcast for a failed write.
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows; a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus state) {
		status = state;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, state.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not marked cancelled; an expander
		// is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// In the case of ACTION_LOAD, load the playlist from the given file;
				// extra parameters are the file name and the max age in milliseconds
				// of the cached file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand during the load wins over whatever status
					// loadPlaylist set, turning it into CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent completion = new Intent();
								completion
										.setAction(BROADCAST_PLAYLIST_LOADED);
								completion
										.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful,
								// uncancelled load and before receivers are told.
								currentPlaylist = playlist;
								completion.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(completion);
							}
						} else {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader stopped without
							// failing or throwing.
							Intent completion = new Intent();
							completion
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							completion
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded.
							completion.putExtra(EXTRA_STATUS, status.name());
							completion.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completion);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty file name cannot be loaded, so the request ends as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// In the case of ACTION_EXPAND, expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setPlaylist does not change which playlist
				// is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String trackingNumber = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null name also passes this test, since "".equals(null) is false;
					// savePlaylist then gets null and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedList = null;
					// A cancel that arrived before expansion began ends the request here, with the
					// playlist id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						// At this point, playlist is guaranteed to be non-null
						Resources res = null;
						res = getResources();
						if (res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// Stored in the field so a cancel can reach it; the old playlist's
							// metadata is copied in before expand() so build() carries it over.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesId);
								titles = res.getStringArray(titlesId);
								descriptions = res
										.getStringArray(descriptionsId);
								trackTypes = res.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								Playlist.PlaylistExpander e = expander.expand(files, titles,
										descriptions, trackTypes);
								expandedList = e.build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is never
					// published as the current playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, trackingNumber);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedList != null) {
							Intent completion = new Intent();
							completion.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completion
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers calling getPlaylist get the
							// expanded list.
							currentPlaylist = expandedList;
							completion.putExtra(EXTRA_PLAYLIST_ID,
									expandedList.id);
							sendBroadcast(completion);
						}
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, trackingNumber);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither a file
					// name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}  else if (ACTION_SAVE.equals(action)) {
				// In the case of ACTION_SAVE, save the current playlist;
				// the extra parameter is the file name
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if none has been loaded or set, savePlaylist gets
				// null and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can take effect while
		// the worker thread is busy with an earlier request.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// CANCEL intents are still passed on and queued, and onHandleIntent then ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
