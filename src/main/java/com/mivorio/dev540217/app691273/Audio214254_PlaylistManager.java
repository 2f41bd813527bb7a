/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources named in the intent,
 * and SAVE writes the current playlist to a file, with EXPAND able to chain a save. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static helpers, and each outcome is reported by broadcast. A loaded or expanded
 * playlist is kept in a static field that callers read with getPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag a loader or expander while onHandleIntent is
 * still busy.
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

public class Audio214254_PlaylistManager extends IntentService {

	/**
	 * Shared by all callers; replaced after a successful load or expand, or through setPlaylist.
	 */
	private static Playlist playlist;

	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy, which
	 * run on the main thread, can flag it as cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander of the current EXPAND, held for the same cross-thread cancelling as store.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL request and never cleared, so later LOAD or EXPAND work handled by this same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; onDestroy reads it to leave a save running, and
	 * broadcastError sends it as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio214254_PlaylistManager() {
		super("Audio214254_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns the playlist only when the file is read and its timestamp is within maxAgeMillis of
	 * the start time; otherwise returns null with the reason left in status. A maxAgeMillis of
	 * zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis(); 
				store.load(this, filename);
				// A cancelled read returns null and leaves the status as the caller set it. A
				// failed read returns null with the status ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: with the default limit of 86400000 ms, a file stamped 90000000 ms
					// before the start is 3600000 ms too old and gives STALE; a timestamp later
					// than the start gives a negative age and is STALE as well.
					long playlistAgeMillis = currentTimeMillis - store.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0 /* invalid */ || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a context can check the
	 * service's progress; gives UNKNOWN when nothing is stored. The stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		Audio214254_PlaylistManager.playlist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					/* send message indicating that the playlist has been saved */
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);
					// Returning here skips the error reporting at the end of the method.
					return; // everything worked!
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then commits the name synchronously on the calling thread, so the
	 * stored value is written before the method returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the failure status before calling; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		/* send message indicating that an error occurred */
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work from outside
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; otherwise a pending or running load is flagged
		// cancelled, and a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // flag the loader to stop
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so an empty filename still passes
				// through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// With no limit in the intent the default is 86400000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					/* load playlist from file */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source wins over the result, so a playlist read just
					// before cancellation is dropped and CANCELLED_LOADING is reported instead.
					if (!cancelled
							&& (store == null || !store.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							/* send message indicating that playlist has been loaded so Activity can pick up the playlist */
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist travels through the static field, not the intent,
								// and is set before the broadcast so receivers can fetch it with
								// getPlaylist.
								Audio214254_PlaylistManager.playlist = playlist;
								localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(localIntent);
							}
						} else {
							/* send message indicating that the playlist has not been loaded */
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					} else {
						/* loading was cancelled */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the playlist already held in the static field, so it needs an
				// earlier LOAD or setPlaylist; without one it ends in ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio214254_PlaylistManager.playlist;
				if (playlist != null) {
					// Kept so failure reports still name the original playlist after the local
					// playlist variable is reassigned.
					final String id = playlist.id;
					// Each value names a string-array resource, and the four arrays are passed to
					// expand in this order.
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off whatever the extra says; a missing
					// filename does not, and then savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the id and title, gets the remaining
								// properties copied below, and build returns a new playlist.
								builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (builder != null) {
									final String[] files = resources.getStringArray(filesArrayId);
									final String[] titles = resources.getStringArray(titlesArrayId);
									final String[] descriptions = resources.getStringArray(descriptionsArrayId);
									final String[] types = resources.getStringArray(typesArrayId);
									/* copy the playlist's properties to the expander */
									builder.author = playlist.author;
									builder.category = playlist.category;
									builder.description = playlist.description;
									builder.imageUrl = playlist.imageUrl;
									playlist = builder.expand(files, titles, descriptions, types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}

					// Outcomes are tested in order: a cancel already reported, a cancel raised
					// inside the expander, a successful result, and only then a null result as
					// ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation has already been reported above
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							/* send message indicating that playlist has been expanded so Activity can pick up the playlist */
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, which carries only the id.
							Audio214254_PlaylistManager.playlist = playlist;
							localIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers may act on the
						// expanded playlist before its file is written.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static playlist; savePlaylist sets SAVING again and deals with a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy; the worker checks this
				// flag and the loader and expander states once its current step returns.
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, where onHandleIntent matches no
		// action for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
