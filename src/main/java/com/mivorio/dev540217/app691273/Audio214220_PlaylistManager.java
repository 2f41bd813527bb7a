/*
 * Runs playlist jobs one at a time on a background worker thread, chosen by the intent action:
 * LOAD reads a playlist file and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file. The
 * static current playlist carries data between these jobs, so EXPAND and SAVE work on what an
 * earlier LOAD or EXPAND stored. Each step writes its status to SharedPreferences, so the static
 * query methods can read it from any component. CANCEL is handled in onStartCommand on the main
 * thread, so it can reach a job that is still running. Every outcome is reported by a broadcast.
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
 * Used to load, expand and save playlist on a background thread.
 */
public class Audio214220_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance of the service in the process. It is set only after a load or
     * expansion succeeds, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Copy of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * read it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, which is why it is
     * volatile. The shown code never clears it, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    
    // constructor
    
    public Audio214220_PlaylistManager() {  
    	
        // IntentService uses this name for its worker thread.
        super("Audio214220_PlaylistManager");
    }
    
    // static functions
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        // Stays UNKNOWN when no job has written a status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string always comes from a name() call in setStatus, so valueOf gets back
            // the same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Reads the persisted status, so a caller needs only a context and does not have to bind to
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    // overrides
    
    @Override public void onCreate() {
        
        super.onCreate();
    }    
    
    /**
     * While SAVING, the loader holds the playlist being written, so it is not marked cancelled.
     * Only a load or expansion that is still pending or running is stopped when the service goes
     * away.
     */
    @Override  public void onDestroy() {
        
        // cancel loading if still loading
                
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // cancel expanding if still expanding
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        
        // check for null intent
    	
        if (intent == null) {
            
            // A null intent does nothing and leaves the persisted status as it was.
            return;
        }
        
        String action = intent.getAction();
        
        // load playlist
        
        if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.LOAD".equals(action)) {
            
            // Written first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, that is 24
            // hours.
            long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            if (filename != null && !"".equals(filename)) {

                // loadPlaylist sets the status for every outcome except a cancel without failure,
                // which leaves LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                
                // Cancelling is checked after the load returns, because CANCEL can arrive on the
                // main thread while the load runs. An expander still cancelled from an earlier
                // EXPAND in this instance also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    
                    // cancelled playlist load
                    
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);                	
                }
                else {
                                        
                    // When null, loadPlaylist has left the status as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);                                
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {

                        // error loading playlist with filename
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers which of STALE, NOT_FOUND or ERROR_LOADING stopped the
                        // load.
                        broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else { // missing filename
                
                // Covers both a null and an empty filename; the error broadcast then has no
                // filename extra when it was null.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        
        // expand
        
        else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.EXPAND".equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist, unexpandedPlaylist;
            
            // EXPAND needs a playlist already stored by LOAD or setCurrentPlaylist; without one it
            // ends in ERROR_EXPANDING with no extras.
            unexpandedPlaylist = getCurrentPlaylist();
            
            if (unexpandedPlaylist != null) {
                
                playlist = null;
                String playlistId = unexpandedPlaylist.id;
                
                // get resource IDs for arrays from intent
                
                int filesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                // The caller must supply all four IDs. The default 0 is never a valid resource ID,
                // so getStringArray would throw on it.
                int titlesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                // save playlist after expanding if filename is set
                
                String saveFilename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                
                // A null filename also passes this test: "".equals(null) is false, so
                // saveAfterExpanding becomes true, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    
                    saveAfterExpanding = true;
                }
                
                // cancel immediately?
                
                if (cancelled) {
                    
                    // A cancel that arrived before the work started ends the job here, without
                    // building anything.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    
                    // perform expanding on background thread

                	Resources resources = getResources();
                	
                    if (resources != null) {
                    	
	                    // Kept in a field so that onStartCommand and onDestroy can cancel it while
	                    // expand runs.
	                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

	                    if (expander != null) {
	                        
		                    // get all arrays
		                    
		                    String[] filenameArray = resources.getStringArray(filesArrayId);
		                    String[] titleArray = resources.getStringArray(titlesArrayId);
		                    String[] descriptionArray = resources.getStringArray(descriptionsArrayId);
		                    String[] trackTypeArray = resources.getStringArray(trackTypesArrayId);
		                    
	                    	// copy settings from unexpanded playlist
	                    	
	                    	expander.description = unexpandedPlaylist.description;
	                    	expander.shuffleMode = unexpandedPlaylist.shuffleMode;
	                    	expander.repeatMode = unexpandedPlaylist.repeatMode;
	                    	// The expanded playlist keeps the original description, modes and
	                    	// current position.
	                    	expander.currentIndex = unexpandedPlaylist.getCurrentIndex();
	                    	
		                    // expand playlist to expanded track types
		                    
		                    playlist = expander.expand(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
	                    }
                    }
                }
                
                // A cancel that arrives during expansion wins over any result, and the result is
                // thrown away.
                if (expander != null && expander.isCancelled()) {
                    
                    // cancelled playlist expansion
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    
                    // after expanding playlist - send either playlist expanded or error
                    
                	if (playlist != null) {
                		
                		// EXPANDED is persisted before the broadcast, so a receiver that checks
                		// getStatus sees it.
                		setStatus(PlaylistStatus.EXPANDED);
                		
	                    // send result through broadcast                    
	                    
	                    if (playlist != null) {
	    
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            setCurrentPlaylist(playlist);
	    		            broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);        
	    		            sendBroadcast(broadcastIntent);
	                    }
	                    
	                    // save the expanded playlist if requested
	                    
	                    if (saveAfterExpanding) {
	                    	
	                        // The save runs after the EXPANDED broadcast, so the final persisted
	                        // status becomes SAVED or ERROR_SAVING instead of EXPANDED.
	                        savePlaylist(playlist, saveFilename);
	                    }                    	
                    }
                    else {
                        
                        // cannot get result so report error
                        
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else {

            	// Reached when no current playlist exists.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        
        // save
        
        else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.SAVE".equals(action)) {
            
        	setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String saveFilename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
            
            savePlaylist(playlist, saveFilename);
        }
        
        // cancel
        
        else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.CANCEL".equals(action)) {
            
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at
     * once, instead of waiting behind the job it is meant to stop. The CANCEL intent is still
     * queued and is handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null && "com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        
            cancelled = true;
            
            // use loader to cancel playlist loading
            
            if (loader != null) {
                
            	// Marks the loader cancelled. After load returns, loadPlaylist and onHandleIntent
            	// check isCancelled and discard the result.
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            // use expander to cancel playlist expansion
            
            if (expander != null) {
                
                expander.cancel();
            }
         
            // Stopping the service also runs onDestroy, which checks the loader and expander
            // again.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);            
    }
    
    // private methods
    
    // load
    
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliseconds) {
        
        Playlist result = null;

        // Replaces any earlier loader, so a cancel always targets the current load.
        loader = new Playlist.PlaylistLoader(); // create new loader
        
        if (loader != null) {
            
            try {
                
                // The time is taken before loading, so the load's own duration does not add to the
                // playlist's age.
                long rightNow = System.currentTimeMillis();

                // load playlist
                
                loader.load(this, filename);
                
                // A cancel without failure returns null and leaves the status at LOADING, which
                // the caller turns into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) { // cancelled or failed
                    
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {

                    // check age of playlist

                    long playlistAge = rightNow - loader.timestamp;
                    
                    // Example: with a maximum of 86400000 and a timestamp 3600000 ms ago, the age
                    // is 3600000, which is within the limit, so the result is FRESH. A timestamp
                    // in the future gives a negative age, which is STALE. A maximum of 0 or less
                    // turns the age check off.
                    if (maxPlaylistAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeMilliseconds)) { // no maximum age or young enough
                                           
                        // get playlist                
         
                        result = loader.getPlaylist(this);

                        // FRESH is set only after getPlaylist returns.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        
                        // playlist is too old
                        
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException f) {
                
            	// Caught before IOException because it is a subclass; in the other order the
            	// compiler would reject this catch.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
    
                e.printStackTrace();
                
                // set error loading playlist
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null for every outcome other than FRESH.
        return result;
    }
    
    // save
    
    private void savePlaylist(Playlist playlist, String filename) {

        // save playlist on background thread

    	if (playlist == null || filename == null || "".equals(filename)) {
            
       	    // Rejects a missing playlist or filename before anything is written.
       	    setStatus(PlaylistStatus.ERROR_SAVING);
           	broadcastError(filename, null);
    	}
    	else {
    		
    		setStatus(PlaylistStatus.SAVING);

            // The saving loader is stored in the field too; onDestroy skips it because the status
            // is then SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
    
                try {
    
                   loader.save(this, filename);                
                        
                   // SAVED is persisted before the broadcast goes out.
                   setStatus(PlaylistStatus.SAVED);
                   
                   // send playlist saved broadcast
                   
                   Intent intent = new Intent();
                   intent.setAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_SAVED");
                   intent.addCategory(Intent.CATEGORY_DEFAULT);
                   intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename); //  return filename in broadcast
                   
                   sendBroadcast(intent); 
                }
                catch (IOException e) {
                    
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
    	}
    }
    
    // status
    
    private void setStatus(PlaylistStatus newStatus) {
        
        // The field and the preferences are updated together. commit writes synchronously, so a
        // later getStatus in another component reads the new value.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
        
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
        
                editor.putString("STATUS", status.name());
                editor.commit();             
            }
        }
    }
    
    // feedback
    
    private void broadcastError(String filename, String playlistId) {
        
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason for the error as the status at the moment of the call.
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
        
        // Filename and playlist ID are optional extras, so receivers must cope with either one
        // being absent.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        }
            
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
        }
        
        sendBroadcast(intent);
    }
}
