/*
 * Runs load, expand, save and cancel commands for one playlist that is shared across the process
 * through a static field, with the work done on the IntentService worker thread. Each step records
 * a PlaylistStatus in a volatile field and in a private SharedPreferences "STATUS" entry, which
 * the static helpers read back so other components can poll progress. Results go out as broadcasts
 * (loaded, not loaded, expanded, saved, error) carrying filename, status or playlist id extras.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the service and cancels
 * the live loader or expander. Expand works on the playlist left by an earlier load or
 * setCurrentPlaylist and can chain into a save.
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
public class Audio214259_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread. The loader field serves both loading and
	 * saving, so it holds whichever of the two ran last.
	 */
	volatile private Playlist.PlaylistLoader loader = null;
	volatile private Playlist.PlaylistExpander expander = null;

	// The current playlist, returned by the getter
	private static Playlist currentPlaylist = null;

	// Tracks whether a cancel command has been sent.
	volatile private boolean cancelled = false;

	// The current playlist status
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Gets the current playlist
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives a service instance; it stays null until a load or expand succeeds
		// or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	// Loads the playlist from the file; returns null if it is missing, stale, cancelled or unreadable.
	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		// A cancelled load sets no status here, so the caller's LOADING stays in place.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the file is read, so the age is measured from the moment the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled it neither sets a status nor returns a playlist.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. Example with the
					// default 86,400,000: a file stamped 90,000,000 ms before now is STALE, and so
					// is a file stamped in the future, whose age is negative.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only on this path, which is also the only path that returns
						// a non-null playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Gets the current playlist status
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				// setStatus stores name(), so the stored value round-trips through valueOf back to
				// the same constant.
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves the playlist to the file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to the ERROR_SAVING tail, and the
		// error broadcast then carries whatever filename was passed.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the saver in the loader field matters to onDestroy, which leaves the loader
			// alone while the status is SAVING so that a save is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// save() may throw an IOException without declaring it
				if (false) {
					throw (IOException) null;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(
						"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(
						"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentBroadcast);
				// Returning here keeps the success path from falling through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the inputs were invalid or save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Stores the status in the field and in the shared preferences.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		}
	}

	// Broadcasts an error with the current status.
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the last value passed to setStatus, which is why every caller sets
		// the error status before it calls this method.
		intentBroadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentBroadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentBroadcast);
	}

	// Helper to check if playlist is expanding
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This helper and the next two read the persisted status, so they need only a Context and
		// no running service instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Helper to check if playlist is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Helper to check if playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio214259_PlaylistManager() {
		super("Audio214259_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// Cancellation is done by setting the loader's state directly, the same way
			// onStartCommand does it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Handle commands sent by the Activities and by back-end service.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before any file access, so isLoadingOrExpanding reports
				// true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadFromFile(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful read still yields CANCELLED_LOADING. The expander checked here is
					// whatever an earlier EXPAND on this instance left in the field.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist loaded
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(
									"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed or stale load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentBroadcast);
						}
					} else {
						// Broadcast playlist not loaded
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(
								"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the file was STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentBroadcast.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
						intentBroadcast.putExtra(
								"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentBroadcast);
					}
				} else {
					// A missing or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reading the static into a local fixes which playlist this command expands, even
				// if setCurrentPlaylist is called meanwhile.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;

					// Each of the four ids must name a string-array resource, because the fallback
					// value 0 names no resource.
					int filesResId = intent
							.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypeResId = intent.getIntExtra(
							"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");

					// Either save the playlist after expanding or set as current playlist
					boolean savePlaylist = (!"".equals(filename) &&
							intent.getBooleanExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					Playlist playlist = null;

					// A cancel flagged before the expansion starts ends the command here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander is published through the field before expand runs,
							// so a CANCEL arriving during expansion can reach it.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);

								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.category = current.category;

								playlistExpander.author = current.author;

								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;

								// The result takes category, author, description and image URL
								// from the current playlist and its contents from the four
								// resource arrays.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion wins over any playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast playlist expanded
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(
									"com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the expanded one.
							currentPlaylist = playlist;
							intentBroadcast.putExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentBroadcast);
						}

						if (savePlaylist) {
							// The save runs on this same worker thread after the EXPANDED
							// broadcast and moves the status to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist nothing can be expanded, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	// Cancels the running work as soon as the cancel command arrives.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy on the worker thread,
			// which is how an in-flight load or expand can see the cancel.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, and commands still queued behind the
			// current one are not run.
			stopSelf();
		}
		// CANCEL is still handed to the superclass, so it is queued and later reaches
		// onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
