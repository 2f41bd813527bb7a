/*
 * Runs playlist work (load, expand, save and cancel) on the IntentService worker thread, one
 * queued intent at a time, around one static current playlist. Each step writes its progress to
 * the "STATUS" entry of a private SharedPreferences file through setStatus, and the static
 * getStatus helpers read it back from any context. Results go out as broadcasts: loaded, not
 * loaded, expanded or saved, or an ERROR broadcast with the status name plus the filename or
 * playlist id. Expansion works on whatever playlist a load or setCurrentPlaylist left as current,
 * and it can go on to save the result. Cancellation arrives through onStartCommand on the main
 * thread, which flags the running loader or expander.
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

public class Audio214269_PlaylistManager extends IntentService {
	// Current playlist.
	private static Playlist currentPlaylist = null;

	// Playlist loader.
	private volatile Playlist.PlaylistLoader loader;

	// Playlist expander.
	private volatile Playlist.PlaylistExpander expander;

	// Flag indicating we were cancelled.
	private volatile boolean cancelled = false;

	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Create a new manager service instance.
	public Audio214269_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio214269_PlaylistManager");
	}

	// Return the current playlist.
	static Playlist getCurrentPlaylist() {
		// The field is static, so a playlist set by one service instance stays readable after the
		// service stops and a new instance starts.
		return currentPlaylist;
	}

	// Load a playlist from storage.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is kept in a field so that onStartCommand and onDestroy, on the main thread,
		// can mark it cancelled while this worker thread is still loading.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Load from file and get the playlist.
				long now = System.currentTimeMillis();
				// The time is taken before loading, so the age is measured from the start of this
				// load to the loader's stored timestamp.
				loader.load(this, filename);

				// If the loader was cancelled, no status is set here and the caller's LOADING
				// stays; a loader that failed without throwing sets ERROR_LOADING. Null is then
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// A maxAge of zero or less turns the check off; otherwise a timestamp in the
					// future (negative age) also counts as stale. Example: with the one-day
					// default of 86400000 and a timestamp 25 hours old, age is 90000000, which is
					// over the limit, so the status is STALE and the result stays null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null comes back for a stale, missing, failed or cancelled load, and only a FRESH load
		// yields a playlist.
		return playlist;
	}

	// Get the status.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one setStatus writes to. Reading it there
		// rather than from the field lets callers outside the service see the status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev540217.app691273.Audio214269.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// A missing key leaves UNKNOWN. Otherwise the stored enum name, written by
				// setStatus, is turned back into the constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// Set the current playlist.
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	// Save a playlist to storage.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. While the status is SAVING, onDestroy does not
			// cancel it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
				// The return keeps a successful save from reaching the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Set the status.
	private void setStatus(PlaylistStatus status) {
		// The status is kept both in the field and in preferences. commit writes synchronously, so
		// a receiver of the broadcast that follows reads the new status.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app691273.Audio214269.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// Broadcast an error.
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field at send time, so every caller calls setStatus before
		// broadcasting.
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(intent);
	}

	// Check if the playlist is expanding.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Check if the playlist is loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Check if the playlist is saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Service created.
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Service destroyed.
	@Override
	public void onDestroy() {
		// Stop any current operations.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// A load is cancelled by setting the loader's state directly. A save is left to finish
			// because the SAVING check above excludes it.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Handle message.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so status queries see the request
				// as soon as it is handled.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// After loading, cancellation is checked in three places: the manager flag,
					// the loader, and the expander field from an earlier expand in this instance.
					// Any one of them turns the result into CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent statusIntent = new Intent();
								statusIntent
										.setAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_LOADED");
								statusIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist changes only when a load succeeds, and it
								// is set before the broadcast so receivers can read it.
								currentPlaylist = playlist;
								statusIntent
										.putExtra(
												"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(statusIntent);
							}
						} else {
							// The status extra carries the loader outcome: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent
									.putExtra(
											"com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS",
											status.name());
							statusIntent
									.putExtra(
											"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(statusIntent);
						}
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// The id is captured first because the error broadcasts below use it.
					String playlistId = playlist.id;
					// The four resource ids name string arrays that are read together and passed
					// to the expander in the same order.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist expanded;

					// A cancel that arrived before expansion starts is reported here. The check
					// further down keeps it from being reported twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander is stored in the field before it runs, so a CANCEL
							// arriving in onStartCommand can stop it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);

							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The source playlist's title, category, description and image URL
								// are copied so the built playlist keeps them.
								playlistExpander.title = playlist.title;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel seen before expanding was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that read it get the new version.
							currentPlaylist = expanded;
							statusIntent
									.putExtra(
											"com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);
							sendBroadcast(statusIntent);
						}
						if (saveAfterExpanding) {
							// Saving then overwrites EXPANDED with SAVING, followed by SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// Saves whatever is current. A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do.
			}
		}
	}

	// Start the service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// work already running on the worker thread. The flag stays set for the rest of this
			// instance.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
