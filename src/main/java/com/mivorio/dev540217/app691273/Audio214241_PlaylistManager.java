/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that the rest of the app reads. Each step
 * writes its status both to a volatile field and to private shared preferences, so the static
 * query methods can check progress from any context. Results go out as broadcasts that carry the
 * filename, playlist id or status as extras. A cancel action is handled in onStartCommand on the
 * main thread, so it can flag the running loader or expander while onHandleIntent is still busy
 * with an earlier request.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio214241_PlaylistManager extends IntentService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone. A pending or running load is marked cancelled, so the
		// check after loadPlaylist sees it as cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Shared by every instance and by the static accessors. A successful LOAD or EXPAND replaces
	 * it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the CANCEL action and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio214241_PlaylistManager() {
		super("Audio214241_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio214241_PlaylistManager.currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus ss = Audio214241_PlaylistManager.readStatus(ctxt);
		return (PlaylistStatus.LOADING == ss || PlaylistStatus.EXPANDING == ss);
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus ss = Audio214241_PlaylistManager.readStatus(ctxt);
		return (PlaylistStatus.EXPANDING == ss);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus ss = Audio214241_PlaylistManager.readStatus(ctxt);
		return (PlaylistStatus.SAVING == ss || PlaylistStatus.EXPANDING == ss);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxt.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio214241_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Writes with commit, which is synchronous, so a readStatus call made right after sees the new
	 * value. The field copy is what broadcastError and the NOT_LOADED broadcast report.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", st.name());
				spe.commit();
			}
		}
	}

	/**
	 * The status extra is whatever setStatus last recorded, so callers set the error status before
	 * they broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Status
	 * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays unchanged if the loader reports
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				// With the default limit of 86400000 ms (24 h), a timestamp 2 hours old passes and
				// one 25 hours old gives STALE.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// When the loader reports cancelled, no status is set here and null is returned.
				// The caller then records CANCELLED_LOADING.
				if (!fileStore.isCancelled()) {
					if (!fileStore.hasFailed()) {
						long elapsedMillisecs = now - fileStore.timestamp;
						// A maximum age of zero or less turns off the age check. A negative
						// elapsed time, meaning the timestamp is in the future, counts as stale.
						if (maxAgeMillis <= 0 || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillis)) {
							playlist = fileStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before the IOException catch, its superclass, so that a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING with an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save's
			// loader.
			fileStore = new Playlist.PlaylistLoader(p);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, not in onHandleIntent, because the worker handles one intent at a
			// time. A queued cancel would only be seen after the running load or expand had
			// finished.
			if ("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();

			}
		}

		// The cancel intent is still queued, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean playlistLoaded = false;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty filename is reported as ERROR_LOADING, with an error
				// broadcast that has no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Any cancel signal overrides the load result: the CANCEL flag, a cancelled
					// loader, or an expander left cancelled by an earlier EXPAND in this instance.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (p != null) {
							playlistLoaded = true;
							if (playlistLoaded) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist get the new one.
								Audio214241_PlaylistManager.currentPlaylist = p;
								i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist recorded, such as STALE or
							// NOT_FOUND, so receivers learn why nothing was loaded.
							i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						// Cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if ("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist was last loaded or expanded. savePlaylist sets SAVING
				// again and ends with SAVED or ERROR_SAVING.
				savePlaylist(Audio214241_PlaylistManager.currentPlaylist, filename);

			} else if ("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean expanded = false;

				Playlist p = Audio214241_PlaylistManager.currentPlaylist;
				String id = null;
				if (p != null) {
					id = p.id;
					// Each id names a string array resource; 0 is used when the extra is absent.
					// The four arrays are passed together to expand.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// Needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty. A
					// null filename passes this check and is then turned down inside savePlaylist
					// with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
									intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// Already cancelled: don't bother even _starting_ to
						// expand.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						Resources res = p != null ? getResources() : null;
						if (res != null) {
							// Stored in the field before expanding, so a CANCEL that arrives
							// meanwhile can call cancel on it.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] filesList = res.getStringArray(filesResId);
								final String[] titlesList = res.getStringArray(titlesResId);
								final String[] descriptionsList = res.getStringArray(descriptionsResId);
								final String[] trackTypesList = res.getStringArray(trackTypesResId);

								// The constructor takes only id and title, so the remaining
								// metadata is copied over from the current playlist.
								expander.title = p.title;
								expander.author = p.author;
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								p = expander.expand(filesList, titlesList, descriptionsList, trackTypesList)
										.build();
								if (p != null) {
									expanded = true;
								}
							}
						}
					}
					// Checked before the success flag, so a cancelled expansion is reported as
					// cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expansion cancelled or interrupted.
						// Fire cancel message, only.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev540217.app691273.Audio214241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio214241_PlaylistManager.currentPlaylist = p;
							i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(i);
						}

						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(p, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand. id is still null, so the error
					// broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
		}
	}
}
