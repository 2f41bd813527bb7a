/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a broadcast and records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so package code can check progress through the static getStatus
 * helpers. Loading reads a named file through Playlist.PlaylistLoader and rejects it as STALE past
 * a maximum age. Expanding builds a new Playlist from four string-array resources through
 * Playlist.PlaylistExpander and may chain into a save. The static currentPlaylist is the shared
 * hand-off: a successful load or expand replaces it, and expand and save read it, so a load,
 * expand or setCurrentPlaylist must set it first. Cancel is caught in onStartCommand on the main
 * thread, which flags the active loader or expander while the worker is still busy.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214271_PlaylistManager extends IntentService {
  public static final String PACKAGE = "com.mivorio.dev540217.app691273.Audio214271";
  public static final String PREFS = PACKAGE + ".PlaylistManager";

  public static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Default freshness limit of 86,400,000 ms (24 hours), used when a load intent carries no
   * max-age extra.
   */
  private static final long DEFAULT_MAX_AGE = 86400000L;

  /**
   * Volatile because onStartCommand and onDestroy flag these objects on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel intent and never cleared in this class, so any later request this instance
   * handles also sees it as true.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance and is shared with package code through the
   * accessors below.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted value rather than the instance field, so callers without a service
   * reference can query it; returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = cw.getSharedPreferences(Audio214271_PlaylistManager.PREFS, MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      retval = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = Audio214271_PlaylistManager.getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = Audio214271_PlaylistManager.getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return Audio214271_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * Uses commit, which writes synchronously, so a getStatus call made just after this returns
   * already sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences pref = getSharedPreferences(Audio214271_PlaylistManager.PREFS, MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor edit = pref.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        edit.commit();
      }
    }
  }

  /**
   * Every failure path reports through here. EXTRA_STATUS carries the current status, so receivers
   * can tell, for example, CANCELLED_LOADING from ERROR_LOADING; the file name and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * Returns a playlist only when status ends as FRESH; otherwise returns null with status STALE,
   * ERROR_LOADING or NOT_FOUND, or leaves status unchanged when the loader reports itself
   * cancelled.
   */
  private Playlist loadPlaylistFile(String fileName, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    // loadPlaylistFile can be cancelled while it's opening or loading, so check
    // after opening.
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long lastModified = loader.timestamp;
          long age = now - lastModified;
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
          // the limit and the result is STALE; a negative age (timestamp in the future) is also
          // stale, and a maxAge of 0 or less accepts any age.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (!loader.isCancelled()) {
          playlist = null;
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        playlist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        playlist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING. Success sets
   * SAVED and sends the saved broadcast; an IOException falls through to the error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    boolean saved = false;
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Storing the loader in the shared field lets a cancel intent reach it, although onDestroy
      // does not cancel it while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          // Broadcast confirmation.
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, fileName);
          sendBroadcast(intent);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  public Audio214271_PlaylistManager() {
    super("Audio214271_PlaylistManager");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      if (Audio214271_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled, so the file write is not interrupted partway; a load or
    // expand that is running or pending is flagged.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Dispatches on the action. Each branch first sets a starting status, so getStatus shows the
   * work in progress, and finishes by sending a broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio214271_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(Audio214271_PlaylistManager.EXTRA_FILENAME);
        // A missing extra gives DEFAULT_MAX_AGE; a caller can pass 0 to accept a playlist of any
        // age.
        long maxAge = intent.getLongExtra(Audio214271_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_AGE);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylistFile(fileName, maxAge);
          // Cancellation is checked first because a cancelled load returns null and would
          // otherwise be reported as not loaded. An expander left cancelled by an earlier expand
          // request also counts.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            // Broadcast confirmation.
            if (playlist != null) {
              Intent confirm = new Intent();
              confirm.setAction(BROADCAST_PLAYLIST_LOADED);
              confirm.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only on success, so a failed load keeps the previous
              // playlist.
              currentPlaylist = playlist;
              confirm.putExtra(EXTRA_FILENAME, fileName);
              sendBroadcast(confirm);
            }
          } else {
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, which is sent in EXTRA_STATUS
            // so receivers can tell the cases apart.
            Intent confirm = new Intent();
            confirm.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            confirm.addCategory(Intent.CATEGORY_DEFAULT);
            confirm.putExtra(EXTRA_STATUS, status.name());
            confirm.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(confirm);
          }
        }
      } else if (Audio214271_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expands whatever playlist was last loaded, expanded or set; with none, the outer else
        // reports ERROR_EXPANDING with no file name or id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          String[] fileArray;
          String[] titleArray;
          String[] descriptionArray;
          String[] trackTypeArray;
          // All four ids must name string-array resources, because getStringArray throws
          // Resources.NotFoundException for an id that does not, including the default 0.
          int files = intent.getIntExtra(Audio214271_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          int titles = intent.getIntExtra(Audio214271_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          int descriptions = intent.getIntExtra(Audio214271_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypes = intent.getIntExtra(Audio214271_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(Audio214271_PlaylistManager.EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty name turns saving off. A missing name (null) still lets
          // saveAfterExpanding be true, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(fileName)) {
            saveAfterExpanding = intent.getBooleanExtra(Audio214271_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before expansion began is reported here, and expansion is
          // skipped.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander is stored in the field before it runs, so a cancel from
              // onStartCommand can reach it mid-expansion; it copies the current playlist's
              // metadata.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                fileArray = res.getStringArray(files);
                titleArray = res.getStringArray(titles);
                descriptionArray = res.getStringArray(descriptions);
                trackTypeArray = res.getStringArray(trackTypes);
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.title = playlist.title;
                expander.author = playlist.author;
                expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
              }
            }
          }
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // A cancel seen before expanding was already reported above.
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // Broadcast confirmation of completion.
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent confirm = new Intent();
              confirm.setAction(BROADCAST_PLAYLIST_EXPANDED);
              confirm.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast is sent, so receivers calling
              // getCurrentPlaylist see the expanded playlist.
              currentPlaylist = expandedPlaylist;
              confirm.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(confirm);
            }
            // The save runs on the same worker thread after the EXPANDED broadcast, so receivers
            // get EXPANDED first and then SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (Audio214271_PlaylistManager.ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and handles a
        // null playlist or file name.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(Audio214271_PlaylistManager.EXTRA_FILENAME);
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, fileName);
      } else if (Audio214271_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Shouldn't happen - under normal circumstances, we would expect to
        // intercept this action in onStartCommand above, and stop the service
        // before it's actually handled.
      }
    }
  }
}
