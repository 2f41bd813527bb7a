/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * it from string-array resources, and saving it. The intent action picks the job, and each outcome
 * goes out as a broadcast. Status lives in a volatile field and is mirrored to shared preferences
 * under the key STATUS, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query it from any ContextWrapper. The resulting playlist sits in a static field: load and expand
 * replace it, while expand and save read it, so an expand needs a prior successful load or
 * setCurrentPlaylist. A cancel intent is handled on the main thread in onStartCommand, which sets
 * flags and cancels the current loader or expander; the worker checks these after each step.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio214211_PlaylistManager extends IntentService {

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio214211_PlaylistManager() {
        super("Audio214211_PlaylistManager");
    }

    /**
     * Static, so it outlives a single service instance and is shared with any code in the package
     * that calls the accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no STATUS key has been written yet. A stored string that is not a
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Only true while the expand branch of onHandleIntent is running, between its EXPANDING and
     * final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so callers treat an expansion as a busy state for loads.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Each load and save replaces these with a new object, so a cancel reaches only the one
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset in this instance, so every later job queued on the
     * same instance sees it.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut off; loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending()))
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio214211_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day; zero or a negative value turns the age check off in
                // loadPlaylist.
                final long maxAge = intent.getLongExtra(Audio214211_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // The result counts only if no cancel flag, cancelled loader or cancelled
                    // expander from this instance is seen; otherwise the playlist is dropped and
                    // the current playlist is left unchanged.
                    if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(pl);
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent, and Expand passes it straight to
                    // getStringArray, so senders must supply real array resource ids.
                    int mediaFilesResId = intent.getIntExtra(EXTRA_MEDIA_FILES_RES_ID, 0);
                    int mediaTitlesResId = intent.getIntExtra(EXTRA_MEDIA_TITLES_RES_ID, 0);
                    int mediaDescriptionsResId = intent.getIntExtra(EXTRA_MEDIA_DESCRIPTIONS_RES_ID, 0);
                    int mediaTrackTypesResId = intent.getIntExtra(EXTRA_MEDIA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio214211_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist(playlist, null) is reached and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Snapshot of the flag so that both decisions below use the same value, even
                    // if a cancel arrives while Expand runs.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                    } else {
                        playlist = Expand(playlist, mediaFilesResId, mediaTitlesResId, mediaDescriptionsResId, mediaTrackTypesResId);
                    }
                    if (cancelledBeforeExpanding) {
                        // Already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            // Same key string as EXTRA_PLAYLIST_ID.
                            i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get that first
                        // and then either SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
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
                // Status is set to SAVING again inside savePlaylist. A null current playlist or
                // filename ends in ERROR_SAVING plus an error broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Loads through a fresh loader and accepts the result only when the file is young enough. For
     * example, with now − timestamp = 3,600,000 ms and the default maxAge of 86,400,000 ms, the
     * playlist is FRESH. A timestamp later than now gives a negative age, so with maxAge > 0 the
     * result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Read before loading, so the time spent loading is not added to the file's age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // A cancelled loader that has not failed sets no status here, so the status stays
                // LOADING and null is returned.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    final long MillisecsSinceModified = now - playlistIo.timestamp;
                    if (maxAge <= 0 || (MillisecsSinceModified >= 0 && MillisecsSinceModified <= maxAge)) {
                        pl = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves through a loader built around the playlist. Success broadcasts SAVED and returns
     * early; every other path, including bad arguments and an IOException, falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(pl);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio214211_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(i);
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
     * Carries the current status so receivers can tell which step failed; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(i);
    }

    /**
     * Copies the current index, repeat and shuffle modes and image URL onto the expander, so the
     * expanded playlist keeps its position and settings. The expander is stored in a field so that
     * onStartCommand and onDestroy can cancel it. Returns null when either the playlist or the
     * resources are null.
     */
    private Playlist Expand(Playlist playlist, int mediaFilesResId, int mediaTitlesResId, int mediaDescriptionsResId, int mediaTrackTypesResId) {
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] mediaFiles = res.getStringArray(mediaFilesResId);
                    String[] mediaTitles = res.getStringArray(mediaTitlesResId);
                    String[] mediaDescriptions = res.getStringArray(mediaDescriptionsResId);
                    String[] mediaTrackTypes = res.getStringArray(mediaTrackTypesResId);
                    expander.currentIndex = playlist.getCurrentIndex();
                    expander.repeatMode = playlist.repeatMode;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.imageUrl = playlist.imageUrl;
                    return expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
                }
            }
        }
        return null;
    }

    /**
     * Intent actions, extras and broadcast actions must match the strings used by senders and
     * receivers exactly; several extras use a different prefix from the actions.
     */
    private static final String EXTRA_MEDIA_FILES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MEDIA_TITLES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_MEDIA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MEDIA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app691273.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_ERROR = "com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.ERROR";

}
