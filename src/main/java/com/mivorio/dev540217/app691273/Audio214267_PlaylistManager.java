/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast with the default category. Each
 * step writes its status to shared preferences, so other components can poll it through the static
 * readStatus helpers without binding to the service. A loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE later read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the current loader or
 * expander while the worker may still be busy.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214267_PlaylistManager extends IntentService
{
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * here clears it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it to report the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every loadPlaylist and savePlaylist call; onDestroy and CANCEL mark whichever
	 * loader is held here as cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Set only by EXPAND, and kept afterwards, so LOAD's cancellation check also looks at the
	 * expander from an earlier EXPAND.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	public Audio214267_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio214267_PlaylistManager");
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key exists; otherwise the stored name goes through valueOf,
	 * which throws IllegalArgumentException for a name not in PlaylistStatus. The preference file
	 * name must match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// A pending or running loader is cancelled only when status is not SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
	    // worker is still inside an earlier intent; the intent is still passed to super and
	    // reaches onHandleIntent, where CANCEL does nothing.
	    if (intent != null)
	    {
		    String action = intent.getAction();
	    	if ("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		cancelled = true;
	    		if (store != null) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
	    		if (expander != null) { expander.cancel(); }	    		
	    		stopSelf();
	    	}  
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	    if (intent != null)
	    {
		    String action = intent.getAction();
	    	if ("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.action.LOAD".equals(action)) 
			{
	    		setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel at any point turns even a
					// successfully read playlist into CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers calling getCurrentPlaylist
								// get the new playlist; status stays FRESH as set by loadPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING, also when the store reports failure.
							broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
	    	else if ("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.action.EXPAND".equals(action)) 
			{
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist = currentPlaylist;
	    		if (playlist != null)
	    		{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// Only an empty filename skips the flag; a null filename still reads it, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
					
					Playlist newPlaylist = null;
					// Snapshot of the flag, so a CANCEL arriving during expansion is reported
					// through the expander's own cancelled state instead.
					boolean cancelledEarly = cancelled;
					if (cancelledEarly)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] titles= resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	expander.description	= playlist.description;
					        	expander.imageUrl	= playlist.imageUrl;
					        	expander.author	= playlist.author;
					        	expander.category	= playlist.category;		        	 
					        	newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					        }
						}
					}
					// Outcome order: early cancel, then expander cancel, then a built playlist,
					// else ERROR_EXPANDING, for example when getResources returned null.
					if (cancelledEarly)
					{
						// already reported as CANCELLED_EXPANDING above
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// SAVED or ERROR_SAVING.
						if (saveAfterExpand) { savePlaylist(newPlaylist, filename); }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
	    		}
	    		else
	    		{
	    			// No current playlist, so the error broadcast carries neither filename nor
	    			// playlist id.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	    		}
			}	    	
	    	else if ("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
	    	else if ("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		// cancellation is handled in onStartCommand
	    	}
		}
	}
	
	/**
	 * Returns a playlist only in the FRESH case; otherwise null with status STALE, ERROR_LOADING
	 * or NOT_FOUND, or still LOADING if the loader was cancelled without failing, which the
	 * caller's cancel check covers.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) 
				{
					long age = now - store.timestamp;
					// A max age of zero or less disables the check. Example: timestamp 1000, now
					// 5000 gives age 4000, fresh under the 86400000 default; a timestamp later
					// than now gives a negative age and counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) 
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else 
					{ 
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or null/empty filename falls straight to ERROR_SAVING; success returns
	 * early, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in the field while saving; onDestroy leaves it alone because status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);					
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field first, then commits synchronously so a readStatus from another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}		
		}
	}
	
	/**
	 * The STATUS extra comes from the current status, so setStatus must be called before this;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app691273.Audio214267.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { broadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(broadcast);					
	}
}
