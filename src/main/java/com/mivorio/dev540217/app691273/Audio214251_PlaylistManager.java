/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through a PlaylistLoader and checks its age, an EXPAND intent builds a new playlist from the
 * current one plus four string-array resources, and a SAVE intent writes the current playlist to a
 * file. Results go into the static currentPlaylist and are announced by broadcasts carrying the
 * filename, playlist id or status name. Each status change is kept both in a volatile field and in
 * private SharedPreferences, so the static helpers can read it from any context. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the running loader or expander
 * for the worker to see.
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

/** An {@link IntentService} that loads, expands and saves playlists in the background. */
public class Audio214251_PlaylistManager extends IntentService {

	// shared preferences file that holds the current status.
	private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214251.PlaylistManager";
	
	// playlist actions handled by this service.
	public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	
	// extras that are valid for use in Intents to this service and in its broadcasts.
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts sent when playlist state changes.
	public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it is shared by every instance and outlives the service; a successful load or
	 * expansion replaces it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	// volatile since these fields are accessed from the main thread and the worker thread.
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only onStartCommand sets this and nothing in this class resets it, so later LOAD and EXPAND
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	// volatile since this field is read from the main thread; every change is also
	// written to SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Gets the current playlist status. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status was stored; valueOf throws IllegalArgumentException
		// if the stored string is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String sStatus = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** True if expanding. */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** True if loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** True if saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio214251_PlaylistManager() {
		super("Audio214251_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// cancel any running load or save.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stop the service.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for the worker thread, where onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is not cancelled when the service is destroyed; only a running or
		// pending load is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// cancel any running load.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				// cancel any running expansion.
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
    			// set status.
        		setStatus(PlaylistStatus.LOADING);
    		
    			// do the load, and provide data to listeners.
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when absent; zero or a
    			// negative value turns off the age check in loadPlaylist.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
    		
    			Playlist playlist = null;
    			// A null or empty filename skips loading and ends as ERROR_LOADING.
    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAge);

    				// Any of the three cancellation sources turns the outcome into
    				// CANCELLED_LOADING, even if a playlist was read; a successful load leaves
    				// status at FRESH as set by loadPlaylist.
    				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
    					if (playlist != null) {
    						// broadcast current playlist.
    						if (playlist != null) {
    							// for broadcast task to notify activity.
    							Intent broadcastIntent = new Intent();
    							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    							// Replaced before the broadcast so receivers can read it through
    							// getCurrentPlaylist.
    							currentPlaylist = playlist;
    							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    							sendBroadcast(broadcastIntent);
    						}
	    		
    					} else {
    						// for broadcast task to notify activity.
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
    						// ERROR_LOADING, or still LOADING after a cancelled load.
    						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						sendBroadcast(broadcastIntent);
    					}
    				} else {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
        	} else if (ACTION_EXPAND.equals(action)) {
    			// set status.
        		setStatus(PlaylistStatus.EXPANDING);
    		
    			Playlist playlist = null;
    			String playlistId = null;
    			// Local copy, so the whole expansion works from one source even if
    			// setCurrentPlaylist replaces the static field meanwhile.
    			Playlist sourcePlaylist = currentPlaylist;

    			if (sourcePlaylist != null) {
    				playlistId = sourcePlaylist.id;
			
    				// get expansion settings from extras.
    				final int trackFileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int trackTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int trackDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			
    				String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
    				// than the empty string; with a null filename the flag is still read, and
    				// savePlaylist then ends in ERROR_SAVING.
    				boolean savePlaylistAfterLoading = !"".equals(savePlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylist.id);
    				} else {
       					if (sourcePlaylist != null) {
    						Resources res = this.getResources();
    						if (res != null) {
    							// Stored in the field before expanding so a CANCEL or onDestroy
    							// can reach it; id, title and the other metadata are copied from
    							// the source.
    							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
    							if (playlistExpander != null) {
    								String[] trackFileNames = res.getStringArray(trackFileNamesArrayId);
    								String[] trackTitles = res.getStringArray(trackTitlesArrayId);
    								String[] trackDescriptions = res.getStringArray(trackDescriptionsArrayId);
                                    String[] trackTrackTypes = res.getStringArray(trackTrackTypesArrayId);
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.category = sourcePlaylist.category;
									playlist = playlistExpander.expand(trackFileNames, trackTitles, trackDescriptions, trackTrackTypes).build();
    							}
    						}
    					}
    				}
    				
       				// An early cancellation has already set CANCELLED_EXPANDING and broadcast, so
       				// this check keeps it from reaching the branches below and reporting a second
       				// time.
       				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
       					// The cancellation has already been reported above.
       				} else if (playlistExpander != null && playlistExpander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
    					// set status.
    					setStatus(PlaylistStatus.EXPANDED);
    					// broadcast the expanded playlist.
    					if (playlist != null) {
    						// for broadcast task to notify activity.
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = playlist;
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						sendBroadcast(broadcastIntent);
    					}
						
    					// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
    					// or ERROR_SAVING, and sends its own broadcast.
    					if (savePlaylistAfterLoading) {
    						savePlaylist(playlist, savePlaylistFilename);
    					}
						
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    			} else {
    				// With no current playlist, playlistId is still null, so the error broadcast
    				// carries only the status.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
        	} else if (ACTION_SAVE.equals(action)) {
    			// set status.
        		setStatus(PlaylistStatus.SAVING);
    		
    			// do the save.
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Uses whatever currentPlaylist holds; a null playlist or an empty filename ends
    			// in ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// handled in onStartCommand.
        	}
        }
    }
    
	/**
	 * Keeps the loader in a field so CANCEL and onDestroy can reach it, and returns a playlist
	 * only when it is fresh. A cancelled load returns null with status left at LOADING; every
	 * other outcome sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		} else {
			try {
				// get current date.
				long now = System.currentTimeMillis();
				// refresh loader.
				playlistLoader.load(this, filename);
				// A cancelled load leaves status as LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// check that playlist file isn't too old.
					long age = now - playlistLoader.timestamp;
					// Example with maxAge 86,400,000: a file stamped two hours before now gives
					// age 7,200,000 and is FRESH, while one stamped 25 hours before is STALE. A
					// timestamp later than now gives a negative age and counts as STALE unless
					// maxAge <= 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist. Success returns early after the SAVED
	 * broadcast, while invalid arguments or an IOException fall through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// set status.
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can mark it; onDestroy leaves it running while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// for broadcast task to notify activity.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/** Saves status. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance; commit writes synchronously, so getStatus in another
		// component sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status name, so callers set the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
}
