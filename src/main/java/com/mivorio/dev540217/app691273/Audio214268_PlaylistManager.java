/*
 * A background intent service that loads, expands and saves a Playlist, handling one request at a
 * time on its worker thread and reporting each outcome as a broadcast. onHandleIntent dispatches
 * on the action: LOAD reads a file through loadPlaylist, EXPAND builds a larger playlist from
 * string-array resources, and SAVE writes the current playlist through savePlaylist. The static
 * currentPlaylist is what EXPAND and SAVE work on, so a successful LOAD or a call to
 * setCurrentPlaylist must come before them. Each status change is mirrored into SharedPreferences,
 * so other components can query progress through the static helpers without binding. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can interrupt a job that is already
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

public class Audio214268_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDNG = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread; they hold the job in progress so that
	 * cancellation can reach it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND requests handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read when building broadcast extras; setStatus keeps it
	 * and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of the service and by callers of the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS_FILE = "com.mivorio.dev540217.app691273.Audio214268.PlaylistManager";
	private static final String PREFS_STATUS_NAME = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status
	 * written by setStatus, possibly by an earlier instance of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_NAME))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_NAME,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * commit() writes synchronously, so a later getStatus call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_NAME,
						status.name());
				prefsEditor.commit();
			}
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	public Audio214268_PlaylistManager() {
		super("Audio214268_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is under way, but the expander check below is
		// not guarded by this condition and always runs.
		if (status != PlaylistStatus.SAVING) // let a running save finish
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; the extra overrides it, and
				// a value of 0 or less turns off the age check in loadPlaylist.
				long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						maxAgeMillisecs);

				Playlist track = null;
				if (filename != null && !"".equals(filename)) {
					track = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, and an expander
					// left cancelled by an earlier request also makes this load report
					// CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (track != null) {
						if (track != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = track;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcastIntent);
						}
					} else {
						// The status extra tells listeners why no playlist came back, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// call does not change the source midway.
				Playlist originalTrack = currentPlaylist;
				if (originalTrack != null) {
					Playlist expandedTrack;
					String playlistId = originalTrack.id;
					// All four array ids are expected from the caller; 0 is only the default when
					// an extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename still passes this test, and in that case savePlaylist
					// later reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDNG, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalTrack.id);
						expandedTrack = null;
					} else if (originalTrack != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(
									originalTrack.id, originalTrack.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);

								// Metadata is copied from the original so the expanded playlist
								// keeps its description, image, author and category; its id and
								// title are passed to the constructor.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = originalTrack.description;
								currentExpander.imageUrl = originalTrack.imageUrl;
								currentExpander.author = originalTrack.author;
								currentExpander.category = originalTrack.category;

								expandedTrack = currentExpander.expand(files, titles,
										descriptions, trackTypes).build();
							} else
								expandedTrack = null;
						} else
							expandedTrack = null;
					} else
						// Should never happen here, should always have a currently
						// loaded track
						expandedTrack = null;

					// Outcomes are checked in this order: cancelled before expansion, cancelled
					// during expansion, success, and otherwise an error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before expanding was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedTrack != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedTrack != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedTrack;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedTrack.id);
							sendBroadcast(bcastIntent);
						}
						// Saving happens after the expanded broadcast, so listeners receive
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedTrack, filename);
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
				// Saves whatever the shared playlist is at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing because the incoming intent will cause
				// onStartCommand to be called,
				// which will then request cancellation.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so cancellation reaches a running loader or
			// expander at once, while the CANCEL intent itself is later ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only on the FRESH path; every other outcome returns null and leaves its
	 * reason in status. A cancelled load leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the 86,400,000 ms default and a file saved 25 hours ago,
					// fileAge is 90,000,000, so the result is STALE and no playlist is returned. A
					// timestamp in the future gives a negative age and is also treated as stale.
					long fileAge = currentTime - loader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((fileAge < 0) || (fileAge > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before any file work is done.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onStartCommand cancellation and onDestroy act on this
			// saving loader; onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when save threw an IOException, because the success path returns early.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra comes from the current status field, so each caller sets the error status
	 * before calling this method; the filename and id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(bcastIntent);
	}
}
