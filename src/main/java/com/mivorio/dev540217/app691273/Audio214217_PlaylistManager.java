/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file into the shared static playlist, EXPAND turns that playlist into a new one from
 * four string-array resources, and SAVE writes the playlist to a file. Each step records its
 * status in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress from any component. Outcomes go out as broadcasts with the default category. CANCEL is
 * caught in onStartCommand on the main thread, so it can stop a load or expand already running in
 * onHandleIntent. EXPAND needs a playlist set earlier by LOAD or setPlaylist.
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
import com.mivorio.dev540217.app691273.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only CANCEL sets the cancelled flag, and it never goes back to false in this instance, so any
 * LOAD or EXPAND still queued to it is reported as cancelled.
 */
public class Audio214217_PlaylistManager extends IntentService {

	//
	// Properties
	//

	/** the working playlist object */
	private static Playlist playlist = null;
	/** the object that loads a playlist from a file and saves it back */
	private volatile PlaylistLoader store = null;
	/** the object that expands a skeleton playlist to URLs */
	private volatile PlaylistExpander expander = null;
	/** the current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** set once a cancel action has arrived */
	private volatile boolean cancelled = false;

	//
	// Methods
	//

	public Audio214217_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio214217_PlaylistManager");
	}

	/**
	 * The playlist is static, so callers read the same object as long as the process lives,
	 * whether or not the service is running.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio214217_PlaylistManager.playlist = playlist;
	}

	/**
	 * Reads the status that setStatus stores as an enum name in the same preferences file. It
	 * gives UNKNOWN when no entry exists, and valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager", Context.MODE_PRIVATE);
		String key = "STATUS";
		if (prefs != null && prefs.contains(key))
			result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Derived from the persisted status, so it stays accurate while the worker thread is busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus check = getStatus(context);
		return check == PlaylistStatus.LOADING || check == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus check = getStatus(context);
		return check == PlaylistStatus.SAVING || check == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// make sure we're stopping all workers that are doing something
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning()))
				store.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this flag and
			// the worker cancels reach a load or expand that is already running.
			if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, and onHandleIntent does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as
	 * appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();

		if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.LOAD".equals(action)) {
			// Set first, so isLoadingOrExpanding reports true during the whole load. The default
			// maximum age of 86,400,000 ms is 24 hours.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null or empty filename fails at once. The ERROR broadcast carries no filename
			// extra when the name is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				// The cancel state is checked after loadPlaylist returns, so a cancel that arrives
				// during the load throws away even a good result.
				if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (result != null) {
						if (result != null) {
							Intent notify = new Intent();
							notify.setAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load or expand.
							playlist = result;
							notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notify);
						}
					} else {
						Intent notify = new Intent();
						notify.setAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
						notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notify);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.EXPAND".equals(action)) {
			// Any playlist ids or results are kept in locals, because the static playlist can be
			// reassigned through setPlaylist from another thread.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Each id defaults to 0 when the extra is missing. Each one must name a
				// string-array resource for getStringArray below.
				int skeletonId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Saving needs a non-empty filename and the extra set to true. With a null
				// filename this is still true when the extra is true, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename));
				saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					result = null;
					if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(skeletonId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								// Reads the volatile field once, so all the setup and the expand
								// call use the same expander object.
								PlaylistExpander current = expander;
								current.author = playlist.author;
								current.description = playlist.description;
								current.category = playlist.category;
								current.imageUrl = playlist.imageUrl;
								// The four arrays are passed in the same order as the resource
								// extras: files, titles, descriptions, track types.
								result = current.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expand is reported as
				// CANCELLED_EXPANDING even if it built a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						Intent notify = new Intent();
						notify.setAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = result;
						notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(notify);
					}
					// The save runs after the EXPANDED broadcast. The status then moves on to
					// SAVING and ends at SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no playlist to expand, playlistId is still null, so the ERROR broadcast has
				// no id extra.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
			// A null playlist or a null or empty filename becomes ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		} else if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.CANCEL".equals(action)) {
			// will have been handled in onStartCommand()
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// A new loader is kept in the field, so CANCEL and onDestroy can reach it while load
		// blocks.
		store = new PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();

				store.load(this, filename);
				// Returns null on any failure. A cancel leaves the status at LOADING; a failed load
				// sets it to ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					// for the purposes of this method, cancellation is a failure just like a load error
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
					// ageOfFile exceeds the limit and the file is STALE. A timestamp in the future
					// gives a negative age, which is also STALE. A limit of zero or less turns the
					// check off.
					long ageOfFile = now - store.timestamp;
					if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load-time loader in the field. onDestroy leaves it uncancelled
			// while the status is SAVING.
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notify = new Intent();
					notify.setAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notify);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes at once, so getStatus in any component sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notify = new Intent();
		notify.setAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			notify.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(notify);
	}
}
