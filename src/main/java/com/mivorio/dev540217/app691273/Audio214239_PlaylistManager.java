/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each Intent's action, and answers each with a broadcast carrying a filename, playlist
 * id or status extra. Each step records a PlaylistStatus both in an instance field and in private
 * SharedPreferences, so other components can poll progress through the static getStatus helpers
 * without a reference to the service. A loaded or expanded playlist is stored in a static that
 * other code shares, and a save request writes whatever that static holds, so a load or expand
 * must come first for a save to write anything. Cancel Intents are caught in onStartCommand on the
 * main thread, which lets them mark a loader or expander that is already running on the worker as
 * cancelled.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist tasks.
 */
public class Audio214239_PlaylistManager extends IntentService {

    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public Audio214239_PlaylistManager() {
        super("Audio214239_PlaylistManager");
    }

    // these actions should only be sent to this IntentService
    public static final String ACTION_LOAD    = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE    = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND  = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL  = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.action.CANCEL";

    // these extra values are used as keys in the Intent extras
    public static final String EXTRA_STATUS                     = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
    /**
     * Long extra; when it is absent a load treats files older than one day as stale, and a value
     * of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME                   = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
    /**
     * Boolean extra honoured only when the EXTRA_FILENAME string is not empty; a null filename
     * still passes that test, so save runs and reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Integer extras that name string-array resources; each defaults to 0 when absent, and all
     * four arrays are read during an expand.
     */
    public static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";

    // these broadcasts should only be sent by this IntentService
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for bad filenames, cancellations and failed saves or expansions, with the status name
     * and whichever of filename or playlist id is known.
     */
    public static final String BROADCAST_ERROR                  = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file that keeps the last status under PREF_STATUS, so it outlives this
     * instance and can be read by getStatus.
     */
    private static final String     PREFNAME                                = "com.mivorio.dev540217.app691273.Audio214239.PlaylistManager";
    private static final String     PREF_STATUS                             = "STATUS";

    // the "current" playlist is kept in a static so that multiple Activities can access it
    private static Playlist currentPlaylist;
    /**
     * Null until a load or expand succeeds or setCurrentPlaylist assigns a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it, and stop reads it
     * on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the newest loader, created fresh by each load and also by each save; the cancel paths
     * set its state directly.
     */
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistExpander      expander;
    /**
     * Set by a cancel Intent; once true, a finished load is reported as CANCELLED_LOADING and an
     * expand stops before reading any resources.
     */
    private volatile boolean                        cancelled;

    /**
     * Cancels any loading (unless saving) or expanding that is still in progress.
     */
    void stop() {
        // While saving, the loader field holds the save loader, so it is left alone; a pending or
        // running load loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // cancel the current loading request
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // cancel the current expanding request
            expander.cancel();
        }
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any component holding a
     * ContextWrapper; UNKNOWN is returned when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        final SharedPreferences storage = cw.getSharedPreferences(PREFNAME, MODE_PRIVATE);
        if (storage != null && storage.contains(PREF_STATUS)) {
            rv = PlaylistStatus.valueOf(storage.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus rv = getStatus(cw);
        return (rv == PlaylistStatus.LOADING || rv == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus rv = getStatus(cw);
        return (rv == PlaylistStatus.SAVING || rv == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels any outstanding loader or expander before the service is torn down.
        stop();
        super.onDestroy();
    }

    /**
     * Updates the field and the preferences copy together; commit writes synchronously on the
     * calling thread, so the stored value is in place when this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences p = getSharedPreferences(PREFNAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so callers set the status before calling this for
     * receivers to learn which failure happened.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Returns null when the read is cancelled, fails, is stale, is missing or throws. Status is
     * left unchanged on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {
        Playlist rv = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent loading does not add to the
                // measured age.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = millis - loader.timestamp;
                    // With the default one-day limit, a file stamped 25 hours earlier has fileAge
                    // 90,000,000 ms, above 86,400,000, so it is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliSeconds)) {
                        // the file is stale; report this status back to the calling thread
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rv = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // the file isn't found; report this status back to the calling thread
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    private void save(final Playlist playlist, final String filename) {
        boolean successfullySaved = false;
        // A null playlist, as when ACTION_SAVE arrives before any load or expand, or a null or
        // empty filename skips writing and reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The shared loader field now wraps the playlist being written, which is why stop
            // checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    successfullySaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (successfullySaved) {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread once per queued Intent, in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String    filename                = intent.getStringExtra(EXTRA_FILENAME);
                final long      maxAgeMilliSeconds      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // something is wrong with the filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Cancellation is checked after the load returns: the service-wide flag, a
                    // cancelled loader, or an expander cancelled in an earlier request all win
                    // over a playlist that was read successfully.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // we're in the process of dying, or being cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before broadcasting, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell a stale file from a missing or unreadable one by the
                        // status that loadPlaylist set.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding builds on the current playlist; without one the request fails with
                // ERROR_EXPANDING and no playlist id.
                if (currentPlaylist != null) {
                    final String    playlistId                  = currentPlaylist.id;
                    final int       filesResId                  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int       titlesResId                 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int       descriptionsResId           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int       trackTypesResId             = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String    filename                    = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean   saveAfterExpanding          =   !"".equals(filename) &&
                                                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrived earlier ends the request before any resources are
                    // read, and the return skips the result handling below.
                    if (cancelled) {
                        // we're in the process of dying, or being cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its other metadata, so the built playlist keeps them while
                            // its contents come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expand can return after onStartCommand or stop has cancelled the expander;
                    // that case wins over any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        // we're in the process of dying, or being cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, as a load does.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the expanded broadcast, so its result arrives as a
                        // separate PLAYLIST_SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again only when it has something to write; otherwise the status
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each Intent arrives, before super queues it for onHandleIntent,
     * so a cancel can reach a load or expand already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // cancel the current loading request
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // cancel the current expanding request
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which calls stop on the same loader and expander;
                // the cancel Intent is still passed to super below, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
