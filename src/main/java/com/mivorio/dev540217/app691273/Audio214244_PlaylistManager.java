/*
 * Runs load, expand, save and cancel requests for a playlist as an IntentService: onHandleIntent
 * handles each queued intent on a worker thread, while onStartCommand sees a cancel as soon as it
 * arrives. setStatus keeps each step's status in a volatile field and also commits it to
 * SharedPreferences, so the static getStatus helpers can read it from other components. A load or
 * expand that succeeds stores its result in the static currentPlaylist, and a save writes
 * currentPlaylist out. Every outcome is reported by a broadcast with CATEGORY_DEFAULT that carries
 * the filename, the playlist id or the status name.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214244_PlaylistManager extends IntentService {
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile. Nothing in this class resets it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean          cancelled    = false;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it to report the outcome.
     */
    private volatile PlaylistStatus   status       = PlaylistStatus.UNKNOWN;
    /**
     * The expander and the loader below are kept in fields so that onDestroy and onStartCommand
     * can cancel whichever one is running. fileTask is replaced by both loadPlaylist and
     * savePlaylist.
     */
    private volatile PlaylistExpander expandTask = null;
    private volatile PlaylistLoader   fileTask     = null;
    
    /**
     * Static, so it outlives one service instance and callers reach it through getCurrentPlaylist.
     * This class replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214244.PlaylistManager";

    public Audio214244_PlaylistManager() {
        super("Audio214244_PlaylistManager");
    }


    //  STATIC METHODS - BEGIN
    //--------------------------------------------------------------------------------------------


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always written by
     * setStatus from status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups LOADING with EXPANDING, and the next method groups SAVING with EXPANDING, so callers
     * can test for a busy state with one persisted read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    //--------------------------------------------------------------------------------------------
    //  STATIC METHODS - END

   
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is only cancelled when the service is not SAVING, so a save that is underway
     * still completes. The expander is cancelled whether or not a save is running.
     */
    @Override
    public void onDestroy() {
        //If already saving, let it finish...
        //Else if loading, halt loader
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
                fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        //If expanding, halt expander
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in the order they were started. ACTION_CANCEL has already
     * taken effect in onStartCommand before its intent reaches this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before any work starts, so isLoadingOrExpanding already
                // reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // When no maximum age is given, a file older than one day counts as stale.
                long   maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMSec);

                    //Verify loader wasn't cancelled
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set by loadPlaylist. currentPlaylist is
                            // assigned before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bi);
                        }
                    }
                    else {
                        // The broadcast carries the status left by loadPlaylist. That is STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bi);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING and no file access is
                    // tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                boolean savePlaylist = false;
                
                // Expanding works on a local snapshot, so a setCurrentPlaylist call in the
                // meantime does not change the input.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is saved here because playlist is replaced by the expanded result, or
                    // by null, before the outcome is reported.
                    String playlistId = playlist.id;

                    int namesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename still reads the save flag. In
                    // that case savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else if (playlist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The metadata is copied onto the expander before expand is called.
                            // expand takes four parallel string arrays from resources, and build()
                            // returns the new Playlist that replaces the snapshot.
                            expandTask = new PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                expandTask.title = playlist.title;
                                expandTask.author = playlist.author;
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;
                                playlist = expandTask.expand(
                                        res.getStringArray(namesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descsResId),
                                        res.getStringArray(typesResId)
                                    ).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }

                    // The outcome is chosen in this order: an early cancel (already broadcast), a
                    // cancel during expansion, success, and then error for any null result.
                    if (cancelled) {
                        // The cancel was already reported before expanding started.
                    }
                    else if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {                        
                            final Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bi);
                        }
                        
                        // The save runs after the EXPANDED broadcast. savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself, and it reports ERROR_SAVING when no
                // playlist is loaded.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }  

    /**
     * Runs on the main thread when a start request arrives, before super queues the intent for the
     * worker, so a cancel reaches tasks that are already running. super is still called after
     * stopSelf, and the queued cancel intent is then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    //  METHODS - BEGIN
    //--------------------------------------------------------------------------------------------

    //Load playlist
    private Playlist loadPlaylist(String filename, long maxAgeMSec) {
        Playlist playlist = null;

        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // now is taken before load, so the time spent reading the file is not added to the
                // age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long age = now - fileTask.timestamp;
                    if (maxAgeMSec <= 0 || (age >= 0 && age <= maxAgeMSec)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    //Save playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Both input checks fail before SAVING is set, so bad input never shows a saving state.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        // The saving loader replaces fileTask, so onDestroy can tell it is present, and it leaves
        // that loader alone while the status is SAVING.
        fileTask = new PlaylistLoader(playlist);
        if (fileTask != null) {            
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bi);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    //Set status
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    //Broadcast an error status
    private void broadcastError(String filename, String playlistId) {
        final Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(bi);
    }


    //--------------------------------------------------------------------------------------------
    //  METHODS - END

            
    //  BROADCASTS - BEGIN
    //--------------------------------------------------------------------------------------------

    
    private static final String BROADCASTS_PREFIX = "com.mivorio.dev540217.app691273.Audio214244.PlaylistManager.broadcast.";

    /**
     * Broadcast actions are sent with CATEGORY_DEFAULT, so receiver filters need that category as
     * well as the action.
     */
    public static final String BROADCAST_ERROR      = BROADCASTS_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED   = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED    = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
    

    //--------------------------------------------------------------------------------------------
    //  BROADCASTS - END


    //  INTENT EXTRAS - BEGIN
    //--------------------------------------------------------------------------------------------


    private static final String EXTRA_PREFIX = "com.mivorio.dev540217.app691273.PlaylistManager.extra.";

    /**
     * Intent extra keys, used both in requests to this service and in the broadcasts it sends. The
     * resource-id extras name string array resources.
     */
    public static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MSECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";


    //--------------------------------------------------------------------------------------------
    //  INTENT EXTRAS - END


    //  INTENT ACTIONS - BEGIN
    //--------------------------------------------------------------------------------------------


    private static final String ACTIONS_PREFIX = "com.mivorio.dev540217.app691273.Audio214244.PlaylistManager.action.";
    
    /**
     * Actions this service accepts. Only ACTION_CANCEL is handled in onStartCommand; the other
     * actions are handled in onHandleIntent.
     */
    public static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
    public static final String ACTION_LOAD   = ACTIONS_PREFIX + "LOAD";
    public static final String ACTION_SAVE   = ACTIONS_PREFIX + "SAVE";


    //--------------------------------------------------------------------------------------------
    //  INTENT ACTIONS - END
}
