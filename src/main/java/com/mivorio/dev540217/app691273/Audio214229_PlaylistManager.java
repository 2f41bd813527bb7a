/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast. The static loadedPlaylist links the jobs: LOAD or setPlaylist fills it, EXPAND
 * reads it and replaces it with the expanded result, and SAVE writes it out. Progress is kept
 * twice: in the volatile status field, which the error and not-loaded broadcasts carry, and in a
 * private SharedPreferences key that the static query methods read from any ContextWrapper. CANCEL
 * is caught in onStartCommand on the main thread, because queued intents wait until the current
 * job finishes.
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

public class Audio214229_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. The worker thread writes it after a
     * successful LOAD or EXPAND, and callers read it through getPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast send its
     * name, so each branch sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL and never cleared here, so every later LOAD or EXPAND on this instance
	 * ends as cancelled. SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, since an expand replaces the loaded playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving because an expand can end with savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns UNKNOWN when the key was never written. The stored string always comes from
     * setStatus via name(), so valueOf round-trips it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static void setPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio214229_PlaylistManager() {
        super("Audio214229_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs before the intent is queued, so a job in progress can see the flag and the
    	// loader or expander state change. super still queues the CANCEL intent, and
    	// onHandleIntent then does nothing with it.
    	if (intent != null && "com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
		// A loader that is saving is left alone, so destroying the service does not mark a write
		// in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            	// The default is 86,400,000 ms, one day. A value of zero or less turns off the age
            	// check in loadPlaylist.
            	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// The cancel check comes first, so a playlist that loaded before a cancel
	            	// arrived is dropped and reported as CANCELLED_LOADING.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
	                	if (playlist != null) {

	                		Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                		loadedPlaylist = playlist;

	                		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
	                		sendBroadcast(broadcastIntent);
	                	}
	            	}
	            	else {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                	// This holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	                	broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
	              		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);

	                	sendBroadcast(broadcastIntent);
	            	}
            	}
            	else {
            		// A null or empty filename never reaches loadPlaylist.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expand songs for currently loaded (top-level) playlist and broadcast result

            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist topLevelPlaylist = loadedPlaylist;
            	String playlistId = null;

            	if (topLevelPlaylist != null) {
            		
            		playlistId = topLevelPlaylist.id;

            		// All four ids must name string arrays. The default of 0 is not a valid
            		// resource, so getStringArray would throw.
            		int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
            		int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                	String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                	// Saving after the expand needs the SAVE_AFTER_EXPANDING extra and a filename
                	// that is not empty. A null filename still reads the extra, and savePlaylist
                	// then reports ERROR_SAVING.
                	boolean supportsTrackInfo = "".equals(filename)? false: 
                    	intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            		Playlist playlist = null;

                	if (cancelled) {
                   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, topLevelPlaylist.id);
                	}
                	else if (topLevelPlaylist != null) {
                		Resources res = this.getResources();
                		if (res != null) {
                			// The expander is stored in the field so that a CANCEL or onDestroy
                			// can reach it while expand runs. It copies the top-level metadata,
                			// and build() yields the new playlist.
                			expander = new Playlist.PlaylistExpander(topLevelPlaylist.id, topLevelPlaylist.title);
                			if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);

                				expander.author = topLevelPlaylist.author;
                				expander.description = topLevelPlaylist.description;
                				expander.category = topLevelPlaylist.category;
                				expander.imageUrl = topLevelPlaylist.imageUrl;

                				playlist = 
                						expander.expand(files, titles, descriptions, trackTypes)
                								.build();
                			}
                		}
                	}
            		// The status test stops a second error broadcast when the earlier cancelled
            		// branch already sent one.
            		if (cancelled || (expander != null && expander.isCancelled())) {
            			if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                			broadcastError(null, playlistId);
            			}
            		}
            		else if (playlist != null) {
                   		setStatus(PlaylistStatus.EXPANDED);

                       	if (playlist != null) {

                       		Intent broadcastIntent = new Intent();
                       		broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                       		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                       		// The expanded playlist replaces the loaded one, so a later SAVE
                       		// writes the expanded tracks.
                       		loadedPlaylist = playlist;

                       		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                       		sendBroadcast(broadcastIntent);
                       	}

                       	if (playlist != null && supportsTrackInfo) {
                       		savePlaylist(playlist, filename);
                       	}
            		}
            		else {
                   		setStatus(PlaylistStatus.ERROR_EXPANDING);
                   		broadcastError(null, playlistId);
            		}
            	}
            	else {
               		// No playlist was loaded, so the error carries neither filename nor id.
               		setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
            	}
            }
            else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.SAVE".equals(action)) {
                	setStatus(PlaylistStatus.SAVING);
                	
                	String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                	// A null loadedPlaylist makes savePlaylist report ERROR_SAVING.
                	Playlist playlist = loadedPlaylist;

                	savePlaylist(playlist, filename);
            }
    		else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.CANCEL".equals(action)) {
    		}
        }
    }

	/**
	 * Returns a playlist only when the status ends as FRESH. Age is the start time minus the
	 * loader's timestamp: a start of 1,000,000 and a timestamp of 900,000 give 100,000 ms, within
	 * one day, so FRESH. A timestamp later than the start gives a negative age, which counts as
	 * STALE. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = startTimeMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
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
			// Replacing the loader field lets onDestroy see a saving loader, and the SAVING status
			// keeps it from being marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// SAVED is set before the broadcast, so receivers that query getStatus see the
					// result.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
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
	 * commit writes synchronously, so the persisted status is current before the broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        
    	SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
	}

    /**
     * The status is always attached. The filename or playlist id is added only when not null, so
     * receivers must check which extras are present.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());

    	if (filename != null) {
    		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(broadcastIntent);
    }
}
