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
 * Work runs one intent at a time on the IntentService worker thread, while onStartCommand runs on
 * the main thread. The fields are volatile because both threads read and write them.
 */
public class Audio214225_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value setStatus wrote to shared preferences; the error and not-loaded
     * broadcasts report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio214225_PlaylistManager() {
        super("Audio214225_PlaylistManager");
    }

//Data
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty.
     * Load and expand set it, while save and expand read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status is stored in preferences so that activities can query it through getStatus after
     * the service has gone.
     */
    private static final String PLAYLIST_MANAGER_STATE
        = "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager";
    static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /** Returns the playlist manager status last stored in the shared preferences.
        @param context A context wrapper, such as an Activity or an Application.
        @return The stored status, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            String statusstr = prefs.getString(PLAYLIST_MANAGER_STATUS,
                PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusstr);
        }
        return status;
    }

    /** Returns true if the stored status shows that a prepackaged playlist is being expanded.
        @param context A context wrapper, such as an Activity.
        @return True if the stored status is EXPANDING.
    */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the stored status shows that a saved playlist is being loaded or a
        prepackaged playlist is being expanded.
        @param context A context wrapper, such as an Activity.
        @return True if the stored status is LOADING or EXPANDING.
    */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the stored status shows that a playlist is being saved or a
        prepackaged playlist is being expanded.
        @param context A context wrapper, such as an Activity.
        @return True if the stored status is SAVING or EXPANDING.
    */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a save under way is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                    (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static final String ACTION_FLAG = "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.action";

    /*
        Action to load a playlist asynchronously in a separate thread.

        The filename to load is passed in the FILENAME extra.

        The playlist's maximum age (in milliseconds) is passed in the MAX_AGE_MILLISECS extra.

        If the playlist could not be loaded, a PLAYLIST_NOT_LOADED broadcast is sent to
        provide the status and filename.

        When the playlist has been loaded successfully, a PLAYLIST_LOADED broadcast
        is sent, along with the filename.
     */

    static final String ACTION_LOAD = ACTION_FLAG + ".LOAD";

    /*
        Action for saving a playlist asynchronously in a separate thread. Invoke this action
        to save a playlist after preloading a prepackaged playlist from resources and modifying it
        or creating it via resources (preloading from) and then modifying it yourself.

        The filename to save to is passed in the FILENAME extra.

        If any error occurs saving the playlist, an ERROR broadcast is sent.

        If the playlist was saved successfully, a PLAYLIST_SAVED broadcast
        is sent, along with the filename.
     */

    static final String ACTION_SAVE = ACTION_FLAG + ".SAVE";

    /*
        Action for expanding (pre-loading) a playlist from prepackaged resource files.

        The extras:
        The resource ID of the array of filenames for the tracks should be passed in the
        FILES_RES_ID extra.
        The resource ID of the array of titles for the tracks should be passed in the
        TITLES_RES_ID extra.
        The resource ID of the array of descriptions for the tracks should be passed in the
        DESCRIPTIONS_RES_ID extra.
        The resource ID of the array of track types for the tracks should be passed in the
        TRACK_TYPES_RES_ID extra.

        If any error occurs expanding the playlist, an ERROR broadcast is sent.

        If the playlist was expanded successfully, a PLAYLIST_EXPANDED broadcast is sent along
        with the playlist ID.
     */

    static final String ACTION_EXPAND = ACTION_FLAG + ".EXPAND";

    /*
        Action to cancel loading or expanding a playlist asynchronously in a separate thread.

        If using ContextWrapper.startService(Intent) to run this IntentService, it is SAFE to
        call this action to cancel the operation which would otherwise execute in a background
        thread, simply by calling context.startService(Intent) passing an intent with this action
        set.
     */

    static final String ACTION_CANCEL = ACTION_FLAG + ".CANCEL";

    static final String EXTRA_FLAG = "com.mivorio.dev540217.app691273.PlaylistManager.extra";

    static final String EXTRA_FILENAME = EXTRA_FLAG + ".FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_FLAG + ".MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_FLAG + ".FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_FLAG + ".TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_FLAG + ".DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_FLAG + ".TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_FLAG + ".SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_FLAG + ".STATUS";

    private static final String BROADCAST_FLAG
        = "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast";

    static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_FLAG + ".PLAYLIST_ID";

    static final String BROADCAST_ERROR = BROADCAST_FLAG + ".ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_FLAG + ".PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_FLAG + ".PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_FLAG + ".PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_FLAG + ".PLAYLIST_SAVED";

    /**
     * ACTION_CANCEL is acted on here, on the main thread, without waiting behind queued work. The
     * super call still queues the intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so later load or expand intents handled by this
                // instance also report as cancelled.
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
    protected void onHandleIntent(Intent intent) {
        //Accepted actions: ACTION_LOAD, ACTION_SAVE, ACTION_EXPAND
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                //Use EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS to load the playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // fits in an int without overflow.
                final long MILLISEC_PER_DAY = 24 * 60 * 60 * 1000;
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
                // A null or empty filename gives ERROR_LOADING and an error broadcast without
                // creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // These checks take precedence over a non-null result, so the playlist is not
                    // published when any of them holds.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistSaved = new Intent();
                            playlistSaved.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            playlistSaved.putExtra(Audio214225_PlaylistManager
                                .EXTRA_FILENAME, filename);
                            sendBroadcast(playlistSaved);
                        }
                    } else {
                        //status has already been set
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String playlistId = null;
                // Expansion needs an existing current playlist, whose id, title, description,
                // image, author and category seed the expander. Without one it ends in ERROR_EXPANDING
                // with no ids.
                Playlist oldPlaylist = Audio214225_PlaylistManager.getCurrentPlaylist();
                int filestrarrayid, titlestrarrayid, descrstrarrayid, trackstrarrayid;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing extra gives id 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    filestrarrayid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlestrarrayid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrstrarrayid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackstrarrayid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);
                            if (expander != null) {
                                String[] fileListCloned
                                    = resources.getStringArray(filestrarrayid);
                                String[] titleListCloned
                                    = resources.getStringArray(titlestrarrayid);
                                String[] descrListCloned
                                    = resources.getStringArray(descrstrarrayid);
                                String[] trackListCloned
                                    = resources.getStringArray(trackstrarrayid);
                                //Copy description, image, author and category when expanding
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.category = oldPlaylist.category;
                                playlist = expander.expand(fileListCloned, titleListCloned,
                                    descrListCloned, trackListCloned).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, so nothing is published.
                    if (cancelled) {
                        //Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistExpanded.putExtra(Audio214225_PlaylistManager
                                .BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        // The save runs on this worker thread after the EXPANDED broadcast, and
                        // its SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            //savePlaylist will handle its own error as there can ONLY be one error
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
                setStatus(PlaylistStatus.SAVING);
                //Use EXTRA_FILENAME to save the playlist
                Playlist playlist = Audio214225_PlaylistManager.getCurrentPlaylist();
                // Whatever playlist is current gets saved; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Already taken care of in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH, and null otherwise. The loader is
     * stored in the field so that cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long lastModified;
                // The timestamp is taken before loading, so the time spent loading does not add to
                // the age.
                long currentTimestamp = System.currentTimeMillis();
                loader.load(Audio214225_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;
                    long age = currentTimestamp - lastModified;
                    // A maxAgeMillisecs of zero or less turns off the staleness check, and a
                    // negative age (a modification time in the future) counts as stale. For
                    // example, with one day allowed, a file modified 25 hours ago has age
                    // 90,000,000 > 86,400,000 and is STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Audio214225_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                //No existing playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Exactly one broadcast goes out: PLAYLIST_SAVED if save returns, or ERROR with ERROR_SAVING
     * for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel reaches the save loader; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio214225_PlaylistManager.this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so that broadcasts report the new status. commit() writes
     * synchronously, so getStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so receivers get the reason for the error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
