/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, picking the job by the intent's action in onHandleIntent. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences through setStatus, so the
 * static getStatus/isLoading/isSaving/isExpanding helpers can read progress from any
 * ContextWrapper. Results go out as broadcasts, and loaded or expanded playlists are published in
 * the static currentPlaylist, which the expand and save actions then read. Cancel is caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app691273.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app691273.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214233_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy read it on the
	 * main thread to cancel work the worker thread started.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances: load and expand store into it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Also used as the SharedPreferences file name that holds the persisted status.
	 */
	private static final String PlaylistManagerPackage = "com.mivorio.dev540217.app691273.Audio214233.PlaylistManager";
	private static final String Action_Load = PlaylistManagerPackage + ".action.LOAD";
	public static final String Action_Expand = PlaylistManagerPackage + ".action.EXPAND";
	public static final String Action_Save = PlaylistManagerPackage + ".action.SAVE";
	public static final String Action_Cancel = PlaylistManagerPackage + ".action.CANCEL";
	public static final String Extra_Filename = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	public static final String Extra_PlaylistId = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
	public static final String Extra_MaxAgeMillisecs = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String Extra_FilesResId = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	public static final String Extra_TitlesResId = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	public static final String Extra_DescriptionsResId = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String Extra_TrackTypesResId = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String Extra_SaveAfterExpanding = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String Extra_Status = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
	private static final String Broadcast_PlaylistLoaded = PlaylistManagerPackage + ".broadcast.PLAYLIST_LOADED";
	private static final String Broadcast_PlaylistNotLoaded = PlaylistManagerPackage + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String Broadcast_PlaylistExpanded = PlaylistManagerPackage + ".broadcast.PLAYLIST_EXPANDED";
	public static final String Broadcast_PlaylistSaved = PlaylistManagerPackage + ".broadcast.PLAYLIST_SAVED";
	public static final String Broadcast_PlaylistError = PlaylistManagerPackage + ".broadcast.ERROR";
	
	public Audio214233_PlaylistManager() {
		super("Audio214233_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	/**
	 * Returns the playlist only when it is fresh; every other outcome returns null with the reason
	 * left in status. Example with the default max age of 86,400,000 ms: a playlist stamped one
	 * hour before the load gives diff 3,600,000, which is within range, so it is FRESH; one
	 * stamped two days earlier gives 172,800,000, which is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retVal = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read sets no status here and a failed one sets ERROR_LOADING; both
				// return null. The caller checks for cancellation afterwards.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Negative when the stored timestamp lies after the moment loading began.
					long diff = start - loader.timestamp;

					// a positive max age marks older (or future-dated) playlists as stale
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PlaylistManagerPackage, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			retVal = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return retVal;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; the early return after success keeps that error path from also running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Broadcast_PlaylistSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Extra_Filename, filename);
				sendBroadcast(intent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PlaylistManagerPackage, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, which is how receivers tell cancel, load, expand and save
	 * failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast_PlaylistError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra_Status, status.name());
		if(filename != null) {
			intent.putExtra(Extra_Filename, filename);
		}
		if(playlistId != null) {
			intent.putExtra(Extra_PlaylistId, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also counts EXPANDING, since an expand can finish with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Marks a pending or running loader as cancelled unless a save is underway, so teardown does
	 * not interrupt a write; a live expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action_Load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra_Filename);
				// The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(Extra_MaxAgeMillisecs, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, because a cancel can land mid-load and
					// loadPlaylist itself records no status for it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Broadcast_PlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(p);
								broadcastIntent.putExtra(Extra_Filename, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING; it goes out as Extra_Status.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistNotLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Extra_Status, status.name());
							broadcastIntent.putExtra(Extra_Filename, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist left by an earlier load or setCurrentPlaylist; with none
				// set, this goes straight to ERROR_EXPANDING.
				Playlist p = currentPlaylist;
				String playlistId = null;
				if (p != null) {
					playlistId = p.id;
					final int filesResId = intent.getIntExtra(Extra_FilesResId, 0);
					final int titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);
					final String filename = intent.getStringExtra(Extra_Filename);
					// Saving is requested only when the filename is not empty; a null filename
					// still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Extra_SaveAfterExpanding, false) : false;
					Playlist updatedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (p != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes id and title plus the metadata below from the
								// current playlist, and expand combines them with the four
								// resource string arrays into a new playlist.
								expander = new PlaylistExpander(p.id, p.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.category = p.category;
									expander.description = p.description;
									expander.author = p.author;
									expander.imageUrl = p.imageUrl;
									updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel can also arrive during expand; the status check stops a second
					// error broadcast when the earlier cancelled branch already sent one.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (updatedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast_PlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(updatedPlaylist);
							broadcastIntent.putExtra(Extra_PlaylistId,
									updatedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers get the expanded
						// playlist before any saved or save-error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Action_Save.equals(action)) {
				// Status becomes SAVING even if savePlaylist then rejects its arguments and
				// switches it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extra_Filename);

				savePlaylist(currentPlaylist, filename);
			} else if (Action_Cancel.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a loader or
		// expander that the worker thread is still running; the cancel intent is still passed on
		// to super and later ignored by onHandleIntent.
		if(intent != null && Action_Cancel.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stops the service, whose onDestroy then cancels whatever loader or expander is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
