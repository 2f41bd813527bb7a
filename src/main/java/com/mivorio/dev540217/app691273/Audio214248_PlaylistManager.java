/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService and
 * reports each outcome through broadcasts. The intent action picks the work. A load reads a file
 * through Playlist.PlaylistLoader and keeps it only if it is young enough. An expand builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander, and a save writes a
 * playlist to a file. Loaded and expanded playlists replace the static currentPlaylist, which
 * expand and save then read, so a playlist must be loaded or set before either. Each status change
 * is also written to shared preferences so the static helpers can report progress, and a cancel
 * intent acts in onStartCommand rather than waiting in the queue.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214248_PlaylistManager extends IntentService {

	/**
	 * Action names and extra keys accepted in start intents; Filename.KEY here is the same string
	 * as the filename key put on broadcasts.
	 */
	private static class Intents {
		public static class Load { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.LOAD"; }
		public static class Expand { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.EXPAND"; }
		public static class Save { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.SAVE"; }
		public static class Cancel { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.CANCEL"; }

		public static class Filename { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"; }
		public static class MaxAgeMillisecs {
			public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
			/**
			 * One day in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000, used when a load intent
			 * carries no max-age extra.
			 */
			public static final long DEFAULT = 1000 * 60 * 60 * 24;
		}
		public static class FilesResId { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID"; }
		public static class TitlesResId { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID"; }
		public static class DescriptionsResId { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
		public static class TrackTypesResId { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }
		public static class SaveAfterExpanding { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }
	}
	
	/**
	 * Broadcast actions sent when a request ends, and the extra keys they carry; every broadcast
	 * sent here adds CATEGORY_DEFAULT.
	 */
	private static class Broadcasts {
		public static class PlaylistLoaded { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_LOADED"; }
		public static class PlaylistExpanded { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; }
		public static class PlaylistSaved { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_SAVED"; }
		public static class PlaylistError { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.ERROR"; }
		public static class PlaylistNotLoaded { public static final String ACTION = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; }
		
		public static class Status { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS"; }
		public static class PlaylistId { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID"; }
		public static class Filename { public static final String KEY = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"; }
	}
	
	/**
	 * Shared-preferences file holding the last status under Status.KEY as an enum name, so the
	 * status outlives the service instance and can be read without a reference to it.
	 */
	private static class Prefs {
		private static final String NAME = "com.mivorio.dev540217.app691273.Audio214248.PlaylistManager";
		
		private static class Status { public static final String KEY = "STATUS";	}
	}
	
	/**
	 * Static so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist; a successful load or expand replaces it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread; once cancelled is set, nothing in this class
	 * resets it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio214248_PlaylistManager() {
		super("Audio214248_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns the playlist only when it is fresh, else null with status set to STALE,
	 * ERROR_LOADING or NOT_FOUND, so the caller tells these apart by status; if the loader was
	 * cancelled without failing, no status is set here and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Initialise Loader
		loader = new Playlist.PlaylistLoader();
		
		// Load Selected Playlist
		if (loader != null) {
			try {
				// Read last modified date of existing playlist
				final long now = System.currentTimeMillis();
				// The age is measured from now, taken before the load, against loader.timestamp,
				// which the load fills in.
				loader.load(this, filename);
					
				// Read Playlist from file unless it is older than maxAge
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of zero or less accepts any age, and a negative age (timestamp
					// after now) counts as stale; for example now 10,000, timestamp 4,000 and
					// maxAge 5,000 give age 6,000, so STALE and null.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						// Load playlist
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// Notify of Stale Playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
    /**
     * Reads the last status stored by setStatus and returns UNKNOWN when nothing has been stored
     * yet; valueOf needs the stored text to be an enum name, which setStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Prefs.NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Prefs.Status.KEY)) status = PlaylistStatus.valueOf(prefs.getString(Prefs.Status.KEY, PlaylistStatus.UNKNOWN.name()));
		return(status);
    }
	
    /**
     * Lets other code install a playlist for expand or save to work on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist and broadcasts PlaylistSaved with the filename; a null playlist, a null
     * or empty filename, or an IOException sets ERROR_SAVING and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);

    	// Initialise Loader
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
			
		// Write Selected Playlist
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast Saved Playlist
			final Intent broadcast = new Intent();
			broadcast.setAction(Broadcasts.PlaylistSaved.ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Broadcasts.Filename.KEY, filename);
			sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * Keeps the in-memory status and the stored one in step; commit writes synchronously, so
     * getStatus called right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(Prefs.Status.KEY, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Broadcasts.PlaylistError.ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Broadcasts.Status.KEY, status.name());
		if (filename != null) broadcast.putExtra(Broadcasts.Filename.KEY, filename);
		if (playlistId != null) broadcast.putExtra(Broadcasts.PlaylistId.KEY, playlistId);
		sendBroadcast(broadcast);
    }	
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is marked CANCELLED on destroy except while status is SAVING,
		// so a save in progress is not flagged as cancelled; a running or pending expander is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
	    // IntentService calls this on its worker thread, one intent at a time in arrival order; a
	    // null intent matches no action and does nothing.
	    final String action = workIntent != null ? workIntent.getAction() : null;
	    
	    // Load Playlist
		if (Intents.Load.ACTION.equals(action)) {   			
   			// LOADING is stored before the file is read, so isLoading reports true for other
   			// callers during the read.
   			setStatus(PlaylistStatus.LOADING);
   			
   			final String filename = workIntent.getStringExtra(Intents.Filename.KEY);
   			final long maxAge = workIntent.getLongExtra(Intents.MaxAgeMillisecs.KEY, Intents.MaxAgeMillisecs.DEFAULT);
   			
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
					
				// Check if Cancelled
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
				}
				else {
					// Else Broadcast Result
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast Loaded Playlist
	    					final Intent broadcast = new Intent();
	    					broadcast.setAction(Broadcasts.PlaylistLoaded.ACTION);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Save as Current
							currentPlaylist = playlist;
	    					
	    					// currentPlaylist is replaced before the broadcast goes out, so a
	    					// receiver calling getCurrentPlaylist gets the new playlist.
	    					broadcast.putExtra(Broadcasts.Filename.KEY, filename);
	    					sendBroadcast(broadcast);
						}
					}
					else {
						// A null playlist here means stale, missing or failed; the status set by
						// loadPlaylist, sent as an extra, tells the receiver which one.
						final Intent broadcast = new Intent();
						broadcast.setAction(Broadcasts.PlaylistNotLoaded.ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Broadcasts.Status.KEY, status.name());
						broadcast.putExtra(Broadcasts.Filename.KEY, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else {
				// A null or empty filename fails at once with ERROR_LOADING, without touching the
				// loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
	    
	    // Expand Playlist
	    else if (Intents.Expand.ACTION.equals(action)) {   			
   			setStatus(PlaylistStatus.EXPANDING);
   			
   			// Expand works on the current playlist; without one it fails with ERROR_EXPANDING and
   			// an error broadcast that carries no id.
   			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				
				// Get parameters from Intent
    			final int filesResId = workIntent.getIntExtra(Intents.FilesResId.KEY, 0);
    			// Callers must supply all four string-array resource ids, because an absent extra
    			// defaults to 0, which getStringArray cannot resolve.
    			final int titlesResId = workIntent.getIntExtra(Intents.TitlesResId.KEY, 0);
    			final int descriptionsResId = workIntent.getIntExtra(Intents.DescriptionsResId.KEY, 0);
    			final int trackTypesResId = workIntent.getIntExtra(Intents.TrackTypesResId.KEY, 0);

    			final String filename = workIntent.getStringExtra(Intents.Filename.KEY);
    			// An empty filename turns saving off; a missing filename (null) with the flag set
    			// still reaches savePlaylist, which then records ERROR_SAVING.
    			final boolean saveAfterExpanding = (!"".equals(filename) && workIntent.getBooleanExtra(Intents.SaveAfterExpanding.KEY, false));

   				Playlist newPlaylist = null;
   				
   				// Check for Cancellation
    			if (cancelled) {
    	    		// A cancel that arrived before this intent was handled skips the expansion
    	    		// entirely.
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlist.id);
    			}
    			
    			// Expand Selected Playlist
    			else {
    				if (playlist != null) {
    					final Resources resources = getResources();
    					if (resources != null) {
    						// Initialise Expander
    						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

    						if (expander != null) {
    							// Load String Resources
        						final String[] files = resources.getStringArray(filesResId);
        						final String[] titles = resources.getStringArray(titlesResId);
        						final String[] descriptions = resources.getStringArray(descriptionsResId);
        						final String[] trackTypes = resources.getStringArray(trackTypesResId);
   						
        						// Copy Parameters
        						expander.description = playlist.description;
        						// Metadata that the expander constructor does not take is copied
        						// from the source playlist so the expanded playlist keeps it.
        						expander.imageUrl = playlist.imageUrl;
        						expander.author = playlist.author;
        						expander.category = playlist.category;
        						
        						// Expand Playlist
        						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
    				}
    			}
				
				// Check if Cancelled
				if (expander != null && expander.isCancelled()) {
		    		// The expander was cancelled during expand, so any result is dropped and
		    		// CANCELLED_EXPANDING is reported with the source playlist id.
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
				}
				else {
					// Else Broadcast Result
					if (newPlaylist != null) {
		    			// On success the status moves to EXPANDED, then, if saving was requested,
		    			// on through SAVING to SAVED or ERROR_SAVING.
		    			setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// Broadcast: Expanded Playlist
	    					final Intent broadcast = new Intent();
	    					broadcast.setAction(Broadcasts.PlaylistExpanded.ACTION);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Save as Current
							currentPlaylist = newPlaylist;
	    					
							// The broadcast carries the new playlist's id, taken from the built
							// playlist.
							broadcast.putExtra(Broadcasts.PlaylistId.KEY, newPlaylist.id);
	    					sendBroadcast(broadcast);
						}
						
						// Save Expanded playlist if desired
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					}
					else if (!cancelled) {
			    		// Skipped when cancelled is set, since the cancelled branch above has
			    		// already sent its error broadcast.
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
					}
	    		}
			}
			else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
			}
		}
	    
	    // Save Playlist
	    else if (Intents.Save.ACTION.equals(action)) {   			
   			setStatus(PlaylistStatus.SAVING);
   			
   			// Get parameters from Intent
    		final String filename = workIntent.getStringExtra(Intents.Filename.KEY);

    		// Saves whatever playlist is current; with none loaded, savePlaylist reports
    		// ERROR_SAVING.
    		savePlaylist(currentPlaylist, filename);
		}
		
	    else if (Intents.Cancel.ACTION.equals(action)) {
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once instead of queuing
	 * behind running work. It flags the loader and expander and stops the service, whose onDestroy
	 * cancels them again. The cancel intent is still passed to super, which queues it, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel the action associated with the intent
	    if (intent != null && Intents.Cancel.ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();			
	    }
		return super.onStartCommand(intent, flags, startId);
	}
}
