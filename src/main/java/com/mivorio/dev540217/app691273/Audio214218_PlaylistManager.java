/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action and hands off to
 * loadPlaylist and savePlaylist, while expansion builds a new playlist from the current one plus
 * four string-array resources. Each step's status is committed to a private SharedPreferences key
 * so the static is...() checks can read it from other components. The result is held in a static
 * currentPlaylist shared by all instances. A CANCEL intent is acted on in onStartCommand, which
 * flags the active loader and expander directly.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio214218_PlaylistManager extends IntentService {

   /**
    * Name of the preferences file holding the persisted status; setStatus and readStatus must use
    * the same name.
    */
   private static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager";


   private static final String PREF_STATUS = "STATUS";

   // Intent actions
   public static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.CANCEL";

   // Intent broadcasts
   public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.ERROR";

   
   // Intent extra keys
   public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
   /**
    * A long; LOAD uses one day (86,400,000 ms) when it is absent, and a value of zero or less
    * turns the age check off entirely.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Read only by EXPAND, and the save runs only when the playlist was expanded and the filename
    * extra is not empty.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Int ids of string-array resources read by EXPAND; each defaults to 0 when absent.
    */
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   // Active instances
   private volatile Playlist.PlaylistLoader storage;
   /**
    * Volatile because onStartCommand reads these on the main thread to cancel them while
    * onHandleIntent replaces them on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set only by a CANCEL intent and not cleared afterwards, so it stays true for the rest of this
    * instance.
    */
   private volatile boolean cancelled;
   
   /**
    * Shared current playlist across all instances. It is set after a
    * successful load or expansion, or through {@link #setCurrentPlaylist}.
    */
   private static Playlist currentPlaylist;

   /**
    * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


   /**
    * Returns UNKNOWN when nothing has been stored yet. setStatus only ever writes an enum name;
    * Enum.valueOf would throw IllegalArgumentException for any other text.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {

      PlaylistStatus stat = PlaylistStatus.UNKNOWN;

      // Read the last status stored in the preferences, if any
      SharedPreferences settings = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
      if (settings != null && settings.contains(PREF_STATUS)) {
         stat = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return stat;
   }


   static boolean isExpanding(ContextWrapper context) {

      return readStatus(context) == PlaylistStatus.EXPANDING;
   }


   /**
    * Uses the stored status to determine whether a loading or expanding
    * operation is in progress.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {

      PlaylistStatus stat = readStatus(context);
      return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
   }


   static boolean isSavingOrExpanding(ContextWrapper context) {

      PlaylistStatus stat = readStatus(context);
      return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
   }


   static Playlist getCurrentPlaylist() {

      return currentPlaylist;
   }


   static void setCurrentPlaylist(Playlist playlist) {

      currentPlaylist = playlist;
   }


   /**
    * Updates the field and commits synchronously, so a static reader called right after this sees
    * the new value.
    */
   private void setStatus(PlaylistStatus status) {

      this.status = status;

      SharedPreferences settings = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }


   public Audio214218_PlaylistManager() {

      super("Audio214218_PlaylistManager");
   }


   /**
    * The status extra tells receivers which step failed or was cancelled; filename and id extras
    * are added only when non-null.
    */
   private void broadcastError(String filename, String id) {

      final Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if (id != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, id);
      }

      sendBroadcast(intent);
   }


   @Override
   public void onCreate() {

      super.onCreate();
   }


   @Override
   public void onDestroy() {

      // A pending or running loader is marked cancelled unless the status is SAVING, which leaves
      // a save's loader untouched.
      if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
         storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent) {

      if (intent != null) {

         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

            Playlist playlist = null;
            // A null or empty filename skips loading and is reported as ERROR_LOADING in the else
            // branch below.
            if (filename != null && !"".equals(filename)) {

               playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation wins over any result: even a non-null playlist is dropped when the
               // flag or either worker reports cancelled.
               if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);

               } else if (playlist != null) {

                  // Update current playlist and broadcast result
                  if (playlist != null) {
                     final Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The shared playlist is replaced only on this success path; the broadcast
                     // itself carries just the filename.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(loadedIntent);
                  }

               } else {
                  // Status was set by loadPlaylist to STALE, NOT_FOUND or ERROR_LOADING. A failure
                  // reported by the loader without throwing also gives ERROR_LOADING.
                  final Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(notLoadedIntent);
               }

            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Snapshot of the shared playlist; expansion builds from it and currentPlaylist keeps
            // pointing at it until a successful result replaces it.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {

               final String id = oldPlaylist.id;
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean save = (!"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

               // A CANCEL received earlier in this instance stops expansion before any resources
               // are read.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);

               } else if (oldPlaylist != null) {

                  final Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                     if (expander != null) {
                        // Each of the four ids must name a string-array resource.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Retain previous playlist values
                        expander.currentIndex = oldPlaylist.getCurrentIndex();
                        expander.repeatMode = oldPlaylist.repeatMode;
                        expander.shuffleMode = oldPlaylist.shuffleMode;
                        expander.imageUrl = oldPlaylist.imageUrl;

                        // Expand the old playlist with the resource arrays
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                     }
                  }
               }

               if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                  // Cancellation was already reported before expansion began
               } else if ((expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);

               } else if (playlist != null) {
                  // EXPANDED is set before the broadcast; when saving follows, the status moves on
                  // to SAVING and then SAVED or ERROR_SAVING, with a second broadcast.
                  setStatus(PlaylistStatus.EXPANDED);

                  // Broadcast new playlist
                  if (playlist != null) {
                     final Intent expandedIntent = new Intent();
                     expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     sendBroadcast(expandedIntent);
                  }

                  // Also save the playlist to storage once expanded?
                  if (save) {
                     savePlaylist(playlist, filename);
                  }

               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }

            } else {
               // With no current playlist there is nothing to expand, so the error broadcast
               // carries neither filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }

         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared when this intent is handled; a null playlist or
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
         }

      }
   }


   /**
    * Returns a playlist only when the stored copy loaded without failure or cancellation and is
    * fresh. Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, or
    * LOADING when the loader was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

      Playlist playlist = null;

      storage = new Playlist.PlaylistLoader();
      if (storage != null) {
         try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the age.
            final long now = System.currentTimeMillis();
            storage.load(this, filename);

            if (!storage.isCancelled() && !storage.hasFailed()) {
               long age = now - storage.timestamp;
               // With the one-day default (86,400,000 ms), a timestamp two days old gives an age
               // of 172,800,000 and is STALE. A timestamp later than now gives a negative age and
               // is also STALE.
               if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = storage.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            } else if (storage.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }

         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }


   /**
    * A rejected argument or an IOException falls through to ERROR_SAVING and an error broadcast;
    * only a completed save returns early after the SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {

      if (playlist != null && filename != null && !"".equals(filename)) {

         setStatus(PlaylistStatus.SAVING);

         // Replacing storage means a later CANCEL or onDestroy acts on this saving loader rather
         // than on an earlier loading one.
         storage = new Playlist.PlaylistLoader(playlist);
         if (storage == null) {
            return;
         }
         try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            return;

         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   /**
    * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
    * takes effect while onHandleIntent is still busy with an earlier request. The CANCEL intent is
    * still passed to super and queued, and onHandleIntent then ignores it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
               storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
