/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome by broadcast and writing a status name to SharedPreferences so other
 * components can poll progress through the static helpers. onHandleIntent picks a branch by
 * action. Load fills the static currentPlaylist through loadPlaylist's age check. Expand builds a
 * new playlist from that current one plus four string-array resources, then optionally saves it.
 * Save writes the current playlist. Cancel requests are acted on in onStartCommand, which runs on
 * the main thread while a request may still be running on the worker thread.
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

public class Audio214265_PlaylistManager extends IntentService {
	/**
	 * Preference file shared by setStatus and readStatus. KEY_STATUS inside it holds a
	 * PlaylistStatus constant name.
	 */
	private static final String PREFS_NAMESPACE = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Default load age limit: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60 * 60 * 24;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance and every later
	 * load or expand it handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance. Load and expand replace it; expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Uses commit rather than apply, so the status is on disk before the following broadcast and
	 * readStatus callers see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored value that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio214265_PlaylistManager.PREFS_NAMESPACE, Context.MODE_PRIVATE);
		return ((prefs != null) && prefs.contains(Audio214265_PlaylistManager.KEY_STATUS))
			? PlaylistStatus.valueOf(prefs.getString(Audio214265_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
			: defaultStatus;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	public Audio214265_PlaylistManager() {
		super("Audio214265_PlaylistManager");
	}

	/**
	 * Carries the current status so receivers can tell which failure occurred. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, final String playListId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns a playlist only when the loader was not cancelled, did not fail, and the data passes
	 * the age check. Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist retval = null;

		// Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not add to the
				// computed age.
				long currentTimeMilliseconds = System.currentTimeMillis();

				loader.load(this, filename);
				// If the loader was cancelled, no status is set here, so it stays LOADING; a
				// loader that failed without an exception sets ERROR_LOADING. Null is returned.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                	long ageMilliSeconds = currentTimeMilliseconds - loader.timestamp;
                	// A maxAge of zero or less turns the check off, and a timestamp in the future
                	// counts as stale. With a max of 86,400,000 and a timestamp 90,000,000 ms old,
                	// tooOld is true, giving STALE and null.
                	boolean tooOld = ((maxAgeMilliSeconds > 0) && ((ageMilliSeconds < 0) || (ageMilliSeconds > maxAgeMilliSeconds)));
                	if (tooOld) {
                		setStatus(PlaylistStatus.STALE);
                	}
                	else {
                		retval = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                	}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success returns
	 * early after the SAVED broadcast, and an IOException falls through to the same error path.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Assigned to the field, but onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
                return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
    public void onDestroy() {
		// Cancel the currently running operation
    	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
    		if (loader.isRunning() || loader.isPending()) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are stale. Passing 0 or less accepts
				// any age.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				if ((filename != null) && (!"".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAgeMilliSeconds);

					// Cancellation is checked before the result. An expander left over from an
					// earlier expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						// broadcast that the playlist is ready
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else  {
						// broadcast that the playlist is not ready
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local so a concurrent setCurrentPlaylist cannot swap the base
				// mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playListId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before the expansion starts, so a cancel
							// arriving during expand can reach it.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = this.expander;
								// Metadata other than id and title is copied from the base, so the
								// expanded playlist keeps the base's author, image, description
								// and category.
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Rechecked after expand returns, so a cancel that arrived during expansion is
					// caught here.
					boolean canceled = cancelled || ((expander != null) && expander.isCancelled());
					if (canceled) {
						// A cancel seen before expanding has already been reported above.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playListId);
						}
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting. Receivers get only the id and read the
							// playlist itself through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(i);
						}

						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				}
				else {
					// Expanding needs a playlist already set by a load, an earlier expand or
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever load or expand last published. A null here ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because intents queue behind the running one
		// and a cancel would otherwise arrive only after the work it targets. stopSelf leads to
		// onDestroy, which also cancels. The intent is still passed to super and reaches the empty
		// cancel branch.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
