/*
 * Runs playlist loading, expanding and saving as queued background work: onHandleIntent picks a
 * branch by the intent action, and each branch records its progress through updateStatus, which
 * keeps the status in a field and in private shared preferences. The outcome is announced by a
 * broadcast carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which a later expand or save reads, so an expand or save
 * sent before any playlist is in place ends in an error status. Cancel requests are acted on in
 * onStartCommand, which flags the service and the live loader or expander; the handlers check
 * these flags after their work returns. The static readers let other components query the stored
 * status without binding to the service.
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

public class Audio214257_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand and ignored when it
     * later reaches the worker queue.
     */
    static final String ACTION_LOAD = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; ERROR always carries EXTRA_STATUS with
     * the name of the status that was just set.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.ERROR";

    /**
     * Prefix shared by every extra key, both for extras read from incoming intents and for extras
     * put into broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev540217.app691273.PlaylistManager.extra";
    public static final String EXTRA_STATUS = EXTRA + ".STATUS";
    public static final String EXTRA_FILENAME = EXTRA + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
    /**
     * Freshness limit for a load; zero or a negative value accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS";
    /**
     * Ids of four string arrays passed to Resources.getStringArray during expansion; each defaults
     * to 0 when the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not an empty string; the save then uses that same
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key that hold the last status name, so readStatus can report it even
     * when this service is not running.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager";
    private static final String PREFS_AM_STATUS = "STATUS";

    private static Playlist currentPlaylist = null;     // shared with the rest of the app; NOT thread-safe

    /**
     * Volatile because cancel handling and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander last created, kept so a cancel or onDestroy can reach it; each load,
     * save or expand replaces the reference and nothing clears it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set only by a cancel request; nothing sets it back to false, so once set it applies to every
     * later intent this instance handles.
     */
    private volatile boolean cancelled = false;

    public Audio214257_PlaylistManager()
    {
        super("Audio214257_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_AM_STATUS))
        {
            String statusStr = settings.getString(PREFS_AM_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Lets other components install the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist; // NOT thread-safe
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist; // NOT thread-safe
    }

    /**
     * These helpers read the persisted status, so they reflect the last updateStatus call; while
     * an expand runs, both isSavingOrExpanding and isLoadingOrExpanding return true.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy; the loader is stopped by setting its state directly, the
        // expander through cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Asks the service to stop, which leads to onDestroy below.
            stopSelf();
        }

        // The cancel intent is still passed on, so it also reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Stays LOADING until loadPlaylist replaces it with FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the int product fits without overflow and
                // widens to long.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is 24 hours
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel flag wins over the load result; a playlist that did load is then
                    // dropped and never becomes current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    {
                        // The playlist becomes currentPlaylist before the LOADED broadcast is
                        // sent, so receivers can read it through getCurrentPlaylist.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else
                        {
                            // The status left by loadPlaylist goes into the broadcast, so
                            // receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                } else
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expands whatever playlist is current at this moment; the intent does not choose
                // it.
                Playlist toExpand = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (toExpand != null)
                {
                    String id = toExpand.id;
                    // Each id is expected to name a string array; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty string is excluded here, so a null filename still lets the
                    // flag be read; savePlaylist then rejects the null itself with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Snapshot of the flag before the work starts; a cancel arriving during
                    // expansion is detected through the expander instead.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else
                    {
                        if (toExpand != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // The expander starts from the current playlist's id and title and
                                // copies its other metadata, while the four arrays supply the
                                // tracks.
                                playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                                if (playlistExpander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = toExpand.description;
                                    playlistExpander.author = toExpand.author;
                                    playlistExpander.category = toExpand.category;
                                    playlistExpander.imageUrl = toExpand.imageUrl;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Outcome order: an early cancel, then a cancel seen by the expander, then
                    // success, otherwise an error; the id captured before expansion is reported.
                    if (cancelledBeforeExpanding)
                    {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    } else if (playlist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio214257_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // and the save runs afterwards, so a requested save overwrites
                            // EXPANDED with SAVED or ERROR_SAVING.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    } else
                    {
                        // Reached when getResources returned null or expansion produced no
                        // playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else
                {
                    // No current playlist exists, so there is no id to report either.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVING is stored even when savePlaylist then rejects its input and sets
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(intent.getAction()))
            {
                /* ignore - handled in onStartCommand() */
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. The status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel from onStartCommand can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from when the request
                // started, not from when the file was read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A cancelled loader leaves the status at LOADING; the caller then sees the cancel
                // and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // cancelled or failed
                    if (!playlistLoader.isCancelled())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                } else
                {
                    // Example: timestamp 1,000 and now 90,000 give age 89,000, fresh under the
                    // default 86,400,000; a timestamp later than now gives a negative age, which
                    // counts as stale unless maxAgeMillisecs is zero or less.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // Caught before the general IOException clause because FileNotFoundException is a
                // subclass of it; a missing file reports NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success sets SAVED and broadcasts SAVED; a null playlist, a null or empty filename, or an
     * IOException from save ends with ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // A loader built from the playlist does the writing; keeping it in the field lets
            // onDestroy see it, though onDestroy does not cancel it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // Set only after save returns normally; an IOException skips the SAVED
                    // broadcast and falls through to the error report.
                    saved = true;
                    updateStatus(PlaylistStatus.SAVED);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bcastIntent);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                return;
            }
        }

        if (!saved)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so stopping during a save does not
        // cancel the write; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Keeps the status in memory and stores it in the shared preferences.
     *
     * @param status the new status
     */
    private void updateStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it;
        // commit writes synchronously, so readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_AM_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when not null, so receivers of ERROR must handle
     * either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcastIntent);
    }
}
