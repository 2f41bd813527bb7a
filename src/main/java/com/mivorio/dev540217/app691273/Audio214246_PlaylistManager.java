/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent action choosing the job, and reports each outcome as a broadcast carrying a filename,
 * playlist id or status name. Each status change is kept in a volatile field and also written to
 * shared preferences, so the static getStatus and is… helpers can read it from any context. A
 * static field holds the current playlist: loading sets it from a file, expanding replaces it with
 * a version built from resource arrays, and saving writes it out. A cancel intent is caught in
 * onStartCommand before it is queued and flags the active loader or expander, so the running job
 * can report a CANCELLED_ status.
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
 * An {@link IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 * <p>
 * Results are reported to clients via broadcasts, and the current task status is
 * kept in shared preferences.
 */
public class Audio214246_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is also acted on in onStartCommand so it
	 * takes effect while a job is running.
	 */
	private static final String TAG_ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.LOAD";
	private static final String TAG_ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.EXPAND";
	private static final String TAG_ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.CANCEL";
	private static final String TAG_ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.SAVE";

	/**
	 * Result actions; NOT_LOADED and ERROR broadcasts also carry the status name under
	 * TAG_EXTRA_STATUS.
	 */
	private static final String TAG_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String TAG_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String TAG_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String TAG_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String TAG_BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.ERROR";

	private static final String TAG_EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String TAG_EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String TAG_EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String TAG_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TAG_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String TAG_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is missing, a loaded playlist may be up to 1000 * 60 * 60 * 24 = 86,400,000
	 * ms (one day) old before it counts as stale.
	 */
	private static final String TAG_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String TAG_EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";

	private static final String TAG_EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key under which setStatus stores the status name, which getStatus reads
	 * back.
	 */
	private static final String TAG_PREFS_FILENAME = "com.mivorio.dev540217.app691273.Audio214246.PlaylistManager";
	private static final String TAG_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist, and the expand job reads it as its source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;


	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio214246_PlaylistManager() {
		super("Audio214246_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored name goes through valueOf, so
	 * it has to match a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(TAG_PREFS_STATUS)) {
				retval = PlaylistStatus.valueOf(prefs.getString(TAG_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING counts here because an expand job can go on to save its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio214246_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents are queued for onHandleIntent(), so the cancel intent is intercepted here
		// to stop a task that is already running:
		if (intent != null) {
			final String action = intent.getAction();
			if (TAG_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// Marking the loader CANCELLED makes its isCancelled check in loadPlaylist and
					// onHandleIntent skip the result.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the cancel intent, and onHandleIntent then takes it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a load that is running or pending gets
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

	/**
	 * Carries out the requested task. The result of the task (success or failure) is reported
	 * via broadcast.
	 *
	 * @param intent The intent describing the requested task and any parameter data (if applicable), i.e. load
	 *               playlist, expand playlist, or save playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (TAG_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(TAG_EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(TAG_EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
					// when a playlist was loaded.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(TAG_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when a fresh playlist came
								// back.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(TAG_EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Carries the status left by loadPlaylist(): STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent broadcast = new Intent();
							broadcast.setAction(TAG_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(TAG_EXTRA_STATUS, status.name());
							broadcast.putExtra(TAG_EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (TAG_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist sourcePlaylist = currentPlaylist;
				String expandedPlaylistID = null;
				if (sourcePlaylist != null) {
					expandedPlaylistID = sourcePlaylist.id;
					final int filesResID = intent.getIntExtra(TAG_EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(TAG_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(TAG_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(TAG_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(TAG_EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(TAG_EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled || (sourcePlaylist == null)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander keeps the source id and title and copies its other
							// metadata, so the expanded playlist keeps the same id in broadcasts.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// The four resource arrays are read by their IDs and passed to
								// expand in files, titles, descriptions, track types order.
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after expand returns, since a cancel can
					// arrive on the main thread while it runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, expandedPlaylistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(TAG_BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(TAG_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}
							// With saving, the status moves EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING, and a second broadcast follows.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, expandedPlaylistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, expandedPlaylistID);
				}
			} else if (TAG_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time the intent is handled.
				savePlaylist(Audio214246_PlaylistManager.currentPlaylist, intent.getStringExtra(TAG_EXTRA_FILENAME));
			} else if (TAG_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so time spent loading is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAgeMillisecs = (now - playlistFile.timestamp);
					// A max age of zero or below turns the check off; a future timestamp gives a
					// negative age, which counts as stale. Example: max 86,400,000 ms and a file
					// saved two days ago give an age of 172,800,000 ms, so the status is STALE and
					// null is returned.
					if ((maxAgeMillisecs > 0L) && ((playlistAgeMillisecs < 0L) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistFile while the status is SAVING, so onDestroy leaves this write
			// running.
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(TAG_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(TAG_EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field is set first so that broadcasts sent next carry the new status, and commit writes
	 * at once so getStatus sees it straight after.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs = getSharedPreferences(TAG_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(TAG_PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status name is always added, while filename and playlist id are added only when not
	 * null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(TAG_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(TAG_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(TAG_EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(TAG_EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
	}

}
