/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast that carries the file name, playlist id or status name
 * as extras. A successful LOAD or EXPAND stores its result in the static current playlist, and
 * EXPAND and SAVE then work on that value, so EXPAND needs an earlier successful LOAD. Each step
 * records a PlaylistStatus both in memory and in shared preferences, so the static getStatus
 * helpers can read it from any context. CANCEL is acted on in onStartCommand on the main thread,
 * which sets flags and cancels the live loader or expander that the worker thread checks.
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
 * An {@link IntentService} that loads, expands and saves the current playlist on a
 * separate handler thread and reports the outcome via broadcasts.
 */
public class Audio214228_PlaylistManager extends IntentService {
	
	// Actions handled by this service
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.action.CANCEL";
	
	// Broadcast actions sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager.broadcast.ERROR";

	// Keys of the Intent extras received and broadcast by this service
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214228.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so it outlives one service instance; LOAD and EXPAND replace it, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * the worker thread is doing; volatile makes those writes visible across the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never reset, so it also stops any later LOAD or EXPAND
	 * handled by this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status that broadcastError and the NOT_LOADED broadcast send as the
	 * status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio214228_PlaylistManager() {
		super("Audio214228_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();		
    }

    @Override
    public void onDestroy() {
    	// stop a running load, but let a running save finish
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.expander != null && (expander.isPending() || expander.isRunning())) {
    		this.expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to 86400000 ms, which is 24 hours; a value of 0 or less turns the
				// staleness check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// report a cancelled load instead of its result
					if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(loadedPlaylist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(localIntent);
						}
					} else {
						// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by the status
						// extra.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}
				} else {
					// Reached when the file name extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Works only on a playlist stored by an earlier LOAD or EXPAND; with none, the
				// request fails with no ids in the error broadcast.
				Playlist playlist = Audio214228_PlaylistManager.getCurrentPlaylist();
				
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// All four array resource ids must be supplied, because a missing extra
					// defaults to 0 and is passed to getStringArray unchanged.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String outFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name still gives true here when the flag is set; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(outFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Catches a CANCEL that arrived before this intent was taken from the queue.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored before expanding starts, so a CANCEL during expand can reach
							// it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							expandedPlaylist = null;
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist takes its author, description, category
								// and image URL from the source playlist.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander may still return a playlist, so cancellation is checked
					// before the result is used.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replacing the current playlist means a later ACTION_SAVE writes the
							// expanded version.
							setCurrentPlaylist(expandedPlaylist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							sendBroadcast(localIntent);
						}
						
						// save the expanded playlist the same way as ACTION_SAVE does
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so after
							// a save the persisted status is no longer EXPANDED.
							savePlaylist(expandedPlaylist, outFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing or empty name ends in ERROR_SAVING.
				savePlaylist(Audio214228_PlaylistManager.getCurrentPlaylist(), filename);
			} else {
				if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// checked by the running task so that it stops early
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// Stopping the service runs onDestroy, which repeats the cancellation of any
				// pending or running loader and expander.
				stopSelf();
			}
		}
				
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Returns the loaded playlist only when loading was neither cancelled nor failed and the
	 * playlist is fresh; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the time of the
				// request.
				final long timeNowMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a playlist older than maxAgeMillisecs (or from the future) is stale
					final long playlistAgeMillisecs = timeNowMillisecs - loader.timestamp;
					// With the default maxAge of 86400000, a timestamp 90000000 ms old gives an
					// age above the limit and so STALE; a timestamp 5000 ms in the future gives
					// -5000 and is also STALE.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	static Playlist getCurrentPlaylist() {
		return Audio214228_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio214228_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field for writing, which is why onDestroy skips cancelling the
			// loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// Set only after save returns without throwing, so SAVED is broadcast only for
					// a completed write.
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					localIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
				
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}		
		}		
	}
	
	// keeps the status in the preferences so it can be read after an activity is recreated
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The status extra carries the cause; the file name and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(localIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio214228_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * may end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus playlistStatus = Audio214228_PlaylistManager.getStatus(context);
		
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus playlistStatus = Audio214228_PlaylistManager.getStatus(context);
		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a status at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
		return status;
	}

}
