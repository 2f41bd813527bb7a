/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play, pause, previous, next, shuffle
 * and repeat buttons, a seek bar, time labels and a title line. In onStart the activity binds to
 * AudioService and registers three receivers, and onStop undoes both. Playback commands go out as
 * startService intents built from the bound service's action strings, and playback state comes
 * back as broadcasts that AudioServiceReceiver applies to the controls. The playlist is either
 * built in-process from resource arrays or loaded and expanded by Audio214248_PlaylistManager,
 * which hands the result over through its static current playlist plus a broadcast.
 * syncServicePlaylist then reconciles that list with the one the service is playing. Shuffle and
 * repeat modes persist in shared preferences, and a per-row context menu offers sharing, track
 * info, ringtone-type actions gated behind permissions, and cache actions through
 * AudioCacheService.
 */
package com.mivorio.dev540217.app691273;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into onItemClick and onCreateItemContextMenu, and
 * refreshPlaylistView passes this activity to the adapter in all three listener roles.
 */
public class Audio214248 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /* Brings the cache states of the playlist items in line with the player */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute is called, because doInBackground dereferences it
         * without a null check.
         */
        Audio214248 activity;

        @Override
        protected final Object doInBackground(Object[] files) {
            boolean dirty = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // When the cache setting is off, fileExists below is false for every item, so each
                // entry marked downloaded is reset to not downloaded. For example, three
                // downloaded items with caching disabled give three setDownloaded(uri, false)
                // calls and a dirty result.
                boolean deleteCompletedDownloads = CacheSettings.isCacheEnabled();
                boolean multiDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean onThisPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty()
                    // rather than null, so isSameAs always receives an object.
                    AudioItem playingItem = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();

                    // isCancelled is checked on every iteration, so the cancel(true) issued in
                    // onStop stops the walk between items instead of finishing the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) { // Completed downloading
                                    // Short-circuit order matters: the file path is only built for
                                    // a non-empty uri, and only when caching is enabled.
                                    boolean fileExists = deleteCompletedDownloads
                                            && activity.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.Status cacheState = cacheItem.status;

                                // Queued items are started as background downloads only when
                                // auto-download is on, and only if they are downloadable and not
                                // live streams. This is the same call the Download menu entry
                                // makes, while Download and play passes true as the last argument.
                                if (multiDownloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                    if (!onThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current row takes its status from the service. When the service
                            // is neither playing nor paused, the status is left as it was.
                            if (onThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service there is nothing to compare playback against, so
                    // only the stale downloaded flags are cleared and statuses stay untouched.
                    int n = activity.currentPlaylist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) { // Completed downloading
                                    boolean fileExists = deleteCompletedDownloads
                                            && activity.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask signature returns Object, and onPostExecute casts it
            // back.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;

            // Runs on the main thread, which is why the adapter notification happens here rather
            // than in doInBackground.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shared across instances and used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper appBar = new MivorioActivity.ActivityHelper();

    /**
     * Applies playback broadcasts to the controls, but only while the service is playing the same
     * playlist this screen shows. Broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                // The service has sent us some information
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the extra is missing or is not the exact name of a
                    // PlaybackState constant, so the service must send the constant's name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A new track is being prepared: the title is refreshed from the service,
                        // the pause button is shown, and the seek bar and time label restart at
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // While paused, the current-time label blinks through statusBlinker until
                        // Playing, Preparing or Stopped stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            // seekBar is nulled in onStop, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop, unless it already shows the no-track
                            // text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the playing marker follows the
                    // service. recyclerView is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service is updating the seek position
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration, and the same value is formatted
                        // for the time label.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The service has information about the current track
                    String trackText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // blanked while the service is stopped, unless the title currently shows the
                    // no-track text.
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                    setTrackTitle(trackText);
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // The service has sent us an error
                    String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");

                    // Errors reuse the title line, and a missing message leaves the current title
                    // unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /* Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both actions are registered in onStart, but neither triggers any UI change.
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles results from Audio214248_PlaylistManager. The playlist itself is not sent in the
     * intent: it is fetched from the manager's static getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was read from PLAYLIST_FILENAME. The handling below is shared with
            // PLAYLIST_EXPANDED, except that this path also saves the list again and does not stop
            // the refresh spinner.
            if ("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // list. It is also true when the service holds no playlist at all.
                boolean onPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                // Repeat and shuffle modes from preferences override whatever modes the loaded
                // list carried.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist newPlaylist = Audio214248_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = mode;

                    // Aligns the new list's current index and state with the service before the
                    // rows are redrawn, so the playing row is marked correctly.
                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();

                    // If the old list was the one in the service, the new list is handed over here
                    // even when syncServicePlaylist returned early because the lists no longer
                    // match.
                    if (onPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // Restores the blinking time label when the loaded list is the one that is
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded, expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case. The spinner is stopped whether or not a
                // playlist came back.
                boolean onPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                Playlist newPlaylist = Audio214248_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = mode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (onPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name. Only an expansion error affects
                // the UI, by stopping the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

                    switch (errorStatus) {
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
     * Defined with an empty onReceive and not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * View references are looked up lazily by the set and update helpers. onStop nulls seekBar and
     * trackTitleView so they are found again after the views change.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Returns "audio_event", built from the lowercased word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. They must stay distinct
     * from any ids the superclass handles.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sent to Audio214248_PlaylistManager as the FILENAME extra by the load, save and expand
     * requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio214248_playlist.json";
    /**
     * Handed to AudioCacheService.requestLoad once the cache service connects.
     */
    private static final String CACHE_DATA_FILENAME = "Audio214248_cache.dat";

    /**
     * Last swatch color received, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Passed to StringUtils.getAppName whenever the share text falls back to the app name.
     */
    int fallbackResId = -1;
    /**
     * Overwritten by applyToolbarTheme, which onCreate calls. Used to tint the controls and the
     * active shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    /**
     * Inactive tint, derived from iconColor in applyToolbarTheme, for shuffle off and repeat off.
     */
    private int accentColor = -536870913;

    /**
     * Remembers which context action (1 ringtone, 2 notification, 3 alarm) and which row are
     * waiting on a permission grant. -1 means none is waiting, and every permission path resets
     * both fields to -1 when it finishes.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * True when the track list must be expanded by the playlist manager rather than built
     * in-process. Saved across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced by the service's own copy on connect, or by the manager's result on load or
     * expand. The adapter is kept pointing at the same object.
     */
    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;

    /**
     * Rotation read once in onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is started and serviceBound once it completes. onStart
     * binds only when both are false, which keeps it from binding twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service is not playing this list
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.matches(servicePlaylist)) {
                    // Playing this list, take over the service's copy
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must be switched too, otherwise it would keep drawing the
                    // replaced list object.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-start plays the first track once the service is known, and
                // clearing the flag makes it happen only once.
                if (startProgressWhenReady2) {
                    playTrack(0);
                    startProgressWhenReady2 = false;
                }
            }

            // Indicators reflect the saved modes, not the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Asks the cache service to read its saved state as soon as it is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad(CACHE_DATA_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking forces it
     * visible again, so the label is never left hidden.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        public void run() {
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
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Auto-start request consumed by onServiceConnected or refreshPlaylistView, whichever sees it
     * first with a playlist and a service. onCreate resets it to false.
     */
    private boolean startProgressWhenReady2;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * These flags gate the context-menu entries and their handlers. With the values set here, only
     * the share entry and the track info entry are added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    // Track information
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog. setTrackInfo fills them, and they are saved and
     * restored across recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while the progress dialog is pending,
     * and it survives recreation as a parcelable.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed with code -1 or -3. It is written from a
     * task callback, and a matching URL skips the network fetch next time.
     */
    volatile String lastBadHtml;

    /**
     * Mirror of the title text. It is kept even when the view cannot be found, so it can be saved
     * and shown again after recreation.
     */
    private String statusText;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity on the main thread, so posted runnables run there. The track info
     * callbacks use it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and a cellular radio when the type is ringtone. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type. Each refusal shows a toast instead.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    selectedItem = currentPlaylist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item comes from the adapter, not from currentPlaylist, so the two must hold the same
     * list. Nothing is sent when the row has no item or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Make sure the service has the current playlist
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, Audio214248.this, audioService.getClass());
            service.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
            startService(service);
            // Nulling the title view makes the next updateSeekBar refresh the title from the
            // service, because that method only sets the title while the view reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent when the service is not bound yet.
                // onServiceConnected then updates the seek bar.
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the label used in the storage and live-stream refusal toasts.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The playlist travels through the manager's static setter rather than the intent, so it must
     * be set before startService. The manager writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.SAVE",
                null,
                Audio214248.this,
                Audio214248_PlaylistManager.class);

        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio214248_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(i);
    }

    /**
     * Most receivers and controls consult this check, so broadcasts and seeks only act when the
     * service's list matches this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and when the service plays this list. For
        // example, a service playing a different playlist leaves the play button visible here.
        // Exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Always looked up again, because onStop nulls seekBar while the views persist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only when the service is bound and playing this list.
            // Otherwise it is disabled and its progress left alone.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before preparation completes the duration is unknown, so only the progress is
                // reset, and maximum, times and title are skipped.
                if (audioService.isPrepared()) {
                    // Maximum and progress share the service's units, the same ones TimeFormatter
                    // formats for both labels.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll when playback is already running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only drags by the user seek the service, and only while it plays this
                        // list. The time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Keeps the play and pause buttons in step with the state just read.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id.
        // onContextItemSelected reads both back, so the two methods must agree on the group
        // numbers.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is added only when the row holds an
                // item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /* Activity control */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper with the "material" key.
        return appBar.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent with the system write-settings screen by
        // requestWriteSettingsPermission. On return, a granted permission resumes the pending
        // action through the storage check, and a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        // Every result, including code 50, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play needs a bound service. It pushes this list first, then asks for the
                // playlist's current index, or index 0 when there is no playlist.
                if (audioService != null) {
                    // Make sure the service has the current playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, Audio214248.this, audioService.getClass());
                    i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio214248.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio214248.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are delegated to it.
                // Otherwise only the local cursor moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Audio214248.this, audioService.getClass());
                    startService(i);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio214248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio214248.this, audioService.getClass());
                    startService(i);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio214248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the mode saved in preferences
                // rather than the playlist's field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
                // with a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row position set when the menu was built. An id of -1 is left to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one permission path. Write-settings
                // access is checked first, then storage. Example: group 2 on row 5 on API 23 or
                // later without write access calls requestWriteSettingsPermission(2, 5). Approval
                // returns through onActivityResult with code 50, then checkStoragePermission(2,
                // 5), and finally setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares a plain-text description of the row's item. When there is nothing to
                // describe, the text falls back to the app name.
                case 4:
                    if (shareEnabled) {
                        intent = null;

                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(position);

                            if (selectedItem != null) {
                                String listeningToText = buildListeningToText(selectedItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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

                // Only records the item and opens the progress dialog. onPrepareDialog for that
                // dialog starts the fetch.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem itemx = currentPlaylist.getItem(position);

                        if (itemx != null) {
                            itemx.type.isLiveStream();
                            trackInfoItem = itemx;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads through the bound cache service when there is one. Otherwise it starts
                // AudioCacheService with a DOWNLOAD intent carrying the uri and autoplay set to
                // true.
                case 11: // Download and play
                    if (currentPlaylist != null) {
                        AudioItem citem = currentPlaylist.getItem(position);

                        if (citem != null && citem.isDownloadable() && !citem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(citem.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", citem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous entry, but with autoplay false.
                case 12: // Download
                    if (currentPlaylist != null) {
                        AudioItem citem = currentPlaylist.getItem(position);

                        if (citem != null && citem.isDownloadable() && !citem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(citem.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", citem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13: // Cancel download
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem citem = currentPlaylist.getItem(position);

                        if (citem != null) {
                            audioCacheService.cancelDownload(citem.uri);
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

                // Pause and stop act only when the row is the current track of the service's own
                // playlist.
                case 16:
                    if (audioService != null && currentPlaylist != null &&
                            (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio214248.this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null &&
                            (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio214248.this, audioService.getClass()));
                    }
                    break;

                // Resets the cached size of the row's item to 0. When the row is the track in
                // play, it also seeks to the start. The rows redraw only when a size was actually
                // reset.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean sizeUpdated = false;

                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            }

                            sizeUpdated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            sizeUpdated = true;
                        }

                        if (sizeUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cache entry, through the bound service or through a DELETE
                // intent when unbound.
                case 19: // Purge cache
                    if (currentPlaylist != null) {
                        AudioItem citem = currentPlaylist.getItem(position);

                        if (citem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(citem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", citem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // flag.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214248_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();

            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in the
        // music_controls layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the result is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean waiting_for_track_info = false;

        if (savedInstanceState != null) {
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch or dialog was active before recreation. In that case
            // the saved playlist is requested with a maximum age of 0.
            waiting_for_track_info = trackInfoItem != null || showingTrackInfo;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startProgressWhenReady2 = false;

        if (!Audio214248_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214248_track_types, R.array.Audio214248_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists are reused for 24 hours unless track info is being shown
                loadPlaylist(!showingTrackInfo && !waiting_for_track_info ? 86400000L : 0L);
            } else {
                // Expand the playlist in this process
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214248/playlist_691273_540217_214248";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio214248_track_files,
                        R.array.Audio214248_track_titles,
                        R.array.Audio214248_track_descriptions,
                        R.array.Audio214248_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.ownerClassName = getClass().getName();
                // The built list is shown at once, and no manager broadcast is involved.
                currentPlaylist = resources.build();

                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy after a fresh start with no saved state, the
            // expandable flag is computed again so the refresh item still appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214248_track_types, R.array.Audio214248_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion started earlier is still running.
            // PLAYLIST_EXPANDED or ERROR stops it.
            if (Audio214248_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the fetch task and discards the dialog, so the result
                // callbacks have nothing left to show.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action stays pinned in the bar, while refresh is kept only for expandable
        // lists.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now that refreshItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the info fetch and the blinker and drops the service reference. Unbinding has
        // already happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;

            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio214248.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            // With a prepared service, the text is the now-playing title plus the track URI for
            // remote items. Without one, it describes the playlist's current item. Example: title
            // "Tune" on a remote item gives the listening_to text for "Tune", a space, then the
            // uri.
            case R.id.share:
                String listeningToText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            String trackUrl = audioItem.uri;
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += trackUrl;
                        }
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningToText(currentPlaylist.getCurrentItem());
                }

                // An empty result falls back to naming the app, so the share intent always carries
                // text.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position, playback state and current index each time the screen
        // leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise, so empty fields leave no stray
                // headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog lays out its text.
                                // Scrolling earlier would clamp to the empty content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts one of three fetches for trackInfoItem. Live streams use HtmlFetchTask,
                // unless the URL failed last time. Bundled assets use AssetInfoTask. Anything else
                // uses StreamInfoTask. Every path ends in showTrackInfo, which swaps the progress
                // dialog for the info dialog.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            // Streaming, gather info from the stream server
                            trackInfoItem = item;

                            final HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onError(String url, int code) {
                                    trackInfoTask = null;
                                    // Only codes -1 and -3 mark the URL as bad. Other failures
                                    // allow a retry on the next request.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                                }

                                @Override
                                public void onResult(ShoutcastInfo siteInfo) {
                                    trackInfoTask = null;
                                    showTrackInfo(item, siteInfo, null);
                                }
                            };

                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            // This site has refused to open a connection lately,
                            // behave as if the user had refused to wait
                            showTrackInfo(item, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        trackInfoItem = item;

                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // For assets and on-demand streams the file's tags, if any,
                                // give the artist, album and year; the rest comes from the
                                // AudioItem itself.
                                showTrackInfo(item, null, trackInfo);
                            }
                        };

                        if (item.isAsset()) {
                            // Read the info from the bundled asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". An empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Stream on-demand
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed through a post, so the
                    // removal happens after the current show finishes rather than inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

            if (shuffleSubMenu != null) {
                // Checks the submenu entry that matches the saved mode, so the menu reflects
                // preferences rather than the playlist field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId;

                switch (mode) {
                    // Any unexpected mode shows as repeat off.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 come from checkStoragePermission. On a grant, the row kept in
            // pendingPosition receives the matching sound type.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen picks up the manager's work. An expanded list is expanded
        // again, and a saved one is reloaded if it is under 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214248_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is open. Otherwise the stored field
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // All keys here are read back in onCreate under the same names.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!serviceBound && !serviceBinding) {
            Intent service = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

            // Storing bindService's result means a failed bind leaves both flags false, so the
            // next onStart tries again.
            serviceBinding = bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Events from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // On API 33 and later, RECEIVER_NOT_EXPORTED limits each receiver to broadcasts
                // from this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Events from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(ringtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(playlistReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar with whatever the service already reports. It runs again once the
        // service connects.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable list is written back unless the manager is already saving.
            if (!Audio214248_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still in progress, and clearing both flags lets onStart
        // bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled, so onStart creates and registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These view references are dropped, so updateSeekBar and setTrackTitle look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColorX) {
        // -1 means no swatch color. The controls background is left unchanged, and the icon color
        // is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(iconColorX);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* General utilities */

    private void applyToolbarTheme(int color) {
        // -1 takes the icon color from the toolbar theme
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = color;
        }

        // accentColor falls back to iconColor when the theme attribute does not resolve.
        accentColor = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(iconColor);
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", followed by a
     * space and the URI if the item is sharable. With no title, only the URI is used. The result
     * is wrapped in R.string.listening_to, or is empty when there is nothing to share.
     */
    private String buildListeningToText(AudioItem audioItem) {
        // The parentheses list artist, album and year in that order, skipping the empty ones.
        // Example: title "Song" with only year "1999" gives "Song (1999)", and artist "Band" with
        // year "1999" gives "Song (Band, 1999)".
        String spec = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean listArtist = artist != null && artist.length() > 0;
                boolean listAlbum = album != null && album.length() > 0;
                boolean listYear = year != null && year.length() > 0;
                spec = title;

                if (listArtist || listAlbum || listYear) {
                    spec += " (";

                    if (listArtist) {
                        spec += artist;

                        if (listAlbum) {
                            spec += ", " + album;
                        }

                        if (listYear) {
                            spec += ", " + year;
                        }
                    } else if (listAlbum) {
                        spec += album;

                        if (listYear) {
                            spec += ", " + year;
                        }
                    } else if (listYear) {
                        spec += year;
                    }

                    spec += ")";
                }

                // The URI is appended only for remote items, so a local item contributes its text
                // alone.
                if (audioItem.isRemote()) {
                    if (spec.length() > 0) {
                        spec += " ";
                    }

                    spec += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                spec = audioItem.uri;
            }
        }

        return spec.length() > 0 ? getString(R.string.listening_to, spec) : "";
    }

    private void checkStoragePermission(int requestCode, int position) {
        // The pending fields are set first, because the rationale dialog and
        // onRequestPermissionsResult act on them later.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214248.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission previously granted
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED when a saved file no older than maxAgeMilliseconds
     * exists, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.LOAD",
                null,
                Audio214248.this,
                Audio214248_PlaylistManager.class);

        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    /**
     * Example: item "Station" with song "Tune" gives a title of "Station", two line separators,
     * then "Tune". A non-zero status reads online. Artist, album and year come from tags,
     * or are cleared when tags is null.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo siteInfo, TrackInfo tags) {
        // ShoutcastInfo.empty() is compared by reference. onError passes exactly that object, so a
        // failed fetch takes the plain branch.
        if (siteInfo != null && siteInfo != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");

            if (siteInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + siteInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Listener counts are filled into the format strings in the order current, unique,
            // peak, max, then bitrate, one line each.
            String title = siteInfo.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            title += br + getString(R.string.metadata_current_listeners,
                    siteInfo.currentListeners, siteInfo.uniqueListeners);
            title += br + getString(R.string.metadata_peak_listeners, siteInfo.peakListeners);
            title += br + getString(R.string.metadata_max_listeners, siteInfo.maxListeners);
            title += br + getString(R.string.metadata_bitrate, siteInfo.bitrate);
            trackInfoShoutcast = title;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";

        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo siteInfo, final TrackInfo tags) {
        // Called from task callbacks, so only plain fields are cleared here, and the dialog work
        // is posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: fields are filled and showingTrackInfo is set before
                    // showDialog, because onPrepareDialog fills the views only when that flag is
                    // true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, siteInfo, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /* Hands the loaded playlist to the audio service, keeping its current track */
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds no playlist, the given list is handed over as it is.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.reset() runs whenever the service already holds a list, before the
                // matching check.
                Playlist.reset();

                // When the service already holds the very object being passed in, its index is
                // already right and only the state is copied.
                if (servicePlaylist != playlist) {
                    // A service playing an unrelated list keeps it, and the method returns without
                    // handing over the new one.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an object and
                    // then by uri. Example: service playing item X at index 3, new list holding X
                    // at index 5, gives index 5.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find item in new list from current item in service playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);

                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not found leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }

                // The new list also inherits the service's playback state.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214248.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio214248_PlaylistManager.class);
        // The playlist travels through the manager's static setter before startService. Only the
        // resource array ids go in the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(Audio214248.this);

        pe.path = "Audio214248/playlist_691273_540217_214248";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClassName = getClass().getName();

        Audio214248_PlaylistManager.setCurrentPlaylist(pe.build());

        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214248_track_files);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214248_track_titles);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214248_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214248_track_types);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the result to PLAYLIST_FILENAME and broadcasts PLAYLIST_EXPANDED, and
        // that broadcast stops the spinner started below.
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as all three listeners. Later calls
            // only swap the playlist it draws.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio214248));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // Restores the first visible row stored under "listIndex" by saveListState, or row
                // 0 when none is saved.
                int firstVisible = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (startProgressWhenReady2 && currentPlaylist != null && audioService != null) {
                boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());

                // Starts the first track when the service is stopped, or when it is paused on a
                // different list. A paused track of this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                startProgressWhenReady2 = false;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String notice) {

        // The local list and the service's list both get the mode. The service list is shuffled
        // only when there is no local list or hasSameOrder reports a different order.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ?
                            !servicePlaylist.hasSameOrder(currentPlaylist) :
                            true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE gets the full icon color, while SEQUENTIAL and any other mode get the shuffle
        // icon in the inactive accent color.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        // Applied to the service, the local list and the indicator, and saved under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted with the full
        // icon color, and OFF with the accent color.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            // The default name is OFF. valueOf throws on a stored name that is not a RepeatMode
            // constant.
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            // The default name is SEQUENTIAL. It is read the same way as the repeat mode.
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // A value of NO_POSITION, for example from an empty or unlaid list, is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // getPreferences is private to this activity, and refreshPlaylistView reads
            // "listIndex" back from it.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        // The state name and current index are saved alongside the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is created on first use and reused, with only its text replaced on
            // later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }


            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Created lazily by showToast.
     */
    private Toast toast = null;

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending fields are set before the dialog, so onActivityResult can resume the action
        // after the user returns from the system screen.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow app to write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                // Request code 50 is the value onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. A device reporting PHONE_TYPE_NONE,
        // such as a Wi-Fi-only tablet, gets false, which hides the ringtone entry.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* Current time blinker */

    private void stopBlinking() {
        // The label is forced visible after stopping, so a tick that hid it does not leave it
        // hidden.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /* Refresh menu item animation */

    private void startRefreshAnimation() {
        // Without the menu item yet, only the flag is set, and onCreateOptionsMenu starts the
        // spinner later.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared too, so a menu created later does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

}
