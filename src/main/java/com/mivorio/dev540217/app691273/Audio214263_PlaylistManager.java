/*
 * Runs playlist work as a queued background service. Load intents read a saved playlist from a
 * file and check its age, expand intents rebuild the cached playlist from four string-array
 * resources and can then save it, and save intents write the cached playlist to a file. Each step
 * records its progress through setStatus, which keeps the value in memory and also commits it to
 * shared preferences, so the static readStatus helpers can report it to other components. Results
 * go out as broadcasts, and a successful load or expand replaces the static cached playlist before
 * broadcasting, so an expand needs a playlist already cached by a load or by setCurrentPlaylist.
 * Cancel intents take effect in onStartCommand on the main thread, because onHandleIntent takes
 * intents one at a time and would only see a cancel after the current job ends.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev540217.app691273.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app691273.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app691273.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214263_PlaylistManager extends IntentService {
    /**
     * Preferences file and key that hold the status as an enum constant name; setStatus writes it
     * and readStatus parses it back.
     */
    static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the
     * status name in EXTRA_STATUS so receivers can tell which step failed and why.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.ERROR";
    
    /**
     * LOAD, EXPAND and SAVE run in onHandleIntent on the worker thread, while CANCEL takes effect
     * in onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.CANCEL";
    
    /**
     * FILENAME names the source file for LOAD and the target file for SAVE and for saving after an
     * expand; the four resource-id extras choose the string arrays an expand reads.
     */
    static final String EXTRA_FILE_NAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static so the playlist outlives one service instance, since an IntentService stops once its
     * queue is empty; volatile because other threads read it through getCurrentPlaylist.
     */
    private static volatile Playlist cachedPlaylist;
    /**
     * In-memory copy of the last status set here, used to fill broadcast extras; other components
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are kept in fields so onStartCommand and onDestroy, which run on the
     * main thread, can cancel work that the worker thread is doing.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so once it is set every later load or expand
     * handled by this service instance reports as cancelled.
     */
    private volatile boolean cancelRequested;
    
    public Audio214263_PlaylistManager() {
        super("Audio214263_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name goes through
     * valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
           status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return cachedPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so any component can call it
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }
    
    /**
     * During an expand that saves afterwards, the status moves from EXPANDING to SAVING, and this
     * stays true through both phases.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }
    
    /**
     * Seeds the cache that ACTION_EXPAND and ACTION_SAVE both read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }
    
    /**
     * The status comes from the instance field, so callers set the failure status first; the file
     * name and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorNotice = new Intent();
        errorNotice.setAction(BROADCAST_ERROR);
        errorNotice.addCategory(Intent.CATEGORY_DEFAULT);
        errorNotice.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorNotice.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            errorNotice.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorNotice);
    }
    
    /**
     * Runs the loader synchronously and maps its outcome to a status: FRESH returns the playlist,
     * while STALE, NOT_FOUND and ERROR_LOADING return null.
     */
    private Playlist loadPlaylist(
            final String fileName, final long maxAgeInMillis) {
        Playlist playlist = null;
        // Stored in the field so that a cancel arriving during the load can mark it cancelled.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent inside load does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Reads the playlist only when the load neither runs nor failed; a failed load sets
                // ERROR_LOADING, otherwise null is returned and status is left as it was.
                if (!loader.isRunning() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A zero or negative max age turns the age check off. Otherwise the timestamp
                    // must lie between max age ago and now: with the one-day default, a file
                    // stamped two hours ago (age 7,200,000 ms) is FRESH, one stamped two days ago
                    // is STALE, and one stamped in the future, giving a negative age, is also
                    // STALE.
                    if (maxAgeInMillis <= 0 
                            || (playlistAge >= 0 
                                    && playlistAge <= maxAgeInMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader used for saving is left alone; otherwise any loader still pending or running,
        // and any unfinished expander, is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING 
                && loader != null 
                && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null 
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before loading so that isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = 
                    intent.getStringExtra(EXTRA_FILE_NAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist leaves its outcome in status. The check that follows lets a
                    // cancel flag, a loader still running, or an expander cancelled earlier in
                    // this instance override that outcome with CANCELLED_LOADING.
                    final Playlist playlist = 
                        loadPlaylist(fileName, maxAge);
                    // a cancel may have come in while loading
                    if (!cancelRequested
                            && (loader == null || !loader.isRunning()) 
                            && (expander == null 
                                    || !expander.isCancelled())) {
                        // Non-null only on a FRESH load; the cache is replaced before the
                        // broadcast so receivers calling getCurrentPlaylist see the new playlist.
                        if (playlist != null){
                            if (playlist != null) {
                                Intent loadedNotice = new Intent();
                                loadedNotice.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedNotice.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                cachedPlaylist = playlist;
                                loadedNotice.putExtra(EXTRA_FILE_NAME, fileName);
                                sendBroadcast(loadedNotice);
                            }
                        } else {
                            // The status extra tells receivers why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notLoadedNotice = new Intent();
                            notLoadedNotice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedNotice.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            notLoadedNotice.putExtra(EXTRA_STATUS, status.name());
                            notLoadedNotice.putExtra(EXTRA_FILE_NAME, fileName);
                            sendBroadcast(notLoadedNotice);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name fails here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the cached playlist; when none is cached the expand fails at once with
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = cachedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0, which names no resource, so all four extras must be
                    // supplied for getStringArray to find the arrays.
                    final int filesResId = 
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = 
                        intent.getStringExtra(EXTRA_FILE_NAME);
                    // A missing file name is not caught here, so a requested save reaches
                    // savePlaylist with null and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(saveFileName)
                                    && intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expanding begins skips the work and is reported
                    // straight away.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is built from the cached playlist's id, title and
                            // metadata. The result of build becomes the local playlist, and the
                            // cache stays unchanged until success is confirmed below.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] playlistFiles = 
                                    resources.getStringArray(filesResId);
                                String[] playlistTitles = 
                                    resources.getStringArray(titlesResId);
                                String[] playlistDescriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes =
                                    resources.getStringArray(trackTypesResId);
                                PlaylistExpander activeExpander = expander;
                                activeExpander.description = playlist.description;
                                activeExpander.imageUrl = playlist.imageUrl;
                                activeExpander.author = playlist.author;
                                activeExpander.category = playlist.category;
                                Playlist builtPlaylist = activeExpander
                                        .expand(playlistFiles,
                                                playlistTitles,
                                                playlistDescriptions,
                                                playlistTrackTypes)
                                        .build();
                                playlist = builtPlaylist;
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the early cancel above has already been reported
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // On success the cache is replaced before broadcasting; a requested save
                        // then moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedNotice = new Intent();
                            expandedNotice.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedNotice.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            cachedPlaylist = playlist;
                            expandedNotice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedNotice);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        // Reached when resources or the expander were unavailable, or when build
                        // returned null.
                        setStatus(
                                PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is cached; with no cached playlist or no file name, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra(
                        Audio214263_PlaylistManager.EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * load or expand already under way on the worker thread. The cancel intent is still passed to
     * super and queued.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, 
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replaces the loader field with one holding the playlist and writes it synchronously. Success
     * sets SAVED and broadcasts; a null playlist, a null or empty name, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, 
                final String fileName) {
        if (playlist  != null
                && fileName != null
                && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedNotice = new Intent();
                savedNotice.setAction(BROADCAST_PLAYLIST_SAVED);
                savedNotice.addCategory(Intent.CATEGORY_DEFAULT);
                savedNotice.putExtra(EXTRA_FILE_NAME, fileName);
                sendBroadcast(savedNotice);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Updates the field and the preferences together; commit writes synchronously, so the static
     * readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
