/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a playlist file and checks
 * its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each job reports its outcome as a broadcast and records its progress
 * through setStatus, which keeps the value both in a field and in SharedPreferences so that the
 * static readStatus, isLoading, isSaving and isExpanding can query it from outside the service.
 * The static currentPlaylist links the jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so EXPAND or SAVE needs a prior LOAD or setCurrentPlaylist. A CANCEL intent is handled in
 * onStartCommand instead of being queued, so it can stop the job that is running.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214247_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * which is why it and the fields below are volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can cancel
     * it; loadPlaylist and savePlaylist each replace it with a new one.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander of the latest EXPAND job so that a cancel can reach it while expand runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Falls back to UNKNOWN when nothing has been saved yet; a saved name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in setStatus, or this reads a different file.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return savedStatus;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an EXPAND job may end with a save.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus savedStatus = readStatus(wrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio214247_PlaylistManager() {
        super("Audio214247_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for onHandleIntent one at a time, so a CANCEL that waited
        // in that queue would only arrive after the job it is meant to stop had finished; it is
        // therefore acted on here as soon as it is delivered.
        if ((intent != null) && ("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // The loader is left alone while a save is in progress, and only a loader or expander that
        // is pending or running gets cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // leaves it at LOADING if the loader was cancelled.
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the load is reported as CANCELLED_LOADING even if a playlist came back.
                    if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // STATUS holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        // It is ERROR_LOADING when the loader reports failure without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that later changes to the static field do not affect
                // this job.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing resource extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving happens only when the flag is set and the file name is not empty; for
                    // example, a flag of true with no FILENAME extra gives a null name, which
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = true;
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id and title and
                            // copies its author, category, description and image URL, so only the
                            // track list comes from the resources.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = sourcePlaylist.author;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The status is CANCELLED_EXPANDING here only when the job was cancelled
                    // before the expansion started.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast, and a following save moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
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
            } else if ("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                // An empty currentPlaylist or a missing file name ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else {
                // Cancelling is handled in onStartCommand.
                "com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A loader that was cancelled without failing leaves the status unchanged and
                // returns null, and the caller then reports the cancellation.
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long age = now - this.loader.timestamp;
                    // The && binds tighter than ||, so the file counts as fresh when the check is
                    // off or the age lies between 0 and maxAge; for example, with the default
                    // 86400000 ms a timestamp two hours old gives 7200000 and counts as FRESH,
                    // while a timestamp in the future gives a negative age and counts as STALE.
                    if ((maxAge <= 0L) || (age >= 0L) && (age <= maxAge)) {
                        loadedPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, so the SAVING check
            // in onDestroy applies to this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty file name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included, and the file name and playlist id only when they
     * are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app691273.Audio214247.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
}
