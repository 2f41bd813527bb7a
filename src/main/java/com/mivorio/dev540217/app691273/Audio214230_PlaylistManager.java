/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast with filename, playlist ID and status extras. The most
 * recent loaded or expanded playlist is kept in a static field, so it outlives each service
 * instance and is the base for later expand and save requests. Every status change is also written
 * to SharedPreferences, so readStatus and its helpers can check progress from outside the service.
 * Cancel intents are handled on the main thread in onStartCommand by setting flags that the worker
 * checks after a load or expansion returns.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214230_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file where setStatus stores the status under KEY_STATUS and readStatus
	 * reads it back.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214230.PlaylistManager";
	final private static String KEY_STATUS = "STATUS";

	/**
	 * Playlist loaded and fresh enough to be used.
	 * Broadcast extras: file name.
	 * */
	public static final String PLAYLIST_LOADED =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Unable to load the playlist, or it was too old to be used.
	 * Broadcast extras: STATUS string to indicate PlaylistManager.PlaylistStatus value, and file name.
	 * */
	public static final String PLAYLIST_NOT_LOADED =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast extras: file name.
	public static final String PLAYLIST_SAVED =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast extras: playlist ID.
	public static final String PLAYLIST_EXPANDED =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * General broadcast for all errors.
	 * Broadcast extras: STATUS string to indicate PlaylistManager.PlaylistStatus value.
	 * File name, if error involved file.
	 * Playlist ID, if error involved expanding.
	 * */
	public static final String PLAYLIST_ERROR =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.broadcast.ERROR";

	/**
	 * Attempt to load a playlist.
	 * Input extras: file name, and max age in millisecs of a playlist that may be used.
	 * */
	public static final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.action.LOAD";

	// Expands the current playlist from string array resources, optionally saving it afterwards.
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.action.SAVE";

	// Handled in onStartCommand().
	public static final String ACTION_CANCEL_TASK =
			"com.mivorio.dev540217.app691273.Audio214230.PlaylistManager.action.CANCEL";

	/**
	 * Maximum age, in milliseconds, of a playlist that may be loaded.
	 * */
	public final static String EXTRA_PLAYLIST_MAX_AGE =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String EXTRA_STATUS =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	public final static String EXTRA_FILENAME =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";

	public final static String EXTRA_FILES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";

	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set by a successful load or expansion, or through setCurrentPlaylist. Expand reads it as the
	 * base playlist and save writes it to a file, so expanding needs a load or setCurrentPlaylist
	 * first.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value, so
	 * it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only ever set to true, so after one cancel every later load or expand handled by the same
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sends the current status field rather than taking a status argument, so each caller calls
	 * setStatus first.
	 */
	private void broadcastError(String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_CANCEL_TASK.equals(action)) {
				cancelled = true;

				// Stop the loader and cancel the expander.
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to 86400 * 1000 = 86,400,000 ms, one day, when the extra is absent.
				long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 86400 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Returns null when the file is stale, missing, failed or was cancelled, and
					// leaves the reason in status.
					final Playlist pl = loadPlaylist(filename, playlistMaxAgeMillisecs);

					// Playlist load might take a while, and it might get cancelled.
					if (!cancelled
							&& (null == loader || !loader.isCancelled())
							&& (null == expander || !expander.isCancelled())) {

						// Loaded okay, broadcast that playlist is loaded.
						if (null != pl) {
							if (null != pl) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a fresh, uncancelled
								// load.
								currentPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Couldn't load or stale.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist() left behind: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancelled, or at least, not finished loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Cancellation takes priority even when pl is non-null, and
						// currentPlaylist is not updated in that case.
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once, so the whole expansion works from the same base
				// playlist.
				final Playlist basePlaylist = currentPlaylist;
				final String baseId;
				Playlist resultingPlaylist = null;
				if (null != basePlaylist) {
					baseId = basePlaylist.id;

					// Get resources for expanding.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each ID defaults to 0 when absent, and getStringArray(0) throws
					// Resources.NotFoundException, so all four array IDs must be supplied.
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check because "".equals(null) is false, so
					// savePlaylist is reached and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Set up expander.
					if (cancelled) {
						// If cancelled, we don't even start. Set status and then broadcast error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						// Returns before an expander is created, so no expansion result is
						// broadcast.
						return;
					} else {
						final Resources resources;
						if (null != basePlaylist &&
								null != (resources = getResources())) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							
							if (null != expander) {
								final String[] filenames = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								final Playlist.PlaylistExpander exp = expander;
								// The expanded playlist keeps the base ID and title from the
								// constructor, and this metadata is copied from the base too.
								exp.imageUrl = basePlaylist.imageUrl;
								exp.author = basePlaylist.author;
								exp.description = basePlaylist.description;
								exp.category = basePlaylist.category;
								resultingPlaylist =
										exp.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expander got cancelled, inform people.
					if (null != expander && expander.isCancelled()) {
						// Checked before the result, so a cancelled expansion reports
						// CANCELLED_EXPANDING even if build() produced a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (null != resultingPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != resultingPlaylist) {
							final Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultingPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
							sendBroadcast(i);
						}

						// Save the expanded playlist if requested.
						if (saveAfterExpanding) {
							// Runs after PLAYLIST_EXPANDED has been sent, so status moves from
							// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(resultingPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no base playlist, so there is no ID to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the shared playlist holds, and a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_TASK.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long playlistMaxAgeMillisecs) {
		Playlist pl = null;
		// Assigned to the field before loading so a cancel can set its state while load() runs.
		loader = new Playlist.PlaylistLoader();
		try {
			if (null != loader) {
				// Taken before load() so the time spent loading does not count toward the file's
				// age.
				final long loadStartTimestamp = System.currentTimeMillis();

				loader.load(Audio214230_PlaylistManager.this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check age of file before building.
					final long playlistAgeMillisecs = loadStartTimestamp - loader.timestamp;

					// A max age of 0 or less turns the check off. With max 86,400,000 and a loader
					// timestamp 90,000,000 ms before the start, the age exceeds the max and the
					// file is STALE. A negative age, from a timestamp after the start, is also
					// STALE.
					if (0 < playlistMaxAgeMillisecs && (0 > playlistAgeMillisecs || playlistAgeMillisecs > playlistMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(Audio214230_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					// A cancelled load leaves status at LOADING here, and onHandleIntent then sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, a loader used by savePlaylist is not cancelled, so the write is
		// not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (null != expander) {
			boolean expanderCancelled = expander.isRunning() || expander.isPending();
			if (expanderCancelled) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (null == pl || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field with a loader built from the playlist, so onDestroy's SAVING
			// check applies to it.
			loader = new Playlist.PlaylistLoader(pl);

			if (null != loader) {
				try {
					loader.save(Audio214230_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}
	}

	/**
	 * <p>An IntentService that processes different events relevant to the Playlist.<br />
	 * Services: load, expand, save, cancel.</p>
	 * */
	public Audio214230_PlaylistManager() {
		super("Audio214230_PlaylistManager");
	}

	/**
	 * commit() writes synchronously, so when this returns readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store status in preferences
		SharedPreferences pm = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != pm) {
			SharedPreferences.Editor pme = pm.edit();
			if (null != pme) {
				pme.putString(KEY_STATUS, status.name());
				pme.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pm = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != pm) {
			if (pm.contains(KEY_STATUS)) {
				// Stored values come only from setStatus via name(), so valueOf finds a matching
				// constant.
				status = PlaylistStatus.valueOf(pm.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Lets other code supply the base playlist for expand and save without loading from a file.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio214230_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
