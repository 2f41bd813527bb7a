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
 * Helper {@link android.app.Service} that handles asynchronous requests to load, expand and save
 * {@link Playlist} objects on a background thread.
 * <p/>
 * Progress and results are broadcast and the status is persisted in {@link android.content.SharedPreferences}.
 */
public class Audio214243_PlaylistManager extends IntentService {
  /**
   * The name is handed to IntentService, which uses it for its single worker thread; requests
   * queued there are handled one at a time, in arrival order.
   */
  public Audio214243_PlaylistManager() {
    super("Audio214243_PlaylistManager");
  }

  /**
   * Get the Current Playlist
   *
   * @return {@link Playlist}
   */
  static Playlist getCurrentPlaylist() {
    // Static and held only in memory: shared by every component in the process, and null again
    // after the process ends until a load, expand or setCurrentPlaylist sets it.
    return currentPlaylist;
  }

  /**
   * Load a {@link Playlist} from the given file.
   *
   * @param filename             filename of the {@link Playlist} to load
   * @param expiryMilliseconds   age beyond which the {@link Playlist} will be considered to be too old and will not be loaded
   * @return                     {@link Playlist} if it was sufficiently recent, or null if too old or not loadable
   */
  private Playlist loadPlaylist(String filename, long expiryMilliseconds) {
    Playlist playlist = null;
    // A fresh loader per call is kept in the field so that a cancel from onStartCommand or
    // onDestroy reaches the load now running.
    playlistStore = new Playlist.PlaylistLoader();

    if (playlistStore != null) {
      try {
        // The start time is taken before loading, so age is measured from when the request began,
        // not from when reading finished.
        long startMilliseconds = System.currentTimeMillis();
        playlistStore.load(this, filename);

        // A cancelled load returns null without touching the status, so it keeps whatever the
        // caller set before.
        if (playlistStore.isCancelled()) return null;
        if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }

        // Example with the default expiry of 86400000: a file modified 90000000 ms before the
        // start has that age and is STALE. A negative age, meaning a timestamp after the start, is
        // also STALE. An expiry of 0 or less accepts any age.
        long ageMilliseconds = startMilliseconds - playlistStore.timestamp;
        if (expiryMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > expiryMilliseconds)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = playlistStore.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException e) {
        // No playlist saved under that filename
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // FileNotFoundException is a subclass of IOException, so its catch must stay first; every
        // other read failure ends here.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Get the status of the {@link Playlist}
   *
   * @param context  context of the calling application
   * @return         status of the {@link Playlist}
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Actual state tracked in SharedPreferences so that it can be read when not bound to Service
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The status is read from SharedPreferences, so any component can query it without binding,
    // and it outlives this service instance.
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant, for example after a constant is renamed.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Set the Current Playlist
   *
   * @param playlist {@link Playlist} to set as the Current Playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save the {@link Playlist} to the given file.
   *
   * @param playlist  {@link Playlist} to save
   * @param filename  filename in which to save the {@link Playlist}
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename is reported as ERROR_SAVING. broadcastError leaves out a null
    // filename but passes an empty one on.
    if (playlist == null || filename == null || "".equals(filename)) {
      // No playlist or filename available to save
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set here as well as in onHandleIntent, so a save started after an expand is also
    // marked as running.
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field while status is SAVING; onDestroy leaves the loader's state alone in that
    // case.
    playlistStore = new Playlist.PlaylistLoader(playlist);

    if (playlistStore == null) return;

    try {
      playlistStore.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Broadcast Playlist saved (for optional listeners)
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set the status of the {@link Playlist}
   *
   * @param newStatus  new status of the {@link Playlist}
   */
  private void setStatus(PlaylistStatus newStatus) {
    // Kept in memory for the broadcasts and also persisted. commit() writes synchronously on the
    // worker thread, so getStatus already sees the new value when the following broadcast goes
    // out.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                                                   Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcast that the requested operation could not be performed.
   * <p/>
   * The {@link PlaylistStatus} will be returned by name in
   * {@link #EXTRA_STATUS}.
   * <p/>
   * The filename of the {@link Playlist} on which the processing was being attempted will
   * be returned in {@link #EXTRA_FILENAME}, if available.
   * <p/>
   * The {@link Playlist} identifier will be returned in {@link #EXTRA_PLAYLIST_ID},
   * if available.
   *
   * @param filename    filename of the {@link Playlist} on which the processing was being attempted, if known
   * @param playlistId  identifier of the {@link Playlist} on which the processing was being attempted, if known
   */
  private void broadcastError(String filename, String playlistId) {
    // EXTRA_STATUS carries the in-memory status, so setStatus must be called before this method or
    // the broadcast reports the previous state.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // PlaylistStatus sent by name
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * Test whether the {@link Playlist} Expander is running
   *
   * @param context  context of the calling application
   * @return         true if the Expander is running
   */
  static boolean isExpanding(ContextWrapper context) {
    // These checks read the persisted status. If the process ends mid-operation, the last stored
    // LOADING, SAVING or EXPANDING value remains until another status is written.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Test whether the {@link Playlist} Loader or Expander is running
   *
   * @param context  context of the calling application
   * @return         true if the Loader or Expander is running
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Test whether the {@link Playlist} Saver or Expander is running
   *
   * @param context  context of the calling application
   * @return         true if the Saver or Expander is running
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() { super.onCreate(); }

  /**
   * The loader's state is set to CANCELLED only when status is not SAVING; the expander is
   * cancelled whenever it is pending or running.
   */
  @Override
  public void onDestroy() {
    // Stop any activity in progress
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent is ignored and sets no status.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, saved playlists up to one day old are accepted; 0 or a negative value
        // accepts any age.
        long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_MILLISECONDS);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);

        // onStartCommand runs on the main thread and may flag a cancel while the load runs, so
        // cancellation is checked after loading. The cancelled flag is never cleared in this
        // instance, so every later request handled here reports cancellation.
        if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          // Broadcast when Playlist has been loaded (for the benefit of any waiting listeners)
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is replaced only on success; a failed or stale load leaves the
            // previous playlist in place.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          }
        } else {
          // Broadcast when Playlist could not be loaded (for the benefit of any waiting listeners)
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come first.
        Playlist emptyPlaylist = currentPlaylist;

        if (emptyPlaylist == null) {
          // No Playlist available to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = emptyPlaylist.id;

        // A missing id defaults to 0, which is not a valid resource, and getStringArray then
        // throws Resources.NotFoundException; all four ids must be supplied.
        int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename       = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename passes this test and then makes
        // savePlaylist report ERROR_SAVING.
        boolean saveCopy      = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist playlist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, emptyPlaylist.id);
          return;
        } else if (emptyPlaylist != null) {
          Resources resources = getResources();

          if (resources != null) {
            // Stored in the field before building, so a cancel arriving on the main thread can
            // stop the build in progress.
            playlistBuilder = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
            if (playlistBuilder != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The expanded playlist keeps the source playlist's timestamp, title, folder and
              // sort order.
              playlistBuilder.description = emptyPlaylist.description;
              playlistBuilder.title = emptyPlaylist.title;
              playlistBuilder.imageUrl = emptyPlaylist.imageUrl;
              playlistBuilder.author = emptyPlaylist.author;

              playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Cancellation is checked before the result, so a cancelled build is reported as cancelled
        // even if it returned a playlist.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Broadcast when Playlist has been expanded (for the benefit of any waiting listeners)
          if (playlist != null) {
            Intent doneIntent = new Intent();
            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the current one, and the optional save below writes
            // this new playlist.
            currentPlaylist = playlist;
            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(doneIntent);
          }
          // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // ends as SAVED or ERROR_SAVING.
          if (saveCopy) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, emptyPlaylist.id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an error.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here since it's handled (out of band) by onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here on the main thread as soon as it arrives, instead of waiting in the
    // queue behind the request it is meant to stop.
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // Cancel any work in progress and stop the service
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   *  Action to cancel the Loader or Expander
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.CANCEL";
  /**
   *  Action to expand a {@link Playlist}. Optionally saves the expanded {@link Playlist}.
   */
  private static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.EXPAND";
  /**
   *  Action to load a saved {@link Playlist}. The saved {@link Playlist} must be no older than the requested maximum age.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.LOAD";
  /**
   *  Action to save the current {@link Playlist}.
   */
  private static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.SAVE";

  /**
   * Broadcast Action: encountered an error that prevented the Loader, Expander or Saver from
   * continuing to operate.
   * <p/>
   * The {@link PlaylistStatus} will be returned by name in
   * {@link #EXTRA_STATUS}.
   * <p/>
   * The filename of the {@link Playlist} on which the processing was being attempted will
   * be returned in {@link #EXTRA_FILENAME}, if available.
   * <p/>
   * The {@link Playlist} identifier will be returned in {@link #EXTRA_PLAYLIST_ID},
   * if available.
   */
  private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.ERROR";
  /**
   *  Broadcast Action sent by the PlaylistManager when it has expanded a {@link Playlist}:
   *  carries the identifier of the expanded Playlist.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   *  Broadcast Action sent by the PlaylistManager when it has loaded a {@link Playlist}:
   *  carries the filename it was loaded from.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   *  Broadcast Action sent by the PlaylistManager if it was unable to load a {@link Playlist}.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   *  Broadcast Action sent by the PlaylistManager when it has saved a {@link Playlist}.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Default maximum age of a saved {@link Playlist}: one day.
   */
  private static final long EXPIRY_MILLISECONDS = 86400000L;

  /**
   * Volatile because these fields are written both on the main thread (onStartCommand, onDestroy)
   * and on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistBuilder;

  /**
   * Name of {@link android.content.SharedPreferences SharedPreferences} XML file that stores the state of this Service.
   */
  private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app691273.Audio214243.PlaylistManager";

  private static final String STATUS = "STATUS";
  private static Playlist currentPlaylist;
}
