package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: onHandleIntent runs on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread. This is why CANCEL is acted on in
 * onStartCommand and why the fields below are volatile.
 */
public class Audio214262_PlaylistManager extends IntentService {
	
	public Audio214262_PlaylistManager() {
		
		super ("Audio214262_PlaylistManager");
	}
	
	/**
	 * Static, so it is shared across service instances and with callers through the static
	 * accessors; only a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL; nothing clears it again within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Cached copy of the last setStatus value, used for broadcasts and in onDestroy; other
	 * components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Get current playlist
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/*
	 * Set current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		// Set it
		currentPlaylist = playlist;
	}
	
	/*
	 * Get status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		// Vars
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
				
		// Get value (if possible) and return to caller
		prefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager", Context.MODE_PRIVATE);							
		// With no stored status, this returns UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {							
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setStatus only ever stores name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/*
	 * Return whether playlist is expanding (simple, shareable one-liner utility method)
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Return whether playlist is loading or expanding (simple, shareable one-liner utility method)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		// Vars
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Return whether playlist is saving or expanding (simple, shareable one-liner utility method)
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		// Vars
		PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		if (intent != null) {
			
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent so it takes effect while a queued load or
			// expansion is still running.
			if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Set flag, and cancel any loader/expander
				cancelled = true;
				if (loader != null) {
					
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					
					expander.cancel();				
				}
				// Stops the service without waiting for queued intents; the intent being handled
				// runs on and then sees the cancel flags.
				stopSelf();
			} 
		}
		// Still passed on, so CANCEL is also queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel loader unless saving, and cancel expander
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning()) ) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();				
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
						
			// Check action requested
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.LOAD".equals(action)) {
		
				// Set status and function vars
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a value of 0 or less turns off the age check in
				// loadPlaylist.
				final long playlistMaxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
					
				// Check resources requested
				if (filename == null || "".equals(filename)) {
					
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
						
					// Load and check
					Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);
					// Cancellation is checked after loading and wins over the result, so a
					// playlist loaded just before a cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						
						// Check status
						if (playlist == null) {
							
							// Couldn't load, so return error
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status as left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
							// A failure reported without throwing is set to ERROR_LOADING here.
							if (status == PlaylistStatus.LOADING) {
								
								setStatus(PlaylistStatus.ERROR_LOADING);
							}
							errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorIntent);
						} else if (playlist != null) {
								
							// Store it, and broadcast that it's been loaded
							currentPlaylist = playlist;
							Intent doneIntent = new Intent();
							doneIntent.setAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							doneIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(doneIntent);
						} 
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Set status and check for current playlist
				setStatus(PlaylistStatus.EXPANDING);				
				boolean saveAfterExpanding = false;
				// Snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// mid-expansion; the id is kept for the error broadcasts.
				final Playlist sourcePlaylist = currentPlaylist;
				final String id = (sourcePlaylist == null ? null : sourcePlaylist.id);
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					
					// Read resources ids for expansion and check current playlist
					Resources res = null;
					// getStringArray throws Resources.NotFoundException for an id with no array,
					// so all four ids must be supplied.
					final int filesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing (null) one passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null && (res = getResources()) != null) {
					
						// Now load and expand
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
														
							// Expand
							final String[] rawFiles = res.getStringArray(filesId);
							final String[] rawTitles = res.getStringArray(titlesId);
							final String[] rawDescriptions = res.getStringArray(descriptionsId);
							final String[] rawTrackTypes = res.getStringArray(trackTypesId);
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.category = sourcePlaylist.category;
							expander.description = sourcePlaylist.description;
							playlist = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
						}
					}
					
					// Check status and save playlist if specified
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						
						// Cancelled before expanding; already reported above
					} else if (expander != null && expander.isCancelled()) {
						
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						
						// Store expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
																					
							// Broadcast that it's been expanded
							currentPlaylist = playlist;
							Intent numberedIntent = new Intent();
							numberedIntent.setAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							numberedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							numberedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(numberedIntent);

						}
											
						// Save if specified
						if (saveAfterExpanding) {
							
							savePlaylist(playlist, filename);
						}
					} else {
						
						// Error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist, so there is no id to report.
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.SAVE".equals(action)) {
				
				// Set status var
				setStatus(PlaylistStatus.SAVING);
												
				// Save it
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancel is handled in onStartCommand()
			}
		}
	}
    
	/*
	 * The loadPlaylist() method uses the supplied file to recreate a playlist. If
	 * playlistMaxAgeMilliseconds is > 0 then the age of the loaded playlist is checked -
	 * if the playlist is older (or its time lies in the future) it is stale and null
	 * is returned
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliseconds) {
		
		// Vars
		Playlist playlist = null;
    	// Kept in a field so it can be cancelled from the main thread.
    	loader = new Playlist.PlaylistLoader();
    	
    	// Check loader status
    	if (loader != null) {
    		
    		// Open file and try to load and deserialize playlist
            try {
            	
            	// Get current time, then load file
    			long now = System.currentTimeMillis();
    			// FileNotFoundException is a subclass of IOException, so its catch must stay
    			// first. "now" is taken before loading, so load time does not add to the age.
    			loader.load(this, filename);
    		
    			// Only use the result if loading was neither cancelled nor failed
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				
	    			// Dispose of playlist if >playlistMaxAgeMilliseconds old (milliseconds are used)
	    			long playlistAge = now - loader.timestamp;
	    			// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
	    			// before now, the playlist is stale. A timestamp in the future gives a
	    			// negative age and is stale too.
	    			if (playlistMaxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= playlistMaxAgeMilliseconds)) {
		    			
	    				// Now recreate the track objects	    								
		    			playlist = loader.getPlaylist(this);
	    			    // FRESH is set only here. A cancelled or failed load leaves the status at
	    			    // LOADING.
	    			    setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				
	    				// Playlist is populated, but stale
	    				setStatus(PlaylistStatus.STALE);
	    			}
    			}
            } catch (FileNotFoundException fnf) {
            	
            	// File not found
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			
    			// IO Error setting up reader
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	// Return it
    	return playlist;
	}

	/*
	 * The savePlaylist() method saves the supplied playlist to the given file. It is
	 * broadcast to any context that's listening that the playlist was saved, or that
	 * saving failed
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
    		
			// Set status
			setStatus(PlaylistStatus.SAVING);
                		  		    		    		
			// Now serialize the list to file
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				
				return;
			}
        	
			try {
				
				// Get loader to save
    			loader.save(this, filename);
    			
    			// Store success
    			setStatus(PlaylistStatus.SAVED);
    			
    			// Notify any observers
    			Intent saveIntent = new Intent();
    			saveIntent.setAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saveIntent);
				// Returning here skips the error reporting below, which runs only on bad arguments
				// or an IOException.
				return;
    			
			} catch (IOException merp) {
			
				// Save error
				merp.printStackTrace();
			}
		}
		
		// Invalid arguments or save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here.
		broadcastError(filename, null);
	}
	
	/*
	 * Method sets status in Preferences (used for persisting status and sharing with other components
	 * that perform read-only access)
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Vars
		SharedPreferences.Editor prefsEditor;
		
		// Set and persist status
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager", Context.MODE_PRIVATE);							
		if (prefs != null) {							
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is readable through getStatus as
				// soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/*
	 * Method broadcasts an error on loading, expanding or saving
	 */
	private void broadcastError(String filename, String id) {
		
		// Vars
    	Intent saveIntent;
		
    	// Broadcast error message
		saveIntent = new Intent();
		saveIntent.setAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.ERROR");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus before broadcasting.
		saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			
			saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			
			saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(saveIntent);
	}
}
