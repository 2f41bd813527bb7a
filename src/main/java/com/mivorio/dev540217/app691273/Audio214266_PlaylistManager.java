package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for the LOAD, EXPAND and SAVE actions. Intents are handled one at a time on a
 * worker thread. Every status change is mirrored into shared preferences, so the static query
 * methods can read it without a running instance.
 */
public class Audio214266_PlaylistManager extends IntentService {

	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// Private members
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio214266_PlaylistManager() {
		super("Audio214266_PlaylistManager");
	}

	/**
	 * Is the playlist being expanded?
	 * 
	 * @param context Context
	 * @return true if playlist is being expanded 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist being loaded or expanded?
	 * 
	 * @param context Context
	 * @return true if playlist is being loaded or expanded 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist being saved or expanded?
	 * 
	 * @param context Context
	 * @return true if playlist is being saved or expanded 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the current playlist
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives any one service instance. It is null until a load or expansion
		// sets it.
		return currentPlaylist;
	}
	
	/**
	 * Returns the status of the current playlist
	 * 
	 * @param context Context
	 * @return Playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws on a name that is not a PlaylistStatus constant. setStatus in this
			// class only ever writes status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist The playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Broadcasts an error
	 * 
	 * @param filename Playlist filename or null if not applicable
	 * @param playlistId ID of the playlist being expanded or null if not applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send error broadcast
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure occurred.
		errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Loads the specified playlist
	 * 
	 * @param filename Playlist filename
	 * @param maxStalenessMs Playlist age in milliseconds after which a reload is required
	 * @return Playlist or null if loading failed
	 */
	private Playlist loadPlaylist(String filename, long maxStalenessMs) {
		Playlist playlist = null;
		
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started, not
				// after a slow load finishes.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status unchanged (LOADING when called from
				// onHandleIntent), a failed one sets ERROR_LOADING; both return null.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Return null, caller should handle cancelled and failed appropriately
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long maxAge = currentTime - loader.timestamp;
					// A maxStalenessMs of zero or less accepts any age. A negative age (timestamp
					// later than now) counts as stale. With the default of 86,400,000 ms, a copy
					// stamped 90,000,000 ms ago is STALE and null is returned.
					if (maxStalenessMs <= 0 || (maxAge >= 0 && maxAge <= maxStalenessMs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Return null, caller should handle file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				// Return null, caller should handle error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as an error, and no write is
		// attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Error saving playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Broadcast the error
			broadcastError(filename, null);
		} else {
			// While the status is SAVING, onDestroy does not cancel the loader, so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						// SAVED is set only after save returns without an IOException.
						setStatus(PlaylistStatus.SAVED);
						
						// Send playlist saved broadcast
						Intent savedIntent = new Intent();
						savedIntent.setAction("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.broadcast.PLAYLIST_SAVED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(savedIntent);
					} catch (IOException e) {
						e.printStackTrace();
					
						// Error saving playlist
						setStatus(PlaylistStatus.ERROR_SAVING);
						
						// Broadcast the error
						broadcastError(filename, null);
					}
				}
		}
	}
	
	/**
	 * Sets the playlist status and saves it to app preferences also
	 * 
	 * @param status The playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * A save is left to finish. A pending or running load is marked cancelled, and an active
     * expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// If load or expansion in progress, tell it to cancel
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.action.LOAD".equals(action)) {
            	// Written first so isLoadingOrExpanding is true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            	// The default is 24*60*60*1000 = 86,400,000 ms, which still fits in an int before
            	// widening to long.
            	final long maxStalenessMs = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            	
            	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxStalenessMs);
	        		// Checked after loading because a CANCEL handled in onStartCommand can arrive
	        		// while loadPlaylist is running.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    				// Loading of playlist cancelled
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	
		    			// Send error broadcast
	    				broadcastError(filename, null);
	        		} else {
	        			if (playlist != null) {
	        				if (playlist != null) {
	            				// Send current playlist changed broadcast
	            				Intent changedIntent = new Intent();
	            				changedIntent.setAction("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            				changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				// Set before the broadcast so receivers calling getCurrentPlaylist
	            				// see the new playlist.
	            				setCurrentPlaylist(playlist);
	    	    				changedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
	            				sendBroadcast(changedIntent);
	            			}
	        			} else {
	        				// Loading of playlist failed
	    	    			
	    	    			// Send not loaded broadcast
	    	    			Intent notLoadedIntent = new Intent();
	    	    			notLoadedIntent.setAction("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    			// The status tells receivers why loading failed: STALE, NOT_FOUND or
	    	    			// ERROR_LOADING.
	    	    			notLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
	    	    			notLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
	    	    			sendBroadcast(notLoadedIntent);
	    	    		}
	        		}
            	} else {
            		// No playlist filename given
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
            		// Broadcast the error
            		broadcastError(filename, null);
            	}
            } else if ("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
     
            	Playlist playlist = null;
        		// Expansion only works on an existing current playlist. Without one, the result is
        		// ERROR_EXPANDING with no id.
        		Playlist currPlaylist = getCurrentPlaylist();
        		
        		if (currPlaylist != null) {
        			// Captured now so that error broadcasts still name the playlist being
        			// expanded.
        			String playlistId = currPlaylist.id;
        			
                	// A missing extra defaults to 0, which is no valid resource id, so
                	// getStringArray will throw for it.
                	int fileResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titleResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypeResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                	// Saving needs a non-empty filename. A null filename passes this check, and
                	// savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpansion = !("".equals(filename)) ? intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                	
            		// Expand the playlist
                	if (cancelled) {
            			// Expansion of playlist cancelled
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

    	    			// Send error broadcast
    					broadcastError(null, currPlaylist.id);
                	} else if (currPlaylist != null) {
    	            	Resources r = getResources();
    	            	if (r != null) {
    	            		// Create the expander
    	                	expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
    	                	if (expander != null) {
    	                    	// Get the data to expand with
    	                    	String[] files = r.getStringArray(fileResId);
    	                    	String[] titles = r.getStringArray(titleResId);
    	                    	String[] descs = r.getStringArray(descResId);
    	                    	String[] trackTypes = r.getStringArray(trackTypeResId);

    	                    	// Expand playlist
    	                    	expander.description = currPlaylist.description;
    	                    	expander.category = currPlaylist.category;
    	                    	expander.author = currPlaylist.author;
    	                    	expander.imageUrl = currPlaylist.imageUrl;
    	                    	playlist = expander.expand(files, titles, descs, trackTypes).build();
    	                	}
    	            	}
                	}
                	
                	// A CANCEL that arrives during expand() shows up only on the expander, not in
                	// the cancelled check made before it.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                		// Cancellation before expanding has already been reported
                	} else if (expander != null && expander.isCancelled()) {
            			// Expansion of playlist cancelled
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

    	    			// Send error broadcast
    					broadcastError(null, playlistId);
                	} else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        			
            			if (playlist != null) {
            				// Send current playlist changed broadcast
            				Intent changedIntent = new Intent();
            				changedIntent.setAction("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            				changedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Set before the broadcast so receivers see the expanded playlist as
            				// current.
            				setCurrentPlaylist(playlist);
    	    				changedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            				sendBroadcast(changedIntent);
            			}
            			
            			// The status then moves on from EXPANDED to SAVING, and then to SAVED or
            			// ERROR_SAVING.
            			if (saveAfterExpansion) {
            				savePlaylist(playlist, filename);
            			}
                	} else {
                		// Error expanding playlist
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
                		
                		// Broadcast the error
                		broadcastError(null, playlistId);
                	}
        		} else {
            		// Error expanding playlist
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		// Broadcast the error
            		broadcastError(null, null);
        		}
            } else if ("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again on the valid path. A null current playlist gives
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work in progress at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214266.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The intent still goes to super, so CANCEL is also queued and later reaches
        // onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
