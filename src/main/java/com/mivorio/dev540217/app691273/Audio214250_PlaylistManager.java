/*
 * Runs playlist work as an IntentService, handling LOAD, EXPAND and SAVE requests one at a time on
 * a worker thread and announcing each result as a broadcast in the default category. Every status
 * change goes both into the status field and into a private preferences file named by
 * PLAYLIST_BROADCAST_TAG, so the static readStatus helpers can query progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in a static field shared across the
 * process, so EXPAND and SAVE act on whatever the last successful LOAD, EXPAND or
 * setCurrentPlaylist call left there. CANCEL is acted on in onStartCommand on the main thread,
 * which sets a flag and cancels the loader and expander that the worker thread checks after each
 * step.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214250_PlaylistManager extends IntentService {
	
	// * * *  Constants and such  * * *

    // Intent broadcasting
    private static final String PLAYLIST_BROADCAST_PACKAGE =
    		"com.mivorio.dev540217.app691273.Audio214250.";
    // Also the name of the preferences file holding the status
    private static final String PLAYLIST_BROADCAST_TAG =
    		PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager";
    
    
	/**
	 * Shared by every instance in the process and not cleared in onDestroy; replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds the loader for a load and is replaced by a new one for each save; volatile because
	 * onStartCommand and onDestroy read and cancel it on the main thread while the worker thread
	 * uses it.
	 */
	private volatile Playlist.PlaylistLoader			playlistFile;
	private volatile Playlist.PlaylistExpander			playlistExpander;
	/**
	 * Starts at UNKNOWN for each new instance, while the persisted copy keeps the last value
	 * written by any earlier instance.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and cleared nowhere in this class, so every later LOAD or
	 * EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	////////////////////////////////////////////////////////////////////////////
	// * * *  Constructor(s), Android lifecycle events  * * *
	////////////////////////////////////////////////////////////////////////////
	
	public Audio214250_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio214250_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
	
	////////////////////////////////////////////////////////////////////////////
    
	
    @Override
    public void onDestroy() {
    	// A running load is cancelled by setting its state directly, but not while status is
    	// SAVING, so a save in progress is left to finish; the expander is cancelled whenever it
    	// is pending or running.
    	if (status != PlaylistStatus.SAVING && this.playlistFile != null &&
    			(this.playlistFile.isPending() || this.playlistFile.isRunning())) {
        	this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.playlistExpander != null &&
    			(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
    		this.playlistExpander.cancel();
    	}

    	super.onDestroy();
    }
	
	
	/**
	 * Reads the value setStatus commits and returns UNKNOWN when the key is absent; a stored name
	 * that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(PLAYLIST_BROADCAST_TAG, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
	    	st = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	

	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = false;
    	PlaylistStatus st = readStatus(cw);
    	if (st == PlaylistStatus.EXPANDING) {
    		expanding = true;
    	}
    	return expanding;
	}

	
	/**
	 * Like the other two helpers, this reflects the last committed status, which stays in the
	 * preferences file after the service is gone until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loadingOrExpanding = false;
    	PlaylistStatus st = readStatus(cw);
    	if (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING) {
    		loadingOrExpanding = true;
    	}
    	return loadingOrExpanding;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean savingOrExpanding = false;
    	PlaylistStatus st = readStatus(cw);
    	if (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING) {
    		savingOrExpanding = true;
    	}
    	return savingOrExpanding;
	}
	



    /**
     * IntentService delivers queued intents here one by one on its worker thread, so a new request
     * starts only after the previous one has returned.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ((PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.action.LOAD").equals(action)) {
            	// Written before reading the filename so that readers see LOADING even when the
            	// request fails at once.
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            	// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
            	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	Playlist playlist = null;
        		// A null or empty filename skips loading and goes straight to ERROR_LOADING.
        		if (filename != null && !"".equals(filename)) {
        			playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation wins over a result: even a non-null playlist is dropped if a
            		// cancel came during the load, and an expander cancelled by an earlier request
            		// in this instance also counts.
            		if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
            				(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            			
            		} else if (playlist != null) {
            			if (playlist != null) {
                            // Broadcast a successful load
                            final Intent loaded = new Intent();
                            loaded.setAction(PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
            			}
            		} else {
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled.
                        final Intent errorLoading = new Intent();
                        errorLoading.setAction(PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorLoading.addCategory(Intent.CATEGORY_DEFAULT);
                        errorLoading.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", this.status.name());
                        errorLoading.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(errorLoading);
            		}
        		} else {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		
            } else if ((PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.action.EXPAND").equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist current = Audio214250_PlaylistManager.currentPlaylist;
            	// Needs a playlist from an earlier load, expansion or setCurrentPlaylist; without
            	// one the result is ERROR_EXPANDING with neither filename nor id in the broadcast.
            	if (current != null) {
                	String playlistId = current.id;
                	
            		// If there's no resource ID, we won't find it.
                	final int filesResId  = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descResId   = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int typesResId  = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		
            		String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            		// A missing filename extra is null, passes this test and so can request a
            		// save, which savePlaylist then rejects as ERROR_SAVING.
            		boolean save = !"".equals(filename) &&
    						intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		Playlist playlist;
            		if (this.cancelled) {
            			playlist = null;
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		// Status is now CANCELLED_EXPANDING, so the cancellation check after the
                		// build sees it and does not broadcast a second error.
                		broadcastError(null, current.id);
            		} else if (current != null) {
                    	// Work with current playlist
                		// Attempt to build the list of tracks
            			Resources res = this.getResources();
            			if (res != null) {
            				// The id and title go to the constructor and the remaining metadata
            				// below, so the expanded playlist is built from the current playlist's
            				// fields plus the four resource arrays.
            				this.playlistExpander = new Playlist.PlaylistExpander(
            						current.id, current.title);
            				if (this.playlistExpander != null) {
                    			final String[] files = res.getStringArray(filesResId);
                    			final String[] titles = res.getStringArray(titlesResId);
                    			final String[] descs = res.getStringArray(descResId);
                    			final String[] types = res.getStringArray(typesResId);
                    			
            					playlistExpander.description = current.description;
            					playlistExpander.imageUrl = current.imageUrl;
            					playlistExpander.category = current.category;
            					playlistExpander.author = current.author;
            					playlist = playlistExpander.expand(files, titles, descs, types)
            							.build();
            				} else {
            					playlist = null;
            				}
            			} else {
            				playlist = null;
            			}
            		} else {
            			playlist = null;
            		}
            		
            		// Checked after the build, so an expansion cancelled partway is discarded and
            		// currentPlaylist keeps the unexpanded playlist.
            		if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            			// Cancelled before finishing
            			if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
            				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            				broadcastError(null, playlistId);
            			}

            		} else if (playlist != null) {
        				this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast a successful expansion
                            final Intent loaded = new Intent();
                            loaded.setAction(PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told, and any save below writes this expanded version.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(loaded);
                        } 
                		// Saving comes after the EXPANDED broadcast, so status moves EXPANDED,
                		// SAVING, then SAVED or ERROR_SAVING.
                		if ( save ) {
                			savePlaylist(playlist, filename);
                		}
            		} else {
                		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            	} else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}

            } else if ((PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.action.SAVE").equals(action)) {
            	// Saves whatever currentPlaylist holds; a null playlist or a null or empty
            	// filename ends in ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Audio214250_PlaylistManager.currentPlaylist,
            			intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
            } else if ((PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.action.CANCEL").equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
    	}
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a running load or expansion at once instead of waiting behind it; the queued
            // CANCEL then does nothing in onHandleIntent.
            if ((PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.action.CANCEL").equals(action)) {
            	this.cancelled = true;
            	
            	if (this.playlistFile != null) {
            		this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.playlistExpander != null) {
            		this.playlistExpander.cancel();
            	}
            	
            	stopSelf();
            	
            } 
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	this.playlistFile = new Playlist.PlaylistLoader();
    	if (this.playlistFile != null) {
    		try {
    			// Taken before the load so the age is measured from when loading began.
    			final long now = System.currentTimeMillis();
    			this.playlistFile.load(this, filename);
    			boolean ok = (!this.playlistFile.isCancelled() &&
    					!this.playlistFile.hasFailed());
    			if (ok) {
    				// A cancelled load leaves the status at LOADING and returns null.
    				long age = now - this.playlistFile.timestamp;
    				// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
    				// now, age exceeds the limit, status becomes STALE and null is returned; a
    				// stamp in the future is stale too, and maxAgeMillis of 0 or less turns the
    				// check off.
    				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
		    			this.setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = this.playlistFile.getPlaylist(this);
		    			this.setStatus(PlaylistStatus.FRESH);
    				}
    			} else if (this.playlistFile.hasFailed()) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	
        	// Replacing playlistFile lets a CANCEL target the save, while onDestroy leaves it
        	// alone because status is SAVING.
        	this.playlistFile = new Playlist.PlaylistLoader(playlist);
        	if (this.playlistFile == null) {
        		return;
        	}
        	try {
				this.playlistFile.save(this, filename);
	        	this.setStatus(PlaylistStatus.SAVED);

	        	// Broadcast a successful save
                Intent saved = new Intent();
                saved.setAction(PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
	        	sendBroadcast(saved);
	    		// Returning here is the only way to skip the ERROR_SAVING broadcast below; both
	    		// failed validation and an IOException fall through to it.
	    		return;    // ### Exit point 1 ###
    	       
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// A validation failed or the playlist could not be saved
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    	
    }
    
    
    /**
     * The field is updated first, then commit writes the preferences synchronously, so once this
     * returns readStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	// Store status
	    SharedPreferences pref = this.getSharedPreferences(PLAYLIST_BROADCAST_TAG, MODE_PRIVATE);
	    if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
    		}
	    }
    }
    
    
    /**
     * The current status name is always attached, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(PLAYLIST_BROADCAST_PACKAGE + "PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    
    static Playlist getCurrentPlaylist() {
    	return Audio214250_PlaylistManager.currentPlaylist;
    }
    
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio214250_PlaylistManager.currentPlaylist = playlist;
    }

}
