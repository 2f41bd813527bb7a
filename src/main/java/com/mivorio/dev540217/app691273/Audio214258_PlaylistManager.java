/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. It reports each outcome through broadcasts and through a status name persisted in a
 * private SharedPreferences file. LOAD reads a file through Playlist.PlaylistLoader and stores the
 * result in the static currentPlaylist. EXPAND rebuilds currentPlaylist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it, and SAVE writes
 * currentPlaylist out. The static getters read the persisted status so other components can check
 * progress. A CANCEL intent is handled in onStartCommand on the main thread, which sets the
 * volatile flags that the worker checks after each step.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214258_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this to true, and nothing in this class resets it, so later jobs
     * handled by the same service instance also see it as true.
     */
    private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the last status; setStatus also persists it so that the static
     * getters can read it from any context.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static so the playlist outlives a single intent; EXPAND and SAVE act on whatever
     * LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports done
     * or error right after open. A cancelled load leaves the status as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // The loader is kept in the field so onStartCommand or onDestroy can mark it cancelled
        // while the load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // The time is taken before loading, so the age measures from when the request started
            // rather than from when the read finished.
            long t1 = System.currentTimeMillis();
            try {
                playlistLoader.load(Audio214258_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = t1 - playlistLoader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off, and a negative
                    // age (a timestamp after t1) counts as stale. For example, with the default
                    // 86,400,000 and a file stamped 90,000,000 ms before t1, the age is over the
                    // limit and the status becomes STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = playlistLoader.getPlaylist(Audio214258_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        //file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value that setStatus persisted, so any context in the app can call it without
     * binding to the service; it returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException from save falls through to ERROR_SAVING and an error broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio214258_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously so
     * that getStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers run setStatus first to report the
     * reason; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, this reads the persisted status, which stays at whatever the last job set,
     * including after the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService takes the name of its worker thread in its constructor.
     */
    public Audio214258_PlaylistManager() {
        super("Audio214258_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the file write is not
        // interrupted; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours: 24*60*60*1000 = 86,400,000 ms.
                final long ageMilliSecs = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, ageMilliSecs);
                // This check runs after the load returns because a cancel arrives on the main
                // thread. The service flag, the loader state and the expander state each count as
                // a cancel.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        //save playlist to field
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist get the newly loaded playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                }
                else {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
                    intent2.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent2);
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps the whole job on one playlist even if the static field is
                // replaced while it runs.
                Playlist thisPlaylist = currentPlaylist;
                if (thisPlaylist != null) {
                    final String playlistId = thisPlaylist.id;
                    // The four resource ids come from the intent extras and are passed to
                    // getStringArray as they are, with 0 used when an extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");  //may be null
                    // A null filename passes this empty-string test, so a save is still attempted,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist tmpPlaylist = null;

                    //try processing the playlist files
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    else if (thisPlaylist != null) {
                        //build the expanded playlist from the resource arrays
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is assigned to the field before expand runs so
                            // onStartCommand or onDestroy can cancel it partway through.
                            playlistExpander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                //start with info from thisPlaylist
                                playlistExpander.imageUrl = thisPlaylist.imageUrl;
                                playlistExpander.author = thisPlaylist.author;
                                playlistExpander.category = thisPlaylist.category;
                                playlistExpander.description = thisPlaylist.description;

                                tmpPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the null-result check, so a cancelled
                    // expansion is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (tmpPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);

                    if (tmpPlaylist != null) {
                        //save expanded playlist to field and broadcast success
                        Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast is
                        // sent, so receivers read the new version.
                        currentPlaylist = tmpPlaylist;
                        intent2.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", tmpPlaylist.id);
                        sendBroadcast(intent2);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(tmpPlaylist, filename);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error is
                    // broadcast with neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.SAVE".equals(action)) {
                // This early SAVING status covers the path where savePlaylist rejects its
                // arguments and jumps straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.CANCEL".equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent would only reach it after the running job
        // finished; the worker picks up these flags at its next check.
        if (intent != null && "com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The intent is still passed on, so CANCEL is also queued for onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
