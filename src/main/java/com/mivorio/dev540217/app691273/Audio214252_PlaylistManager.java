/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The resulting playlist
 * lives in a static field read and written through getPlaylist and setPlaylist, so EXPAND and SAVE
 * act on whatever the last LOAD or EXPAND stored there. Every status change goes through
 * setStatus, which also writes it to private shared preferences so the static readStatus helpers
 * can check progress from any context. CANCEL is handled in onStartCommand on the calling thread,
 * so it can flag the running loader or expander before the queued intent would reach
 * onHandleIntent.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214252_PlaylistManager extends IntentService 
{
	/* mutable state */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within this instance, so once set, any later
	 * LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean		cancelled;
	/**
	 * Replaced by each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Static, so it outlives each service instance; it is always set before the PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast goes out.
	 */
	private static Playlist		currentPlaylist;

	public Audio214252_PlaylistManager() 
	{
		super("Audio214252_PlaylistManager");
	}

	/*
	 * Static accessor for the shared playlist
	 */
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been persisted yet; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences
		(
			"com.mivorio.dev540217.app691273.Audio214252.PlaylistManager",
			MODE_PRIVATE
		);
		if ((statusPrefs != null) && statusPrefs.contains("STATUS"))
		{
			String statusName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
			retVal = PlaylistStatus.valueOf(statusName);
		}
		return retVal;
	}

	/**
	 * These helpers read the persisted status, not the field, so callers need only a context and
	 * no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// Tell the loader that we want the thread to die (we won't wait for it to finish)
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null))
		{
			// The check above skips this while status is SAVING, so a save under way is not
			// flagged; only the loader's state field is set, and no thread is joined.
			if (playlistStore.isPending() || playlistStore.isRunning())
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Tell the expander that we want the thread to die (we won't wait for it to finish)
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.CANCEL".equals(action))
			{
				// Flagged here because onHandleIntent only sees this intent after the current job
				// ends; stopSelf then stops the service, and onDestroy repeats the cancel checks.
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
	    // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
				// The default is 1000*60*60*24 = 86,400,000 ms, one day; a value of 0 or less
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result, so a playlist that loaded just
					// before the cancel is discarded and the shared playlist is not replaced.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio214252_PlaylistManager.setPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Not cancelled but no playlist: the STATUS extra carries what
						// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
						// receivers can tell these cases apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist workingPlaylist = Audio214252_PlaylistManager.getPlaylist();
				Resources resources = null;
				boolean saveAfterExpanding = false;

				if (workingPlaylist != null)
				{
					final String playlistId = workingPlaylist.id;
					// All four array ids must be supplied; the default 0 is not a valid resource
					// id, so getStringArray would throw.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; if saving was requested, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
				
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
					}
					else if (workingPlaylist != null)
					{
						resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
							if (playlistExpander != null)
							{
								// The arrays are passed by position to expand: the files, titles
								// and descriptions ids supply folder names, folder regexes and
								// filename regexes.
								final String[] folderNames = resources.getStringArray(filesResId);
								final String[] folderRegexes = resources.getStringArray(titlesResId);
								final String[] filenameRegexes = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = workingPlaylist.description;
								playlistExpander.imageUrl = workingPlaylist.imageUrl;
								playlistExpander.author = workingPlaylist.author;
								playlistExpander.category = workingPlaylist.category;
								playlist = playlistExpander.expand(folderNames, folderRegexes, filenameRegexes, trackTypes).build();
							}
						}
					}

					// Checked first so that a cancel already reported above is not reported a
					// second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported above
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// The expanded playlist replaces the shared one before the broadcast; an
						// optional save then moves status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio214252_PlaylistManager.setPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports its own errors, including a null shared playlist.
				savePlaylist(Audio214252_PlaylistManager.getPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Creates a new loader on each call and keeps it in playlistStore so CANCEL and onDestroy can
	 * reach it; returns a playlist only when loading was neither cancelled nor failed and the data
	 * passed the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND and not ERROR_LOADING.
			try
			{
				// Read before load, so the age is measured from when loading began.
				long	currentDate = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					boolean tooOld = false;
					if (maxAgeMillis > 0)
					{
						// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
						// the age exceeds the limit and the status is STALE; a timestamp in the
						// future gives a negative age, which is also STALE.
						long playlistAgeMillis = currentDate - playlistStore.timestamp;
						if ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))
						{
							tooOld = true;
							
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (!tooOld)
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// No saved playlist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the status is FRESH. If the loader was cancelled, the status stays LOADING;
		// if it failed, the status is ERROR_LOADING.
		return playlist;
	}

	/**
	 * Any null or empty argument, or an IOException, ends in ERROR_SAVING plus an error broadcast;
	 * only success returns early. The saver replaces playlistStore, so a later CANCEL flags the
	 * saver.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously on the
	 * worker thread, so a readStatus right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persist our status to private shared preferences
		SharedPreferences statusPrefs = getSharedPreferences
		(
			"com.mivorio.dev540217.app691273.Audio214252.PlaylistManager",
			MODE_PRIVATE
		);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status before calling
	 * this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
}
