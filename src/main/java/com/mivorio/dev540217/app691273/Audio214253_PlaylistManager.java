/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A single static playlist
 * is shared between requests: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes it to a file. Every status change goes both into a volatile field and
 * into private SharedPreferences, so the static readStatus helpers can answer from any component
 * without a service instance. CANCEL is handled in onStartCommand on the main thread, which flags
 * the loader and expander that the worker may be using.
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

public class Audio214253_PlaylistManager extends IntentService {
	/**
	 * Latest status. broadcastError and the not-loaded broadcast read it, so it must be set before
	 * they run. The fields are volatile because onDestroy and onStartCommand run on the main
	 * thread while the worker writes them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it CANCELLED while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later request handled by this service
	 * instance sees it as true.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it outlives the service instance. It is the playlist that EXPAND and SAVE act on,
	 * and stays null until a load or a setCurrentPlaylist call supplies one.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Returns null unless the file is read. A stale file sets STALE and returns null. Not-found
	 * and I/O errors set their own status. A failed read sets ERROR_LOADING, and a cancelled one
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist p = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before load, so the time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A max age of zero or less turns the check off, and a timestamp in the future
					// (negative age) also counts as stale. Example: with the default max age of
					// 86400000 ms and a file written 25 hours ago, the age is 90000000, which
					// exceeds it, so STALE is set and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// playlist is stale
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					} else {
						p = store.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
					}
				} else if (store.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
				}
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		
		return p;
	}
	
	/**
	 * Saves p to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException instead sets ERROR_SAVING and sends the error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		boolean errorSaving = false;
		if (null == p || null == filename || "".equals(filename)) {
			errorSaving = true;
		} else {
			// SAVING is set before the new loader is stored, so an onDestroy during the write sees
			// SAVING and does not cancel the loader.
			newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			store = new Playlist.PlaylistLoader(p);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		        sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				errorSaving = true;
			}
		}
		if (errorSaving) {
			newStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes with commit, which is synchronous, so a readStatus call made right after sees the new
	 * value. The enum name is stored so readStatus can map it back with valueOf.
	 */
	private void setStatus(PlaylistStatus TheStatus) {
		this.status = TheStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", TheStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the status field as it is at the time of the call, so callers
	 * set the failing status first. The filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
	}
	
	public Audio214253_PlaylistManager() {
		super("Audio214253_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus, and returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus current = readStatus(c);
		return (current == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = readStatus(c);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus current = readStatus(c);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio214253_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audio214253_PlaylistManager.currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader busy with a save is left to finish. A loader busy with a load, and any pending or
	 * running expander, are cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. A CANCEL
	 * intent is acted on in onStartCommand, and its branch here does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so a missing filename moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// The default max age of 86400000 ms is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist p = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					p = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. An expander cancelled during
					// an earlier request also counts.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The loaded playlist becomes the shared current playlist before
		                    // receivers are told, so they can fetch it with getCurrentPlaylist.
		                    currentPlaylist = p;
		                    broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status is whatever loadPlaylist left, for example STALE or
	                    // NOT_FOUND, so receivers can tell why nothing was loaded.
	                    broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", this.status.name());
	                    broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
	                    sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist.PlaylistExpander expansion = null;
				Playlist expandedPlaylist = null;
				Playlist p = currentPlaylist;
				if (p != null) {
					// The id is taken from the source playlist so that error broadcasts can name
					// it even when no expanded playlist exists.
					final String playlistId = p.id;
					// Resource ids of four string arrays that are read and passed to the expander
					// together.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String saveTo = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// A save happens only when SAVE_AFTER_EXPANDING is true and FILENAME is not
					// the empty string. A missing FILENAME passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean requiresSave = !"".equals(saveTo) && intent.getBooleanExtra(
							"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, p.id);
					} else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	
					        	expander.description = p.description;
					        	expander.imageUrl = p.imageUrl;
					        	expander.author = p.author;
					        	expander.category = p.category;
					        	expansion = expander.expand(filenames, titles, descriptions, trackTypes);
					        	expandedPlaylist = expansion.build();
							}
						}
					}
					
					// A cancel during expansion takes precedence over any result the expander
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist replaces the shared current playlist before
		                    // the broadcast, and the broadcast carries the new playlist's id.
		                    currentPlaylist = expandedPlaylist;
		                    broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                    sendBroadcast(broadcastIntent);
						}
						if (requiresSave) {
							// Saves expandedPlaylist, the playlist that has just become currentPlaylist.
							savePlaylist(expandedPlaylist, saveTo);
						}
					} else if (!cancelled) {
						// Reached only when not cancelled, so the early CANCELLED_EXPANDING
						// broadcast above is not followed by a second error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
					}
				} else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the shared current playlist. When none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = Audio214253_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent is delivered, before super queues it for the worker,
	 * so a CANCEL takes effect while an earlier request is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, and onDestroy then repeats the cancellation for work
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
