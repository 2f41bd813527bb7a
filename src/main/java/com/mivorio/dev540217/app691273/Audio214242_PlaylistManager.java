/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome through broadcasts. A load reads a file
 * with Playlist.PlaylistLoader and rejects it if it is too old. An expand builds a fuller playlist
 * from four string-array resources with Playlist.PlaylistExpander and can then chain into a save.
 * A save writes a playlist back through a loader. Successful results go into the static current
 * playlist. Each step records a PlaylistStatus both in a field and in private preferences, which
 * lets the static helpers answer for other components.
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

public class Audio214242_PlaylistManager extends IntentService {

	/**
	 * Name of the private SharedPreferences file. It holds a single "STATUS" entry, which
	 * setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager";
	
	// Set when a cancel request arrives
	private volatile boolean cancelled;
	/**
	 * The loader and expander in use. Both are written on the worker thread and read on the main
	 * thread in onStartCommand and onDestroy, so they are volatile and a cancel request sees the
	 * current object.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
	 * broadcast read it, so a status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Variable for keeping the playlist for the app	
	private static Playlist currentPlaylist;
	
	/**
	 * Get the current playlist or null if there isn't one
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist
	 * @param aPlaylist current playlist
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Read the status 
	 * @param context application context
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet. Any stored text comes from
		// setStatus as an enum name, so valueOf maps it back to a constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusText);
		}
		return result;
	}
	
	/**
	 * Check whether a playlist is currently being expanded
	 * @param context application context
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if the playlist is being loaded or expanded
	 * @param context application context
	 * @return true if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if the playlist is being saved or expanded
	 * @param context application context
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Default constructor 
	 */
  public Audio214242_PlaylistManager() {
    super("Audio214242_PlaylistManager");
  }
  
  @Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService calls onStartCommand on the main thread before the intent is queued. This is
    // why a cancel can reach a load or expansion that is already running on the worker thread,
    // instead of waiting behind it in the queue.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
      	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
      	expander.cancel();
      }
      // stopSelf comes first, but the super call below still queues the cancel intent. When that
      // intent reaches onHandleIntent, it falls into the empty ACTION_CANCEL branch.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
	
	@Override
	public void onDestroy() {
		// Attempt to abort operation if it is in progress
		// Don't cancel a save
  	if (status != PlaylistStatus.SAVING) {
  		if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
  			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  	}
  	// The expander is cancelled whatever the status is, unlike the loader above.
  	if (expander != null && (expander.isRunning() || expander.isPending())) {
  		expander.cancel();
  	}
		super.onDestroy();
	}

	@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
  			String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
  			// If the extra is absent, STALE_THRESHOLD applies: 1000 * 60 * 60 * 24 = 86,400,000
  			// ms, which is one day. A value of zero or less turns off the age check in
  			// loadPlaylist.
  			long staleMillisecs = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", STALE_THRESHOLD);
        if (filename != null && !"".equals(filename)) {
        	Playlist loadedPlaylist = loadPlaylist(filename, staleMillisecs);
        	// Any of the three cancel signals wins over a loaded result, so a cancelled load never
        	// becomes the current playlist.
        	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
      			broadcastError(filename, null);

        	} else {
        		if (loadedPlaylist != null) {
        			if (loadedPlaylist != null) {
          			// Then broadcast an intent to indicate success
        				Intent broadcast = new Intent();
        				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// The current playlist is replaced before the broadcast is sent, so
        				// receivers that call getCurrentPlaylist see the new one.
        				Audio214242_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
    						broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        				sendBroadcast(broadcast);
        			}
        		} else {
        			// loadPlaylist returns null for a stale, missing or unreadable file. Receivers
        			// tell these cases apart by the STATUS extra.
        			Intent broadcast = new Intent();
      				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					// This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
    					// ERROR_LOADING, and if read returned null it is FRESH.
    					broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
    					broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
      				sendBroadcast(broadcast);
        		}
        	}
        } else {
        	// A null or empty filename is treated as a load error without touching any file, and
        	// the error broadcast then carries no filename.
        	setStatus(PlaylistStatus.ERROR_LOADING);
  			  broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
      	Playlist result = null;
      	boolean doSave = false;
      	Playlist unexpandedPlaylist = getCurrentPlaylist();
      	if (unexpandedPlaylist != null) {
      		// The id is kept so that the error broadcasts below can name the playlist that was
      		// being expanded.
      		final String expandingPlaylistId = unexpandedPlaylist.id;

  				// Start a new playlist expander
  				int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
  				int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
  				int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
  				int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
  				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
  				// Saving is requested only when the SAVE_AFTER_EXPANDING extra is true. A null
  				// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
  				doSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      		// A cancel that arrived before the expansion started stops here, before any resources
      		// are read.
      		if (cancelled) {
      			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, unexpandedPlaylist.id);
        		return;
      		} else if (unexpandedPlaylist != null) {
      			Resources res = this.getResources();
      			if (res != null) {
    					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
  		    		if (expander != null) {
  	      			// All four resource ids must name string arrays, because each one defaults to
  	      			// 0 when its extra is missing.
  	      			String[] files = res.getStringArray(filesResId);
  	      			String[] titles = res.getStringArray(titlesResId);
  	      			String[] descriptions = res.getStringArray(descriptionsResId);
  	      			String[] trackTypes = res.getStringArray(trackTypesResId);
  	      			expander.description = unexpandedPlaylist.description;
  	      			expander.imageUrl = unexpandedPlaylist.imageUrl;
  	      			expander.author = unexpandedPlaylist.author;
  	      			expander.category = unexpandedPlaylist.category;
  			    		// The expander starts with the metadata copied from the unexpanded
  			    		// playlist. It fills in tracks from the parallel arrays, and build()
  			    		// produces the resulting playlist.
  			    		result = expander.expand(files, titles, descriptions, trackTypes).build(); 
  		    		}
  	      	}
      		}
      		// A cancellation during expand is checked before the result, so any partial result is
      		// discarded.
      		if (expander != null && expander.isCancelled()) {
      				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, expandingPlaylistId);
      		} else if (result != null) {
  					setStatus(PlaylistStatus.EXPANDED);
  					
    				if (result != null) {
      				// Then broadcast an intent to indicate success
      				Intent broadcast = new Intent();
      				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
      				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      				Audio214242_PlaylistManager.setCurrentPlaylist(result);
      				broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", result.id);
      				sendBroadcast(broadcast);
    				}
    				// The save runs after the EXPANDED broadcast, on the playlist just made
    				// current, and it sends its own SAVED or error broadcast.
    				if (doSave) {
    					this.savePlaylist(result, filename);
    				}
  				} else {
  					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, expandingPlaylistId);
  				}
      	} else {
      		// With no current playlist there is nothing to expand, so the error broadcast carries
      		// neither a filename nor an id.
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
      	}
      	
      } else if (ACTION_SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
      	String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
      	// Saves the static current playlist. If it is null, savePlaylist reports ERROR_SAVING.
      	this.savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      	// Cancellation is handled in onStartCommand
      }
    }
  }
  
  private Playlist loadPlaylist(String aFilename, long staleMillisecs) {
  	Playlist result = null;
  	// The loader is stored in the field rather than a local variable, so onStartCommand and
  	// onDestroy can mark it cancelled while load runs.
  	playlistFile = new Playlist.PlaylistLoader();
  	if (playlistFile != null) {
    	try {
    		// The time is taken before load, so the age is measured from when the request began.
    		long now = System.currentTimeMillis();
    		playlistFile.load(this, aFilename);
    		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
    			long ageMillisecs = now - playlistFile.timestamp;
    			// Example: with the default of 86,400,000 ms, a file stamped 90,000,000 ms ago
    			// becomes STALE and returns null. A timestamp in the future gives a negative age,
    			// which also counts as stale.
    			if (staleMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > staleMillisecs)) {
    				// Playlist file just too old
    				setStatus(PlaylistStatus.STALE);
    			} else {
			    	result = playlistFile.getPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
    			}
    		} else if (playlistFile.hasFailed()) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		  } catch (FileNotFoundException e) {
		  	setStatus(PlaylistStatus.NOT_FOUND);
  		} catch (IOException e) {
				e.printStackTrace();
		  	setStatus(PlaylistStatus.ERROR_LOADING);
 			}
  	}
  	return result;
  }
  
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		boolean error = false;
		// A null playlist, a null filename or an empty filename all skip writing and end in
		// ERROR_SAVING below.
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader also goes into the shared field, and onDestroy leaves it alone while
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, aFilename);
	  			setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", aFilename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		// Both the input failure and an IOException lead here. The error broadcast includes the
		// filename only when it is not null.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * The field is updated first, then the preference. commit writes synchronously, so readStatus
	 * in other components sees the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are not null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", aFilename);
		}
		if (aPlaylistId != null) {
			broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Time threshold in milliseconds before we consider playlist
	 * to be out of date.
	 */
	private static final long STALE_THRESHOLD = 1000 * 60 * 60 * 24;
	
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.CANCEL";
	
}
