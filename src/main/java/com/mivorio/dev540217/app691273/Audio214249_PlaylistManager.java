/*
 * Runs playlist work on the worker thread of an IntentService: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving it, with each outcome reported
 * through a broadcast. The loaded or expanded playlist is kept in a static field, so other code in
 * the process reads it through getCurrentPlaylist rather than from the broadcast. Every status
 * change is committed to private shared preferences, so the static helpers such as
 * isLoadingOrExpanding can check progress from any ContextWrapper. Cancel requests are handled in
 * onStartCommand on the main thread. They flag the current loader and expander, which
 * onHandleIntent checks once the running step returns.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214249_PlaylistManager extends IntentService {
	
	/**
	 * Changed only by updateStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save, replaced by each call to loadPlaylist or savePlaylist,
	 * and flagged CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander of the latest EXPAND request, published before expand() runs so that a cancel can
	 * reach it mid-run.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL and never cleared, so it affects every later request handled by this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	// The most recently loaded or expanded playlist, shared with the
	// rest of the app without going through a file
	private static Playlist currentPlaylist;

	// Actions that the playlist manager can perform
	public static final String ACTION_CANCEL =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.action.SAVE";
	// Intent actions that the playlist manager can broadcast
	public static final String BROADCAST_ERROR = 
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Intent extras used by the playlist manager actions and broadcasts
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	// Other constants
	private static final String SHARED_PREFERENCES_FILENAME =
			"com.mivorio.dev540217.app691273.Audio214249.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic; used when a LOAD
	 * intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_PLAYLIST_MAXAGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours
	
	public Audio214249_PlaylistManager() {
		// IntentService uses this name for the worker thread it creates.
		super("Audio214249_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request. The CANCEL intent itself is still
		// queued by the super call, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles intents one at a time in arrival order, so a LOAD, EXPAND and
			// SAVE sent in that order each see the currentPlaylist that the previous one left.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAXAGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns. A cancelled load is
					// therefore reported as CANCELLED_LOADING even when a playlist came back, and
					// that playlist is dropped.
					if (cancelled 
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only the filename travels in the broadcast; receivers fetch the
							// playlist itself through getCurrentPlaylist. Status stays FRESH, as
							// set by loadPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a LOAD, an earlier EXPAND or setCurrentPlaylist left
				// here. With nothing there, it fails at once with ERROR_EXPANDING and no playlist
				// id.
				final Playlist contractedPlaylist = currentPlaylist;
				if (contractedPlaylist != null) {
					final String playlistId = contractedPlaylist.id;
					// Each id defaults to 0 when absent, and getStringArray cannot resolve 0, so
					// callers must pass all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is also set,
					// savePlaylist(null) then reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanding = ! "".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					// Cancellation is sampled once before any work. This lets the outcome block
					// below tell an early cancel, which has already been reported, from one that
					// arrived during expand().
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contractedPlaylist.id);
						expandedPlaylist = null;
					}
					else if (contractedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									contractedPlaylist.id, contractedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The descriptive fields carry over from the contracted playlist;
								// only the tracks are built from the four resource arrays.
								expander.description = contractedPlaylist.description;
								expander.imageUrl = contractedPlaylist.imageUrl;
								expander.author = contractedPlaylist.author;
								expander.category = contractedPlaylist.category;
								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					if (cancelledBeforeExpanding) {
						// The cancellation has already been reported above
					}
					else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// If we've been asked to save the expanded playlist,
						// then do it
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then either SAVED or an ERROR carrying
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
				// filename ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand(...)
			}
		}
	}

	/**
	 * The field is static, so its value outlives this service instance and is visible to all code
	 * in the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code install a playlist for a later EXPAND or SAVE to act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file loads without failure or cancel and is young enough.
	 * Otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING. After a cancel, status is left at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// The time is taken before load(), so time spent loading does not count toward the
			// age.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if ( ! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
				final long age = now - playlistStore.timestamp;
				// A maxAge of 0 or less turns the check off, and a timestamp in the future
				// (negative age) counts as stale. Example: with maxAge 86,400,000, a file stamped
				// 90,000,000 ms ago gives STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// The last modification date of the file is too long
					// ago, so ignore its contents and set the status to
					// STALE...
					updateStatus(PlaylistStatus.STALE);
				}
				else {
					// The playlist was successfully loaded, so return
					// it and set the status to FRESH...
					loadedPlaylist = playlistStore.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistStore.hasFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// The file was not found, so set the status to NOT_FOUND...
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// An unexpected error occurred while trying to open or
			// process the file, so set the status to ERROR_LOADING...
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// error starts true, so a null playlist, a null or empty filename, or an IOException from
		// save() all fall through to ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (playlistToSave != null 
				&& (filename != null) 
				&& ! "".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore means that a later cancel or onDestroy targets this save's
			// loader.
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				error = false;
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status last committed by updateStatus and returns UNKNOWN when none has been
	 * stored. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
				context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SP_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the field before committing, and commit() writes synchronously, so a getStoredStatus
	 * call made right afterwards sees the new value.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = 
				getSharedPreferences(SHARED_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports this.status, so callers must call updateStatus first. The filename and playlist id
	 * are attached only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (Audio214249_PlaylistManager.getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored status, not the field, so they work from any context, including
	 * while no service instance exists.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio214249_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = Audio214249_PlaylistManager.getStoredStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left alone, so destroying the service does not
        // cancel a save in progress. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
	        if (playlistStore != null) {
	        	if (playlistStore.isRunning()
	        			|| (playlistStore.isPending())) {
	        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
        }
        if (playlistExpander != null) {
        	if (playlistExpander.isPending()
        			|| playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }

}
