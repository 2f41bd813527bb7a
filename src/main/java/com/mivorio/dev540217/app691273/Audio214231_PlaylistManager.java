/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action, and every
 * step records a status both in a field and in SharedPreferences, so other components can poll it
 * through the static getters. The static playlist is shared: EXPAND reads it, while a successful
 * LOAD or EXPAND replaces it before broadcasting and SAVE writes it out. CANCEL is acted on in
 * onStartCommand, which runs on the main thread before the intent is queued, so it can stop a
 * running loader or expander.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214231_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so the main thread can cancel the current loader or expander while the worker
	 * thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later intents handled by the same
	 * service instance also see it.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	static Playlist getPlaylist() { return currentPlaylist; }
	
	public Audio214231_PlaylistManager() {
		super("Audio214231_PlaylistManager");
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager", MODE_PRIVATE);
		// Returns UNKNOWN when no status has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		// store in memory for quick access
		this.status = status;
		// save to preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is on disk before the worker
				// thread moves on to the next step.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not cut short.
		if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				String sourcePlId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int mediaTypesResId = 0;
				Playlist newPlaylist = null;
				String destFilename = null;
				boolean saveExpandedPlaylist = false;
				if (null != source) {
					sourcePlId = source.id;
					filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					mediaTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					destFilename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					saveExpandedPlaylist = !"".equals(destFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (null != source) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (null != expander) {
								// Each id must name a string array resource, and getStringArray
								// throws Resources.NotFoundException for the default id 0.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] mimeTypes = res.getStringArray(mediaTypesResId);
								// The source's metadata is copied so that the expanded playlist
								// keeps its author, description, category and image.
								expander.author = source.author;
								expander.description = source.description;
								expander.category = source.category;
								expander.imageUrl = source.imageUrl;
								newPlaylist = expander.expand(files, titles, descriptions, mimeTypes).build();
							}
						}
					}
					// Reads the field, so this is true only when the cancelled branch above has
					// already set the status and broadcast the error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newPlaylist) {
							// send response intent to whoever initiated the expand
							Intent resp = new Intent();
							resp.setAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resp.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so that any receiver calling getPlaylist()
							// gets the new playlist.
							setPlaylist(newPlaylist);
							resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(resp);
						}
						// Runs after the EXPANDED broadcast, so the stored status then moves on
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) savePlaylist(newPlaylist, destFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlId);
					}
				} else {
					// No playlist was loaded to expand, so no id is available and the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlId);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				String sourceFilename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// The default max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (sourceFilename == null || "".equals(sourceFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFilename, null);
				} else {
					newPlaylist = loadPlaylist(sourceFilename, maxAgeMillisecs);
					// A cancelled load makes loadPlaylist return null, and this check reports it
					// as a cancellation rather than as NOT_LOADED.
					if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFilename, null);
					} else {
						if (null != newPlaylist) {
							if (null != newPlaylist) {
								// send response intent to whoever initiated the load
								Intent resp = new Intent();
								resp.setAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resp.addCategory(Intent.CATEGORY_DEFAULT);
								setPlaylist(newPlaylist);
								resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", sourceFilename);
								sendBroadcast(resp);
							}
						} else {
							// send response intent to whoever initiated the load
							Intent resp = new Intent();
							resp.setAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resp.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
							resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", sourceFilename);
							sendBroadcast(resp);
						}
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.SAVE".equals(action)) {
				// This action always saves the shared playlist, whichever intent last set it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.CANCEL".equals(action)) {
				// loader and expander will be cancelled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel promptly rather than waiting for service to process the
		// cancel intent
		if (null != intent && "com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs as the intent arrives, while an earlier intent may still be running in
			// onHandleIntent.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// onDestroy then repeats the cancellation for whatever is still running or pending.
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistId) {
		// send error intent to whoever initiated the request
		Intent resp = new Intent();
		resp.setAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.ERROR");
		resp.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because this reports whatever the status field currently
		// holds.
		resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(resp);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (null != playlist && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL or onDestroy during the save acts on this
			// instance.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			// send response intent to whoever initiated the save
			Intent resp = new Intent();
			resp.setAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_SAVED");
			resp.addCategory(Intent.CATEGORY_DEFAULT);
			resp.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(resp);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or the load is cancelled or
	 * failed; cancelled loads leave the status at LOADING and failed loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file is not added to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less turns the check off, and a timestamp in the future
					// counts as stale. Example: with the one-day default, a file saved 25 hours
					// ago gives an age of 90,000,000 ms, which is over 86,400,000, so the status
					// becomes STALE and null is returned.
					if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
}
