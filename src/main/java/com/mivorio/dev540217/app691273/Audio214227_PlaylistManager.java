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
 * Helper class that loads, expands and saves the playlist in a background thread
 *
 */
public class Audio214227_PlaylistManager extends IntentService {
	// Class constants =============================================================================
	/** Strings, where key names come from */
	private static final String CLASS_NAME = "com.mivorio.dev540217.app691273.Audio214227.PlaylistManager";
	/**
	 * Each action is namespaced under CLASS_NAME; onHandleIntent and onStartCommand compare them
	 * with equals, so senders must use these exact strings.
	 */
	private static final String ACTION_LOAD = CLASS_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = CLASS_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = CLASS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so receivers filtering on these actions must
	 * accept that category.
	 */
	private static final String BROADCAST_PREFIX = CLASS_NAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** The current playlist */
	private static Playlist currentPlaylist = null;

	// Instance members ============================================================================
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class sets this back to false, so after a cancel this instance treats later
	 * load and expand requests as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * @return The currently loaded playlist, or the playlist which was last loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Read the current status from SharedPreferences storage.
	 * 
	 * @return The current status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored value this returns UNKNOWN.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		// Read the current status value from shared preferences
		SharedPreferences p = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// valueOf throws IllegalArgumentException on a name that matches no constant, so
			// renaming a PlaylistStatus constant breaks values already stored.
			retval = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}
	
	/**
	 * Is the playlist currently expanding?
	 * 
	 * @param context Application/Activity context
	 * @return true if the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the playlist currently loading or expanding?
	 * 
	 * @param context Application/Activity context
	 * @return true if the playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist currently saving or expanding?
	 * 
	 * @param context Application/Activity context
	 * @return true if the playlist is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	// Static helper methods =======================================================================
	
	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename The filename to use
	 * @param maxAgeMilliseconds The maximum age of the saved playlist, or 0 for no limit
	 * @return The loaded playlist, or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist retval = null;
		
		// The loader is stored in the field before reading so that a cancel arriving in
		// onStartCommand can reach it mid-read.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Load and recreate the saved playlist
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed read returns null; a failed one sets ERROR_LOADING. The
				// caller decides whether it counts as cancelled.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Playlist was cancelled or failed, so return null
					if (!this.loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long savedTime = this.loader.timestamp;
					long currentAge = now - savedTime;
					// A maxAge of 0 or less means no limit. A negative age, where the saved time
					// is after now, counts as stale. For example, with maxAge 86,400,000, a file
					// saved 90,000,000 ms ago is STALE.
					if (maxAgeMilliseconds > 0 
							&& (currentAge < 0 || currentAge > maxAgeMilliseconds)) {
						// Playlist exists but is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist exists and is recent enough to use
						retval = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return retval;
	}
	
	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The filename to use
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// This starts true, so every early exit (null playlist, null or empty filename, failed
		// write) ends in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					// SAVED is stored before the broadcast goes out, so a receiver calling
					// readStatus already sees it.
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					// Notify listeners that the playlist has been saved
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (error) {
			// Warn user playlist could not be saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Store the status for later retrieval. Status is persisted in preferences.
	 * 
	 * @param newStatus The new status of the playlist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is persisted so that other components can query it through readStatus without
		// a reference to this service. commit writes synchronously on the calling thread.
		this.status = newStatus;
		
		// Store the current status value in shared preferences
		SharedPreferences p = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}		
	}
	
	/**
	 * Broadcast an error.
	 * 
	 * @param filename Name of file related to the error
	 * @param playlistId ID of playlist related to the error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status most recently set, so callers must call setStatus before
		// broadcastError.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(i);
	}

	// Lifecycle methods ===========================================================================

	public Audio214227_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio214227_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				       // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				       long can30days = 24 * 60 * 60 * 1000; // number of milliseconds in a day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, can30days); 

				if (filename == null || "".equals(filename)) {
					// No filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist from file
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					if (this.cancelled || 
							((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander !=  null) && this.expander.isCancelled())) {
						// Playlist was cancelled, either during load or read
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Playlist was loaded successfully
							if (playlist != null) {
								// Broadcast that playlist has been loaded
								Intent completeIntent = new Intent();
								completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set this playlist as the current playlist
								currentPlaylist = playlist;
								completeIntent.putExtra(EXTRA_FILENAME, filename);
								Audio214227_PlaylistManager.this.sendBroadcast(completeIntent);
							}
						} else {
							// Broadcast that the playlist was not loaded
							Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							completeIntent.putExtra(EXTRA_STATUS, this.status.name());
							completeIntent.putExtra(EXTRA_FILENAME, filename);
							Audio214227_PlaylistManager.this.sendBroadcast(completeIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist and optionally save it
				Playlist currentPlaylist = Audio214227_PlaylistManager.this.currentPlaylist;
				if (currentPlaylist != null) {
					Playlist expanded = null;
					String playListId = currentPlaylist.id;
					// All four resource IDs default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so a save request without a filename ends
					// in ERROR_SAVING inside savePlaylist.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						// Playlist was cancelled, either during load or read
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							Audio214227_PlaylistManager.this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (Audio214227_PlaylistManager.this.expander != null) {
								// Load file array from resources
								String[] files = res.getStringArray(filesResId);
								// Load title array from resources
								String[] titles = res.getStringArray(titlesResId);
								// Load description array from resources
								String[] descs = res.getStringArray(descResId);
								// Load track type array from resources
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Expand playlist
								Playlist.PlaylistExpander builder = Audio214227_PlaylistManager.this.expander;
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								builder.author = currentPlaylist.author;
								builder.imageUrl = currentPlaylist.imageUrl;
								expanded = builder.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// The cancel check runs before the result check, so a cancelled build is
					// reported as cancelled even if build returned a playlist.
					if ((Audio214227_PlaylistManager.this.expander != null) && Audio214227_PlaylistManager.this.expander.isCancelled()) {
						// Playlist expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					} else if (expanded != null) {
						// Playlist was expanded successfully
						setStatus(PlaylistStatus.EXPANDED);

						// EXPANDED is broadcast before any save, so listeners see it before SAVED
						// or the save error.
						if (expanded != null) {
							// Broadcast that playlist has been expanded
							Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set this playlist as the current playlist
							Audio214227_PlaylistManager.this.currentPlaylist = expanded;
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							Audio214227_PlaylistManager.this.sendBroadcast(completeIntent);
						}

						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save an EXISTING playlist to file
				savePlaylist(Audio214227_PlaylistManager.this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop loading process
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}

		// The cancel intent is still queued here and is ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a write already in progress is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING) {
			// Cancel loader if the service is destroyed while it is active,
			// but not while saving.
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// Cancel loader only if it has not already cancelled
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// Cancel expander only if it has not already cancelled
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
}
