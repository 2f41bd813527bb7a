package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status is written to shared
 * preferences so other components can check it through readStatus without binding to the service.
 */
public class Audio214245_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across the process and outlives this service instance. LOAD and
     * EXPAND replace it; EXPAND needs it to be set already.
     */
    private static Playlist _currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;
    /**
     * Once set by a CANCEL intent, this stays true for the life of this instance, so any LOAD or
     * EXPAND still queued on it ends as cancelled.
     */
    private volatile boolean _cancelled;
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;


    public Audio214245_PlaylistManager() {
        super("Audio214245_PlaylistManager");
    }


    /**
     * Gets the current playlist being used by PlaylistManager.
     *
     * @return The current playlist, will be null if nothing is loaded
     */
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }


    /**
     * Loads a playlist from a filename
     *
     * @param filename The name of the playlist.
     * @param maxAgeMillisecs The maximum age of a valid playlist in milliseconds.  The filetime will
     *                        be compared to the current time and if their age in milliseconds is
     *                        greater than this value then it is considered invalid and not loaded.
     *                        If 0 or a value less than 0 is passed in, the age is not checked.
     * @return A playlist loaded from filename.  Will be null if a playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                _loader.load(this, filename);
                // If the loader was cancelled, no status is set here, so the caller's LOADING
                // status stays and null is returned.
                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    long playlistAge = currentTime - _loader.timestamp;
                    // A negative age (file time in the future) is rejected unless the check is
                    // off. Example: with max 86400000 (24 h), a file 25 h old is STALE and not
                    // read.
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        playlist = _loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (_loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfExc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Checks to see if the playlist is being expanded.
     *
     * @param context The application context. Will typically be an Activity or Application.
     * @return True if PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Checks to see if the playlist is being loaded or expanded.
     *
     * @param context The application context. Will typically be an Activity or Application.
     * @return True if PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Checks to see if the playlist is being saved or expanded.
     *
     * @param context The application context. Will typically be an Activity or Application.
     * @return True if PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Reads the status from shared preferences.
     *
     * @param context The application context. Will typically be an Activity or Application.
     * @return The PlaylistStatus enum value read from shared preferences.  Will return PlaylistStatus.UNKNOWN
     * if no status is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        // The preferences name and the "STATUS" key must match setStatus exactly.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException for a string that is not an enum name.
            // Stored values come from name(), so renaming a PlaylistStatus constant breaks reading
            // values already stored.
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }


    /**
     * Sets the current playlist in the PlaylistManager.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }


    /**
     * Saves a playlist to a filename
     *
     * @param playlist The playlist.
     * @param filename The name of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            _loader = new Playlist.PlaylistLoader(playlist);
            if (_loader == null) {
                return;
            }
            try {
                _loader.save(this, filename);
                saved = true;
                // SAVED and its broadcast happen only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                // Let the world know that we've saved
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then leaves the extra out.
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the current status of PlaylistManager.
     * Stores the status into memory and tries to save it to shared preferences.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // This is stored in memory first because broadcastError reads _status, not the
        // preferences.
        _status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows. Receivers that call readStatus then see the new value.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Broadcasts an error using Intent.
     *
     * @param filename The file name on which the error occurred.  Pass in null if there was no filename.
     * @param playlistId The id of the playlist on which the error occurred.  Pass in null if there was no id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads _status, so callers must call setStatus before broadcastError.
        errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", _status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // Stop loading playlist files

        if ((_status != PlaylistStatus.SAVING) && (_loader != null)
                && ((_loader.isRunning()) || (_loader.isPending()))) {
            _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((_expander != null) && ((_expander.isRunning() || _expander.isPending()))) {
            _expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // Process the intent

            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so readers see it at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 h: 24 * 60 * 60 * 1000 = 86400000 ms.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename != null) && (!"".equals(filename))) {

                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // This catches a CANCEL flagged in onStartCommand, a loader cancelled
                    // directly, or an expander from an earlier EXPAND on this instance that was
                    // cancelled.
                    if (!_cancelled && ((_loader == null) || (!_loader.isCancelled())) && ((_expander == null) || (!_expander.isCancelled()))) {

                        if (playlist != null) {
                            if (playlist != null) {

                                // Let the world know that we've loaded
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is set before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                _currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else {

                            // Enum value is stored in shared preferences
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", _status.name());
                            playlistNotLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // We can't load if we didn't get a filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist.
                Playlist playlist = _currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // A missing resource extra leaves the id at 0, which is never a valid resource
                    // id, so getStringArray throws Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String savePlaylistFileName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist and ends as ERROR_SAVING.
                    boolean saveExpandedPlaylist = ("".equals(savePlaylistFileName) ? false : intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            _expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (_expander != null) {
                                String[] files = resources.getStringArray(playlistFilesResId);
                                String[] titles = resources.getStringArray(playlistTitlesResId);
                                String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                                // This reads the volatile field once, so all the following calls
                                // use the same expander.
                                Playlist.PlaylistExpander expander = _expander;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins even if expand returned a playlist.
                    if ((_expander != null) && (_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {

                            // Let the world know that we've expanded
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast
                            // and before any save.
                            _currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveExpandedPlaylist) {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, savePlaylistFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                savePlaylist(_currentPlaylist, filename);
            }
            else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy.
        if ((intent != null) && ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            _cancelled = true;

            if (_loader != null) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (_expander != null) {
                _expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has a
        // CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
