/*
 * Runs a playlist screen with player controls that drives a separate audio service and keeps a
 * local playlist in step with it. onStart binds to the audio service and registers three broadcast
 * receivers, and onStop undoes all of it; because binding is asynchronous, almost every method
 * checks audioService for null before using it. The playlist comes either straight from resource
 * arrays or from a playlist manager service that loads, expands and saves it and reports back by
 * broadcast, handing the result over through a static getter. Shuffle and repeat modes live in
 * shared preferences and are pushed into both playlists and the service. Context-menu actions
 * cover track info dialogs, sharing, cache downloads and setting a track as ringtone, notification
 * or alarm sound after permission checks.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev540217.app691273.AudioService.PlaybackState;
import com.mivorio.dev540217.app691273.Playlist.ExpandMode;
import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;
import com.mivorio.dev540217.app691273.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev540217.app691273.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as both the item-click and
 * context-menu listener of the PlaylistAdapter, since refreshPlaylistView passes this activity for
 * all three roles when it creates the adapter.
 */
public class Audio214217 extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether a
     * parent is reachable under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

    private static boolean firstRun = true;

    // General states
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded through
     * the playlist manager; it then decides whether onStop saves, onRestart reloads, and whether
     * the refresh menu item exists. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by whichever of onServiceConnected or refreshPlaylistView can serve it first: each
     * one starts track 0 and clears the flag, so playback is requested at most once. onCreate
     * resets it to false.
     */
    private boolean pendingPlayback;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable and
     * saved in the instance state.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it
     * survives recreation; the receiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    /**
     * The refresh menu item, or null before the menu exists or when needRefresh removed it; start
     * and stop of the refresh animation both depend on it.
     */
    private MenuItem refreshItem;
    /**
     * Deferred-start flag: true means the refresh spinner should be shown as soon as refreshItem
     * exists. startRefreshAnimation sets it when the menu is not ready, and onCreateOptionsMenu
     * acts on it.
     */
    private boolean refreshAnimating;

    // Normal player fields
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheEntry;
    /**
     * Toolbar background colour copied to the music controls bar once onToolbarSwatchReady
     * delivers a real colour.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused-time blink: each blinker tick shows the time view when true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Holds which sound type (1 ringtone, 2 notification, 3 alarm) is waiting on a permission
     * step; -1 means nothing pending. It survives the trip to the system write-settings screen so
     * onActivityResult can resume the request.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position paired with pendingPermissionType; -1 means none. Both are reset together
     * after every permission outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * Passed to StringUtils.getAppName when a share message has to fall back to the app name.
     */
    int shareIconRes = -1;

    // Player service
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The bound service instance, set in onServiceConnected and only cleared in onDestroy, so it
     * can outlive the binding flag.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and unbinding or disconnection.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; it stops onStart from binding twice while the first
     * connection is still pending, and makes onStop unbind a pending bind too.
     */
    private boolean serviceStarting = false;

    // Cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Non-null exactly while registered: onStart registers only when null and onStop unregisters
     * and nulls it, which keeps register and unregister calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast reused by showToast so a fresh message replaces the previous one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * These capability flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected will carry out.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean shareMenuVisible = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it never
     * reports into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for active icons and control texts, recomputed by applyToolbarTheme.
     */
    private int iconTint = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from iconTint
     * through the toolbar theme.
     */
    private int dimmedTint = -536870913;

    /**
     * Dialog ids for the managed showDialog/removeDialog calls; DIALOG_TRACK_INFO shows the
     * details and DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; it is saved in the instance state
     * and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the info dialog shows; each empty or null value hides its heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null only while a fetch is pending. It is saved as
     * a parcelable so a recreated activity knows a fetch was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose metadata fetch failed with code -1 or -3; isNewHtml refuses to fetch
     * that URL again. Volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Communication with Audio Service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceRef; audioService must be set before
            // updateSeekBar, which reads it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused gets the blinking time display straight away.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists: an empty service receives this activity's playlist; a service
            // holding a matching playlist keeps its own instance, which the activity and adapter
            // then adopt so both sides share one object and its current index; a service playing
            // some other playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Hand the current playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    // Both branches reset the start position and turn autoplay off so merely
                    // binding never starts playback.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The audio service already has the same playlist; use its instance.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter must point at the adopted instance too, otherwise the list would
                    // keep drawing the activity's discarded copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A playback request made before the service was bound is served here once.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // Indicators are refreshed now because the mode getters may fall back to the playlist
            // or service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService itself remains referenced until onDestroy.
            serviceBound = false;
        }
    };

    // Communication with Audio Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the cache service from the binder and asks it to load its data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Audio214217_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Mirrors playback broadcasts into the controls, but only while the bound service is playing
     * this activity's playlist; broadcasts about any other playlist are ignored so they cannot
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the extra is missing.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing: refreshes the seek bar (which also schedules progressUpdater),
                        // shows the pause button and stops blinking; the view is forced visible
                        // because the blinker may have stopped in its hidden phase.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: shows the play button and starts the time display blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped: onStop nulls seekBar, so it is looked up again before the
                        // position and time are reset to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text,
                            // which is left in place.
                            if (statusText != null && !statusText.equals(Audio214217.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing: shows the service's now-playing text and the pause button and
                        // resets the position, so the bar starts from zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows draw per-track playback state, so every state change redraws the whole
                    // list.
                    android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(com.mivorio.dev540217.app691273.TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(Audio214217.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio214217.this.getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcomes of the LOAD, EXPAND and SAVE requests that loadPlaylist,
     * expandPlaylist and savePlaylist send to the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is refreshed only if
                // it has no playlist or its playlist matches the old one, so a service playing
                // something else is not switched.
                boolean refreshAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap and reapplied afterwards so the loaded playlist
                // follows the current preferences instead of whatever modes it was stored with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Playlist may have changed. Put in the newest version.
                Playlist newPlaylist = Audio214217_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the current track index and playback state over to the new instance
                    // before the list is redrawn.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-sync the seek bar with the new instance, and resume blinking if playback
                    // of this playlist is paused.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        // Blink the current time to show that playback is paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as after loading but without saving here, because expandPlaylist
                // already asks the manager to save after expanding; the refresh spinner is stopped
                // in every outcome of this branch.
                boolean refreshAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();

                // Playlist may have changed. Put in the newest version.
                Playlist newPlaylist = Audio214217_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorType);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and with what
     * the audio service is really doing; the activity field must be assigned before execute
     * because every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio214217 activity;

        @Override
        protected final Object doInBackground(Object[] urls) {
            boolean requiresUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When the cache is disabled, isFileOnDevice stays false below, so every
                // downloaded record is marked as not downloaded.
                boolean storageAvailable = CacheSettings.isCacheEnabled();

                boolean useCaching = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // nowPlayingItem is an empty placeholder when the service plays another
                    // playlist, so isSameAs fails for every row in that case.
                    boolean servicePlaylistHasThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = servicePlaylistHasThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    // Cancellation is checked on every iteration so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                        // Update cache information for items.
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A record that claims a download but whose file no longer exists is
                            // reset to not downloaded.
                            if (cacheItem.downloaded) {
                                // Downloaded. Make sure that the file still exists.
                                boolean isFileOnDevice = false;
                                if (storageAvailable) {
                                    isFileOnDevice = activity.isCachedFileOnDevice(fromUri);
                                }
                                if (!isFileOnDevice) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    requiresUpdate = true;
                                }
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // Queued items are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (useCaching && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) {
                                // Marked as playing, but is the audio service playing it?
                                if (!servicePlaylistHasThisPlaylist || !isNowPlayingItem) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    requiresUpdate = true;
                                }
                            }
                        }
                        // The now-playing row gets its real status: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves it unchanged. For
                        // example, a streamed item that is playing becomes STREAMING.
                        if (servicePlaylistHasThisPlaylist && isNowPlayingItem) {
                            // Is the audio service playing this item right now?
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    requiresUpdate = true;
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    requiresUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                requiresUpdate = true;
                            }
                        }
                    }
                } else {
                    // Update cache information for items, without reference to now-playing item.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                // Downloaded. Make sure that the file still exists.
                                boolean isFileOnDevice = false;
                                if (storageAvailable) {
                                    isFileOnDevice = activity.isCachedFileOnDevice(fromUri);
                                }
                                if (!isFileOnDevice) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    requiresUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(requiresUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean requiresUpdate = (Boolean) result;
            if (!isCancelled() && requiresUpdate && activity.playlistView != null) {
                // Ensure that items present in cache are updated.
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible, giving a one-step
     * blink; callers that stop it force the view visible again because it may stop on the hidden
     * phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself 1000 ms
     * later for as long as the service is playing; once playback stops the loop ends until
     * updateSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown; ProgressBar clamps the progress into its
                    // range, so the bar sits at zero and the label shows 0:00.
                    if (progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime(com.mivorio.dev540217.app691273.TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the saved dialog and refresh flags before the playlist logic, because they
        // decide the max age handed to loadPlaylist and whether the spinner is shown.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214217_activity_title);

        // The controls are inflated from a ViewStub; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null) {
                // Could not inflate.
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list layout manager is kept in a field so savePlaylistState and refreshPlaylistView
        // can read and restore the scroll position.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance if the size of the RecyclerView does not change
        // with data changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean wasTrackInfoTaskGettingShoutcastInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a metadata fetch was in flight when the old instance
            // went away.
            if (trackInfoItem != null) {
                wasTrackInfoTaskGettingShoutcastInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlayback = false;
        // If the manager is idle, the playlist is either requested from it (expandable case) or
        // built directly; if it is busy, the registered receiver will deliver its result.
        if (!Audio214217_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio214217_track_types, R.array.Audio214217_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms passed as the maximum age of a stored
                // playlist.
                long maxExpandingTime = 60 * 60 * 24 * 1000;  // One day.
                // A track info dialog that was showing or being fetched sends a max age of 0
                // instead.
                if (showingTrackInfo || wasTrackInfoTaskGettingShoutcastInfo) {
                    maxExpandingTime = 0;
                }
                loadPlaylist(maxExpandingTime);
            } else {
                // Non-expandable playlists are built in place from the four resource arrays, with
                // the stored modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio214217/playlist_691273_540217_214217";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio214217_track_files,
                        R.array.Audio214217_track_titles,
                        R.array.Audio214217_track_descriptions,
                        R.array.Audio214217_track_types);
                trackBuilder.expandMode = ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity already restored both
                // flags from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214217_track_types, R.array.Audio214217_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner may only be flagged here, since the menu usually does not exist yet
            // during onCreate.
            if (Audio214217_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the hardware volume keys adjust the application volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive tints from the toolbar theme instead of a given text
        // colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        // Binds with a START action and BIND_AUTO_CREATE; serviceStarting blocks a second bind
        // while the first connection is still pending.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; on API 33 and above
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, older versions
            // use the two-argument form.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }

        // Before the service connects this only disables the seek bar, since
        // isPlayingCurrentPlaylist needs a service.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the first fully visible row and the playback position so refreshPlaylistView can
        // restore them later.
        super.onPause();
        // Save the list position.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips saving while the manager is already saving or expanding, so two writes of the same
        // playlist file do not overlap.
        if (playlistExpandable) {
            if (!Audio214217_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled first so the task cannot report after the service and views are gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a pending bind as well as an established one, since serviceStarting is set
        // before the connection arrives.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next lookup after a restart finds the current views instead of stale
        // references.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist itself travels through the manager's static setter, and the intent carries only
     * the file name, so the setter must run before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.SAVE", null,
                this, Audio214217_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214217_playlist.json");
        Audio214217_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any metadata fetch and stops the blinker so no callback or tick touches the
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controllerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controllerLayout != null) {
                controllerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen; if the permission is now
        // granted, the stored type and position continue to the storage-permission step, otherwise
        // both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThen(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu item may be null here.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(selectedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatSubMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Handle the case in which the playlist refresh animation
            // is in progress when the menu is being created.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean useStandardProcessing = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Share text is built in priority order: the prepared service's now-playing title,
                // plus the URL for remote items; otherwise the playlist's current item; otherwise
                // "listening to" the app name.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) msg = msg + " ";
                        msg = msg + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the current track.
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }
                if (msg.length() == 0) {
                    String appName = StringUtils.getAppName(this, shareIconRes);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so
                // refreshPlaylistView can restore it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                useStandardProcessing = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                useStandardProcessing = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to super instead.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    useStandardProcessing = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    useStandardProcessing = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    useStandardProcessing = true;
                }
                break;
            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                useStandardProcessing = true;
                break;
        }
        return (!useStandardProcessing || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-expands it if the manager holds an expanded copy,
        // or reloads the saved one with a one-day max age; other statuses leave it alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214217_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxExpandingTime = 60 * 60 * 24 * 1000;  // One day.
                loadPlaylist(maxExpandingTime);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title is replaced by the track_has_no_title text instead of
                        // being hidden like the other fields.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app691273.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app691273.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app691273.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app691273.R.id.shoutcast_text);
                    // Show shoutcast metadata.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app691273.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height. It
                            // only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch. Live streams fetch stream metadata
            // unless that URL failed before; assets are read through an asset file descriptor; any
            // other item is probed as a stream. Every path ends in showTrackInfo or onTrackInfo,
            // which remove this dialog and open the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            HtmlFetchTask.ResultListener metadataListener = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 mark the URL as bad; other failures may
                                    // be retried next time.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            };
                            HtmlFetchTask metadataTask = new HtmlFetchTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoListener resultListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null result leaves album, artist and year null, which hides
                                // those rows, and the title falls back to the playlist item's
                                // title.
                                String title = trackInfo != null ? trackInfo.title : null;
                                String album = trackInfo != null ? trackInfo.album : null;
                                String artist = trackInfo != null ? trackInfo.artist : null;
                                String year = trackInfo != null ? trackInfo.year : null;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Audio214217.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio214217.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileLocation = audioItem.uri;
                                // The playlist folder prefixes the asset name; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileLocation = playlist.folder + "/" + fileLocation;
                                }
                                // Get a file descriptor for an asset in the assets folder.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileLocation)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later turn of the
                    // main loop instead of inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only an active fetch is cancelled and the dialog removed; with no task
                        // the cancel just dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * -1 means take the text colour from the toolbar theme; otherwise the given colour is used.
     * The dimmed tint is then derived from it as the theme's inactive colour, or equals iconTint
     * when no toolbar theme resolves.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconTint = toolbarTextColor;
        }
        dimmedTint = iconTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimmedTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), iconTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // brighten them for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
    }

    /**
     * True for any non-null URL other than the last failed one; a null URL is never fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map the URI to a file path; an empty or null URI counts as
     * not on the device.
     */
    private boolean isCachedFileOnDevice(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Only a different playlist that matches the service's one gets the current index carried
        // over; a non-matching playlist returns early and leaves the service as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.reset();
                if (previousPlaylist != newPlaylist) {
                    if (!previousPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Update the current track index.
                    int previousPlaylistIndex = previousPlaylist.getCurrentIndex();
                    // If the old index is unset or no longer points at the service's current item,
                    // the item is searched in the new playlist by identity and then by URI; for
                    // example, the playing item at index 3 in the old list but at 5 in the new one
                    // makes 5 the current index.
                    if (previousPlaylistIndex == -1 ||
                            !AudioItem.areSame(previousPlaylist.getItem(previousPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            previousPlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (previousPlaylistIndex == -1) {
                                previousPlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            previousPlaylistIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist is ignored, leaving its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(previousPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(previousPlaylistIndex);
                    }
                }
                // Update the playback state for the new playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Without a previous service playlist the new one is set directly, with no index or
            // state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Clears the pending fetch at once, then builds and shows the dialog on the UI thread through
     * the handler, since callers may be on other threads.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // With real metadata the title gains the song line; for example item "Radio"
                    // and song "Tune" give "Radio", two line separators, then "Tune". Non-zero
                    // status reads online, zero offline, followed by listener counts and bitrate.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        if (shoutcastInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams never have artist, album or year, so those rows are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio214217.this.showDialog(DIALOG_TRACK_INFO);
                    Audio214217.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Preferences win: a missing key defaults to OFF, so the fallbacks to the playlist or service
     * run only when no preferences object is returned. A stored string that is not a constant
     * makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        // The repeat mode is stored in the app prefs, independently of the playlists.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = RepeatMode.OFF.name();
            repeatModeString = prefs.getString("REPEAT_MODE", repeatModeString);
            repeatMode = RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the mode to the service and playlist, updates the icon and commits the preference
     * synchronously, so a getRepeatMode call right afterwards sees the new value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit(); // Commit immediately.
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the dimmed repeat icon, ONE_TRACK the repeat-one icon in full tint, ALL_TRACKS the
     * repeat icon in full tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same rules as getRepeatMode, with the mode stored under the PLAYLIST_MODE key and SEQUENTIAL
     * as default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeString = ShuffleMode.SEQUENTIAL.name();
            playlistModeString = prefs.getString("PLAYLIST_MODE", playlistModeString);
            shuffleMode = ShuffleMode.valueOf(playlistModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the activity playlist; the service playlist is shuffled only
     * when hasSameOrder says it is not already in the activity playlist's order, so one shared
     * instance is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only brightens its tint; any other mode restores the
     * shuffle icon dimmed.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first completely visible row (0 when none is) in this activity's private
     * preferences, and with a playlist also its playback state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferencesObject = getPreferences(MODE_PRIVATE);
            if (preferencesObject != null) {
                SharedPreferences.Editor editor = preferencesObject.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the current playback state and track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file unless it is older than maxExpandingTime
     * milliseconds; the result arrives as a broadcast.
     */
    private void loadPlaylist(long maxExpandingTime) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.LOAD", null,
                this, Audio214217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214217_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandingTime);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Add the current playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Cycle to next repeat mode.
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Cycle to next repeat mode.
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Cycle to next repeat mode.
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the current index, reads the item through the adapter, and only continues when both the
     * item and the service exist; the service then gets this playlist and a play intent for that
     * position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Add the current playlist to the audio service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the audio service playing the selected item.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update looks up the view again.
            titleView = null;

            // If the service is not bound yet, it is bound with the same intent; otherwise the
            // seek bar is synced at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Puts an empty builder-made playlist into the manager's static holder and sends the four
     * resource ids, asking the manager to expand them and save the result; the PLAYLIST_EXPANDED
     * broadcast brings the outcome back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214217.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214217_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214217/playlist_691273_540217_214217";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio214217_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214217_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214217_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214217_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214217_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214217_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows a ProgressBar as the refresh item's action view, or records the request when the menu
     * does not exist yet so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Start the animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;  // Start animation when menu is ready.
        }
    }

    /**
     * Clears the deferred flag too, so a menu created later does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Stop the animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls to the row
     * saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio214217));
            } else {
                // Simply set the new playlist on the existing adapter.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedListState = getPreferences(MODE_PRIVATE);
            if (savedListState != null) {
                int listIndex = savedListState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending playback request can be served now that the list is ready.
            if (pendingPlayback && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistBeingPlayed = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playlistBeingPlayed) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean useStandardProcessing = false;

        String msg;
        // The item id holds the playlist position and the group id the action; -1 means no
        // position and falls through to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm each need write-settings access first and then
                // storage permission; the type and position are carried through those steps.
                case 1:
                    // Set ringtone.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound.
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound.
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThen(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (canShare) {
                        // Shares the selected row's text, falling back to "listening to" the app
                        // name when the row yields nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    String appName = StringUtils.getAppName(this, shareIconRes);
                                    msg = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Both item kinds only record the item and open the progress dialog;
                // onPrepareDialog chooses the fetch method.
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;
                // Downloads and plays when ready; live streams are skipped. A bound cache service
                // is called directly, otherwise a DOWNLOAD intent starts the cache service.
                case 11:
                    // Download, then play when ready.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            String assetUrl = audioItem.uri;
                            // Do not download streams.
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    boolean addToEndOfQueue = false;
                                    boolean autoplay = true;
                                    audioCacheService.download(assetUrl, addToEndOfQueue, autoplay);
                                } else {
                                    // Start up a service in the background.
                                    Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", assetUrl);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as the previous case but without autoplay.
                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            String assetUrl = audioItem.uri;
                            // Do not download streams.
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    boolean addToEndOfQueue = false;
                                    boolean autoplay = false;
                                    audioCacheService.download(assetUrl, addToEndOfQueue, autoplay);
                                } else {
                                    // Start up a service in the background.
                                    Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", assetUrl);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the row is the current track of the playlist the service
                // is playing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistHasThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistHasThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Pause the player.
                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistHasThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                        if (servicePlaylistHasThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Stop the player.
                            Intent intent;
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds the current track to zero and resets the cached size of that row to 0;
                // for any other row only the cached size is reset, and the list is redrawn after
                // either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistHasThisPlaylist =
                                playlist.matches(audioService.getPlaylist());
                        boolean cacheRefreshRequired = false;
                        if (servicePlaylistHasThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            cacheRefreshRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            cacheRefreshRequired = true;
                        }

                        if (cacheRefreshRequired) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or by starting the cache
                // service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                // Start up a service in the background.
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    useStandardProcessing = true;
                    break;
            }
        } else {
            useStandardProcessing = true;
        }
        // True when handled here; otherwise super's result is returned.
        return (!useStandardProcessing || super.onContextItemSelected(item));
    }

    /**
     * Builds the share line from the title, then the album, artist and year that are present, then
     * a shareable uri. For example, title "Song", album "LP" and artist "Band" give "Song (LP,
     * Band)". Without a title only the uri is used. The result is wrapped in the listening_to
     * string, or is empty when there is nothing to share.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            msg = audioItem.title;
            if (msg == null || msg.length() <= 0) {

                // No title. Use the item's URI instead.
                msg = audioItem.uri;
                if (null == msg || msg.length() <= 0) {
                    msg = "";
                } else {
                    msg = audioItem.uri;
                }
            } else {

                // Add the album, artist and year (if available) to the title.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Only present parts are joined with ", "; for example artist "Band" and year
                // "1999" with no album give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    msg += " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasArtist) {
                        msg += artist;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }

                // Remote items get their URI appended after a space, so the receiver of the share
                // can open it.
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            }
        }
        // Wrapped in the listening_to string only when something was built; otherwise the empty
        // string tells callers to use their fallback.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    // True when the audio service is playing this activity's playlist.
    private boolean isPlayingCurrentPlaylist() {
        // Needs both a bound service and a playlist; it compares against the service's playlist
        // with matches.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists, so writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes a phone when no telephony manager is available; PHONE_TYPE_NONE marks a device
     * without voice calling.
     */
    private boolean hasPhone() {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phoneAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles, and any other
     * answer or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE; if missing, it shows a rationale dialog or asks directly,
     * using the sound type as the request code so onRequestPermissionsResult knows what to set. If
     * already granted, it sets the sound at once, mapping type 3 to 4.
     */
    private void requestStoragePermissionThen(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214217.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted.
            switch (permissionType) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid position; live streams and ringtones
     * on a device without a phone are refused with a toast, otherwise SetRingtoneService receives
     * the item, folder and type.
     */
    private void setTrackAs(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Streams do not have an associated file on the device.
                        Toast.makeText(Audio214217.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(Audio214217.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio214217.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio214217.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio214217.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio214217.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4; any other value, such as 3, throws, so callers must map alarm
     * requests to 4 first.
     */
    private String getTypeName(int type) {
        String textType;
        switch (type) {
            case 1:
                textType = getString(R.string.ringtone);
                break;
            case 2:
                textType = getString(R.string.notification_sound);
                break;
            case 4:
                textType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return textType;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the text even when the view is missing so the instance state still carries it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Looked up lazily because the view may not exist when the first broadcast arrives.
     */
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * The pause button shows only when asked for and this playlist is the one playing; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPauseButton = show && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up on every call, enables it only while the service plays this playlist,
     * sets its maximum to the duration, syncs time labels, starts progressUpdater when playing,
     * and installs a listener whose user drags seek only for this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when no title view has been cached
                    // yet.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(com.mivorio.dev540217.app691273.TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 means an unknown duration, shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(com.mivorio.dev540217.app691273.TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // User moved to playlist position.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(com.mivorio.dev540217.app691273.TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Lower-cases the type and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214217_activity_title);
    }
}
