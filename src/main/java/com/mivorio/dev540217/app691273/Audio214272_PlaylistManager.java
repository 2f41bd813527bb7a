/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome with a broadcast. The current
 * status is kept in a volatile field and also committed to a private SharedPreferences entry, so
 * other components can query it through the static getters without binding to the service. A
 * successful load or expansion is stored in a static field that callers read with
 * getLoadedPlaylist, and EXPAND and SAVE both work on that field, so it must be filled by a LOAD
 * or setLoadedPlaylist first. CANCEL is acted on in onStartCommand on the main thread, so it can
 * reach a loader or expander that is still running on the worker thread.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214272_PlaylistManager extends IntentService {
    
	/**
	 * Static, so it outlives a single service instance and is shared with callers; it is assigned
	 * only by setLoadedPlaylist, a successful load or a successful expansion.
	 */
	private static Playlist loadedPlaylist;
    
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the error and NOT_LOADED broadcasts send this in-memory value,
	 * not the stored one.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;			
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
	}
    static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist=playlist;
	}    

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored string is a name
     * written by setStatus and is turned back into the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status=PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs=context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager", MODE_PRIVATE);
    	if (prefs!=null && prefs.contains("STATUS")) {    		
    		status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    	}
    	return status;
    }
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context)==PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences prefs=getSharedPreferences("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager", MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {	
		Playlist playlist=null;
		loader=new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before loading, so the time the load itself takes is not
				// counted in the age.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel no status is set here, so it stays LOADING; a loader error sets
				// ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age=now-loader.timestamp;
					// A maxage of zero or less turns the age check off. With maxage 86400000 and a
					// timestamp 90000000 ms before now, age exceeds maxage and the result is STALE
					// with null; a timestamp later than now gives a negative age and is also
					// STALE.
					if (maxage<=0L || (age>=0L) && (age<=maxage)) {
						playlist=loader.getPlaylist(this);	        				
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
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist=null;
			}
			catch (IOException e) {
				e.printStackTrace();	    
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist=null;
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all end at ERROR_SAVING plus an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist!=null && (filename!=null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);			
			loader=new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent=new Intent();
					intent.setAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();	    
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	} 
		
	/**
	 * The name is used for the worker thread that runs onHandleIntent.
	 */
	public Audio214272_PlaylistManager() {
		super("Audio214272_PlaylistManager");
	}		
	
	@Override
    public void onCreate() {
    	super.onCreate();    	
    }	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				// cancel the loader and expander, then stop the service
				if (loader!=null) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null) expander.cancel();															
				stopSelf();
    		}				
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();			
			if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.LOAD".equals(action)) {								
				// Stored before any work so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				long maxage=intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); //default to 24 hours					
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					Playlist playlist=loadPlaylist(filename, maxage);
					// Checked after loading because a cancelled load returns null without setting
					// a status; this replaces the LOADING status left behind with
					// CANCELLED_LOADING.
					if (cancelled || (loader!=null && loader.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			sendErrorBroadcast(filename, null);
		    		}
					else {     					
						if (playlist!=null) {
							if (playlist!=null) {
								Intent i=new Intent();
		    					i.setAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    					i.addCategory(Intent.CATEGORY_DEFAULT);
		    					// Assigned before the broadcast so a receiver calling
		    					// getLoadedPlaylist gets the new playlist.
		    					loadedPlaylist=playlist;
		    					i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		    					sendBroadcast(i);
		        			}
		        		} else {
	        				Intent i=new Intent();
			    			i.setAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
	    					i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
			    			i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);	    			
		        			sendBroadcast(i);
	        			}								
					}
				}
			} 
			else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.EXPAND".equals(action)) {				
				// The status stays EXPANDING until one of the outcome branches below replaces it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=loadedPlaylist;
    			if (playlist!=null) {
    				String playlistid=playlist.id;
    				int files_res_id=intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titles_res_id=intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptions_res_id=intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
    				int track_types_res_id=intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename=intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
    				// An empty filename turns saving off whatever the SAVE_AFTER_EXPANDING extra
    				// says.
    				boolean save=("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				Playlist expandedplaylist=null;
    				// A cancel that arrived before this intent was handled ends the expansion
    				// before any resources are read.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, playlist.id);
    				} 
    				else if (playlist!=null) {
    					Resources resources=getResources();
    					if (resources!=null) {    	        	
    						expander=new Playlist.PlaylistExpander(playlist.id,playlist.title);
	    	    			if (expander!=null) {
	    	    				String[] files=resources.getStringArray(files_res_id);
	    	    				String[] titles=resources.getStringArray(titles_res_id);
	    	    				String[] descriptions=resources.getStringArray(descriptions_res_id);
	    	    	    		String[] track_types=resources.getStringArray(track_types_res_id); 
	    	    	    		expander.description=playlist.description;
	    	    	    		expander.category=playlist.category;
	    	    	    		expander.author=playlist.author;
	    	    	    		expander.imageUrl=playlist.imageUrl;
	    	    	    		expandedplaylist=expander.expand(files, titles, descriptions, track_types).build();
    	    	    		}    	    			
    	        		}
    				}
    				// The outcome is chosen in a fixed order: an early cancel, then a cancel
    				// during expansion, then success, and otherwise an expansion error.
    				if (status==PlaylistStatus.CANCELLED_EXPANDING) {
    					// A cancel seen before expanding was already reported above.
    				}
    				else if ((expander!=null) && (expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, playlistid);    					
    				}
    				else if (expandedplaylist!=null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					if (expandedplaylist!=null) {
							Intent i=new Intent();
	    					i.setAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					i.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the shared one before the broadcast,
	    					// so receivers and a later SAVE see it.
	    					loadedPlaylist=expandedplaylist;
	    					i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", expandedplaylist.id);               			                    					
	        				sendBroadcast(i);
	        			}
    					// The save runs after the EXPANDED broadcast, so the status then moves on
    					// to SAVING and then to SAVED or ERROR_SAVING.
    					if (save) savePlaylist(expandedplaylist,filename);    	    			        					    					
    				}
    				else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					sendErrorBroadcast(null, playlistid);
    				} 
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendErrorBroadcast(null, null);
    			} 	    			
			}
    		else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));			
    		}			
    		else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.CANCEL".equals(action)) {
    			//cancellation is handled in onStartCommand
    		} 
		}    	
    }
			
	/**
	 * The STATUS extra is read from the in-memory field, so each caller sets the error status
	 * before calling; filename and playlist id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistid) {		
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);			
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",filename);
		if (playlistid!=null) intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID",playlistid);				
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {		
		//unless saving, cancel a pending or running loader; always cancel a pending or running expander
		if (status!=PlaylistStatus.SAVING) {
			// While SAVING, the loader is left alone so that the save it is running is not marked
			// cancelled.
			if (loader!=null && (loader.isPending() || loader.isRunning())) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}				
		if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();			
		// The parent is called last, after the pending loader and expander have been flagged.
		super.onDestroy();
	}		

}
