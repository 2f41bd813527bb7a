/*
 * Handles load, expand, save and cancel requests for one playlist that is held in a static field
 * and shared by all callers. Each outcome goes out as a broadcast, and progress is written as a
 * PlaylistStatus name to shared preferences, so other components can query it through readStatus
 * and the is… helpers. onHandleIntent runs requests one at a time on the IntentService worker
 * thread, while cancel requests act at once in onStartCommand by setting the cancelled flag and
 * marking the current loader or expander. A load is accepted only if its timestamp is within a
 * maximum age, and an expansion builds a new playlist from four string-array resources and can
 * then save it.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214260_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String PREFS_KEY = "com.mivorio.dev540217.app691273.Audio214260.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME="com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID="com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS="com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	/**
	 * Replaced after a successful load or expand, and read as the input for expand and save, so it
	 * outlives any one request.
	 */
	private static Playlist currentPlaylist=null;
	
	/**
	 * Volatile because onStartCommand and onDestroy mark these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader=null;
	private volatile Playlist.PlaylistExpander expander=null;

	/**
	 * Set only by a cancel request, and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled=false;
	/**
	 * Mirrors the last value written by saveStatus, so broadcasts can report it without reading
	 * preferences.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Audio214260_PlaylistManager() {
		super("Audio214260_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load succeeded and is fresh enough, otherwise null with the
	 * reason stored as STALE, NOT_FOUND or ERROR_LOADING; a cancelled load stores nothing, leaving
	 * the status set before the call.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist p=null;
		loader=new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the request began.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// we may not accept the playlist
					long age=now-loader.timestamp;
					// A max age of zero or less turns the check off; with the one-day default of
					// 86400000, a timestamp 90000000 ms old is STALE, and a timestamp in the
					// future (negative age) is STALE too.
					if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						p=loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before the general IOException so a missing file is reported as NOT_FOUND
				// rather than ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
		
	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String name=prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist=p;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast carrying no playlist id.
		if (pl==null || filename==null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			saveStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader so it can be written, which also makes it the loader
			// that onDestroy and cancel requests inspect.
			loader=new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows, and
	 * receivers calling readStatus see the new value.
	 */
	private void saveStatus(PlaylistStatus s) {
		status=s;
		SharedPreferences prefs=getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed=prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, s.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent b=new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so the latest status set before the call tells receivers what
		// failed.
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(b);		
	}
	
	/**
	 * These read preferences, not the field, so they work from any context without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s=readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s=readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; only a running or pending load is marked
		// cancelled, while an expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isRunning() || loader.isPending())) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAgeSeconds=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename==null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p=loadPlaylist(filename, maxAgeSeconds);
					// only return if not cancelled
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p==null) {
							Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						} else {
							if (p != null) {
								Intent broadcast=new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers calling
								// getPlaylist get the new playlist.
								currentPlaylist=p;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load, expand or setPlaylist left in the
				// shared field.
				Playlist pl=currentPlaylist, expanded=null;
				String playlistId=null;
				if (pl==null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId=pl.id;
					int sourceFilesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int sourceTitlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int sourceDescriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int sourceTrackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than empty; a null filename
					// passes this check and is then rejected in savePlaylist with ERROR_SAVING.
					boolean save=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						Resources r=getResources();
						if (r != null && pl != null) {
							expander=new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander!=null) {								
								String []sourceFiles=r.getStringArray(sourceFilesResId);
								String []sourceTitles=r.getStringArray(sourceTitlesResId);
								String []sourceDescriptions=r.getStringArray(sourceDescriptionsResId);									
								String []sourceTrackTypes=r.getStringArray(sourceTrackTypesResId);
								// Copies the source metadata so the expanded playlist keeps image,
								// description, title and author.
								expander.imageUrl=pl.imageUrl;
								expander.description=pl.description;
								expander.title=pl.title;
								expander.author=pl.author;
								expanded=expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
							}
						} 
					}
					// When the flag path above has already stored CANCELLED_EXPANDING and
					// broadcast, the inner check prevents a second error broadcast; an expander
					// cancelled while running gets its status and broadcast here.
					if (status == PlaylistStatus.CANCELLED_EXPANDING || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						if (expanded == null) {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							saveStatus(PlaylistStatus.EXPANDED);						
							if (expanded != null) {
								Intent broadcast=new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expanded, filename);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Done here because an IntentService queues intents for onHandleIntent, which would
            // only see this one after the current work had finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled=true;
            	if (loader != null) {
            		loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
        
		// The cancel intent is still queued by the superclass and reaches the empty ACTION_CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	

}
