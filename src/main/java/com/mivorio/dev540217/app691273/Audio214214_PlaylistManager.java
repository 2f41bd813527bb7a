/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. onHandleIntent dispatches on the
 * LOAD, EXPAND and SAVE actions, and an EXPAND can end in a save. CANCEL is caught earlier in
 * onStartCommand, on the calling thread, so it can flag the running loader or expander. Every
 * status change is written both to a field and to SharedPreferences, so other components can poll
 * it through getStatus and the is* helpers. One static playlist is shared between the actions:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214214_PlaylistManager extends IntentService {
    /**
     * Only onStartCommand sets this, to true, and no shown code clears it, so it stays set for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onDestroy and onHandleIntent run on different threads; it mirrors the value
     * that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that onDestroy and a CANCEL can reach whichever loader is
     * in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance; it is read and written without locking from the
     * worker thread and through the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preference has never been written; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            rv = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return rv;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING is included here because an expand can go on to save its result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    public Audio214214_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio214214_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A queued save should not be cancelled
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by assigning its state field directly, so a load is stopped
            // but a queued or running save is left to finish.
            if ( (loader != null) && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
            
        // The expander is cancelled whatever the status, so a save that follows an expansion will
        // not start once expand reports it was cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so only a non-null intent
        // is checked for CANCEL.
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent runs intents in order, so it would not
            // see a CANCEL until the current load or expand had finished.
            if ("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.action.CANCEL".equals(action)) {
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
        
        // The CANCEL intent is still queued by super; onHandleIntent reaches it later and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null or empty filename, a null playlist or an IOException all lead to ERROR_SAVING and an
     * ERROR broadcast carrying the filename; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that onDestroy can see it and, because its status is
            // SAVING, leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(msg);
                    // The return skips the error path below, which runs only when a check fails or
                    // save throws.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first so that broadcastError, which reads it, reports the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(msg);
    }

    /**
     * Returns a playlist only if the load was not cancelled, did not fail and is fresh. A
     * maxAgeMillis of zero or less turns off the age check. If the loader is cancelled, the status
     * stays as the caller set it; if it fails, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rv = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        if (maxAgeMillis <= 0) {
                            rv = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            // Despite its name this is the file's age: with before 1,000,000 and
                            // timestamp 900,000 it is 100,000 ms, which is fresh under the one-day
                            // default of 86,400,000. A negative result means a timestamp in the
                            // future, and that is treated as STALE.
                            long created = before - loader.timestamp;
                            if (created < 0 || created > maxAgeMillis) {
                                setStatus(PlaylistStatus.STALE);
                            } else {
                                rv = loader.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rv;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day; a value of
                // zero or less disables the age check in loadPlaylist.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000);
                // A null or empty path skips loading and is reported as ERROR_LOADING.
                if (path != null && !"".equals(path)) {
                    // Load the saved playlist: null if missing, unreadable or older than the maximum age.
                    Playlist playlist = loadPlaylist(path, maxAgeInMilliseconds);
                    // A cancel from any source counts here, whether it came through the service
                    // flag, the loader or an expander left from an earlier EXPAND, and it turns
                    // the result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load and
                                // before the broadcast, so receivers can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", path);
                                sendBroadcast(msg);
                            }
                        } else {
                            Intent msg = new Intent();
                            msg.setAction("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS", status.name());
                            msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                // A local copy is taken so the source stays fixed even if setCurrentPlaylist
                // changes the static field during the expansion.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                    // Each of the four resource ids defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and this method
                    // does not catch it.
                    final int filesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeId = intent.getIntExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveAfterExpansion = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING; an empty filename turns the save off here.
                    boolean save = (!"".equals(saveAfterExpansion)) && (intent.getBooleanExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // If a CANCEL arrived before this point, nothing is expanded and the source
                    // playlist's id is reported.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if (srcPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes its id and title from the source, and the
                                // next lines copy the rest of the source's metadata into it.
                                expander = new Playlist.PlaylistExpander(srcPlaylist.id, 
                                        srcPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descId);
                                    String[] trackTypeNames = res.getStringArray(trackTypeId);
                                    expander.description = srcPlaylist.description;
                                    expander.imageUrl = srcPlaylist.imageUrl;
                                    expander.author = srcPlaylist.author;
                                    expander.category = srcPlaylist.category;
                                    // The four string arrays are passed to expand together, and
                                    // build produces the new playlist.
                                    playlist = expander.expand(files, titles,
                                            descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked again after expand, because a CANCEL may have
                    // arrived while it ran.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as the shared current
                                // playlist.
                                currentPlaylist = playlist;
                                msg.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(msg);
                            }
                            if (save) {
                                // The save runs after the EXPANDED broadcast, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, saveAfterExpansion);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Reached when nothing has been loaded or expanded yet, so there is no
                    // playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the shared current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev540217.app691273.Audio214214.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
