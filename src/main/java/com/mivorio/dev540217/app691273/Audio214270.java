/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with per-track context actions for track info, sharing, caching and setting a
 * track as ringtone, notification or alarm sound. An expandable playlist is loaded or expanded
 * asynchronously by the Audio214270_PlaylistManager service, which hands it back through its
 * static current-playlist holder and a broadcast to PlaylistManagerReceiver; a non-expandable one
 * is built directly from resource arrays in onCreate. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so service callbacks and UI
 * updates from broadcasts happen only between those two calls. Shuffle and repeat modes are stored
 * in the PREFS_NAME preferences and override whatever mode a loaded playlist carries. Track info
 * uses two managed dialogs: preparing the progress dialog starts a background fetch whose result
 * is posted to the main handler, which then shows the info dialog.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Displays a playlist of music. The music can be played via streaming or
 * downloading.
 */
public class Audio214270 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Background color of the music controls, set by onToolbarSwatchReady only when it receives a
     * color other than -1.
     */
    private int toolbarColor;

    /** Resource id of the fallback text used when sharing. */
    int fallbackTextRes = -1;

    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity because it is static; isParentReachable asks it
     * whether the parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();

    /**
     * Builds the event name by lowercasing the literal and appending a suffix, so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Name of preferences file */
    private static final String PREFS_NAME =
            "com.mivorio.dev540217.app691273.AudioActivity";

    /**
     * Passed to the cache service's requestLoad as soon as cacheConnection reports the cache
     * service bound.
     */
    public static final String CACHE_FILENAME = "Audio214270_cache.dat";

    /**
     * Sent as the FILENAME extra in the LOAD, SAVE and EXPAND requests, so loading, saving and
     * expanding all address the same stored playlist.
     */
    public static final String PLAYLIST_FILENAME = "Audio214270_playlist.json";

    /** Key for the "android.support.v7.widget.RecyclerView" state */
    private static final String LIST_INDEX_KEY = "listIndex";

    /** The playlist shown by this activity. */
    private Playlist playlist;

    /** Possible media player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Code for track info dialog */
    private static final int TRACK_INFO_DIALOG = 2;

    /** Code for "Getting Track Info" dialog */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /** Request code of the ringtone permission request */
    private static final int REQUEST_RINGTONE = 1;

    /** Request code of the notification sound permission request */
    private static final int REQUEST_NOTIFICATION = 2;

    /** Request code of the alarm sound permission request */
    private static final int REQUEST_ALARM = 3;

    /** Request code of the WRITE_SETTINGS screen */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Track info view. Non-empty if showing. */
    private View trackInfoView;

    /** Set to true after calling showDialog(TRACK_INFO_DIALOG). */
    boolean showingTrackInfo;

    /** Scroll y of the track info TextView. */
    int trackInfoScrollY;

    /** Title of currently shown track info */
    String trackInfoTitle;

    /** Album of currently shown track info */
    String trackInfoAlbum;

    /** Artist of currently shown track info */
    String trackInfoArtist;

    /** Year of currently shown track info */
    String trackInfoYear;

    /** Shoutcast info */
    String trackInfoShoutcast;

    /** Track description of currently shown track info */
    String trackInfoDescription;

    /** Track info currently being retrieved */
    AudioItem trackInfoItem;

    /** Set during a permission request for later processing. */
    private int pendingRequestCode = -1;

    /** Set during a permission request for later processing. */
    private int pendingTrackIndex = -1;

    /** Running track info task */
    TrackInfoTask trackInfoTask;

    /** URL of last "Badly formatted" MetadataTask error. */
    volatile String lastBadHtml;

    /**
     * True if the playlist is expandable, false if it is built from the
     * resources on the fly.
     */
    private boolean playlistExpandable;

    /** If set, the first track is played once possible */
    private boolean autoPlayPending;

    /** Playlist loader */
    private PlaylistLoader playlistLoader;

    /** Tells whether onRetainCustomNonConfigurationInstance was called */
    private boolean retainingInstance;

    /** The <code>android.support.v7.widget.RecyclerView</code> we are for. */
    protected RecyclerView recyclerView;

    /**
     * The <code>android.support.v7.widget.LinearLayoutManager</code> we are
     * for.
     */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item */
    private MenuItem refreshMenuItem;

    /** If true, start the progress when refreshMenuItem is non-null */
    private boolean startProgressWhenReady;

    /** Set to true if the refresh action is needed. */
    private boolean needRefreshAction;

    /** Latest/current status msg if any */
    private String statusText;

    /** Cached AudioCache instance while binding. */
    private AudioCacheService cacheService;

    /** Cached AudioService instance */
    private AudioService audioService;

    /** Play and pause buttons (controls this activity's view of the service's
     * status) */
    private ImageButton playButton, pauseButton;

    /** Bound state of the service */
    private boolean serviceBound = false;

    /** Bound state of the cache service */
    private boolean cacheBound;

    /**
     * Bound state of the service. Set immediately before a call to
     * bindService().
     */
    private boolean bindingRequested = false;

    /** Time indicator (shows elapsed time) */
    private TextView currentTimeView;

    /** Total time indicator */
    private TextView totalTimeView;

    /** Title of current track */
    private TextView trackTitleView;

    /** Indicates ringtone button should be displayed */
    private boolean ringtoneEnabled = false;

    /** Indicates notification sound button should be displayed */
    private boolean notificationEnabled = false;

    /** Indicates alarm button should be displayed */
    private boolean alarmEnabled = false;

    /** Indicates share item should be displayed */
    private boolean shareEnabled = true;

    /** Indicates share menu item should be displayed */
    private boolean shareMenuEnabled = true;

    /** Seek bar */
    private SeekBar seekBar;

    /** Tells whether the time text is shown on the next blink. */
    private boolean blinkOn = false;

    /** Displays a popup toast */
    private Toast toast = null;

    /** Normal audio color */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyColors recomputes it as
     * the inactive variant of accentColor whenever the toolbar theme attribute resolves.
     */
    private int iconColor = 0xdfffffff;

    /** Main handler */
    private final Handler handler = new Handler();

    /**
     * Receiver that listens for ringtone set operations on its private
     * broadcast
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver that listens for audio events on its private broadcast */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver that listens for PlaylistManager broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to sync the playlist with the cache content. */
    private CacheSyncTask cacheSyncTask;

    /** Receiver for playlist management */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each PlaylistManager broadcast; each known action selects
         * one branch and unknown actions fall through without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist has been (re)loaded; hand it to the service
                // if the service has none or the same one.
                boolean shouldUpdateServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                // shouldUpdateServicePlaylist above is computed before the playlist field is
                // replaced, because it compares the service's playlist with the old one. The modes
                // are read from preferences first so the user's saved choice replaces whatever
                // modes the stored playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist in a static holder rather than in the
                // intent; a null value skips all updates, leaving the current list untouched.
                Playlist loadedPlaylist =
                        Audio214270_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is updated, so the service's
                    // current track is already selected in the new playlist when the list is
                    // redrawn.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // Writes the loaded playlist straight back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();

                    // Only when the service held no playlist or the one this activity owned is the
                    // service switched to the new instance and started from position 0.
                    if (shouldUpdateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi does not start the blink, so a paused track on this playlist
                    // needs startBlinking here to keep the paused indication.
                    if (audioService != null &&
                            isPlaylistActive() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There was no playlist available, so expand it anew.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED follows the same sequence as a load, except that the playlist
                // is not saved here; expandPlaylist asks the manager to save after expanding.
                boolean shouldUpdateServicePlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio214270_PlaylistManager.getCurrentPlaylist();

                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (shouldUpdateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not an expanded playlist was available, so the refresh spinner
                // ends on every expand result.
                stopRefresh();
            } else if ("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other non-null text. Only ERROR_EXPANDING stops
                // the spinner, since only an expand starts it.
                String statusText =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the audio playback indicator to the specified text
     */
    private void setTrackTitle(String text) {
        // Kept in a field so onSaveInstanceState can store it and the receiver can compare it with
        // the no_track text.
        statusText = text;

        // The view is looked up lazily because playTrack and onStop set the cached reference to
        // null, forcing a fresh lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Receiver that listens for AudioService broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless this activity's playlist matches the one the service
         * is playing, so playback of another playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistActive()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra is the name of an AudioService.PlaybackState; a missing or
                    // unknown name makes valueOf throw.
                    String audioState = intent.getStringExtra(
                            "com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(audioState);
                    switch (state) {
                        // A track being prepared shows the pause button, stops any blink and
                        // rewinds the seek bar and time text to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // On stop the title is cleared unless it already reads the no_track text,
                        // which is left showing.
                        case Stopped:
                            resetSeekBar();

                            updatePlayButtons(false);
                            stopBlinking();

                            // If there is no track playing, clear the
                            // existing text.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updatePlayerUi reads the new duration and position and restarts the
                        // once-per-second progress updater.
                        case Playing:
                            updatePlayerUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The audio player state has changed the selected item.
                    // Notify the RecyclerView of the change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Redraws every row because the playing item's row appearance depends on the
                    // service state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(
                        action)) {
                    // The position extra defaults to 0 when absent; the same value drives both the
                    // seek bar and the elapsed time text.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String nowPlayingText =
                            intent.getStringExtra(
                                    "com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the no_track text. While stopped, a non-empty
                    // text is replaced by an empty one unless the title already shows no_track;
                    // for example, title "Song A" and incoming "Song B" while stopped gives "",
                    // but title no_track and incoming "Song B" gives "Song B".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // While stopped, clear the previous text.
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(
                        action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it was.
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Receiver for cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that listens for ringtone set operations on its private
     * broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set successfully; nothing to do.
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214270_activity_title);
    }

    /**
     * Returns the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Specifies whether we want to set window background to customWindowColor
     *
     * @return true if yes
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reports whether we display a Toolbar
     *
     * @return true if yes
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reports whether this <code>MivorioActivity</code> can be opened from a
     * stack parent on the Toolbar.
     *
     * @return true if yes
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key to decide whether the
        // toolbar offers navigation up to a parent.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Gets an array of class names of our parent classes
     *
     * @return The array
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reports whether this activity shares one column of screen width with
     * another activity
     * on phones in landscape orientation.
     *
     * @return true if yes
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the content view
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setToolbarTitle(R.string.Audio214270_activity_title);

        // With the inflated id set to NO_ID the inflated layout keeps the id of its own root view
        // instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility
        // later; the other buttons only need their click listener.
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view; later code such as playTrack and
        // the receivers call its getAdapter without a null check.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was running when the state was saved; it later forces the
        // playlist to be loaded with a maximum age of 0.
        boolean gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState under the same keys, including the
        // "LastBad7Html" key spelled exactly as saved.
        if (b != null) {
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");
            trackInfoItem = b.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);

            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);

            statusText = b.getString("StatusText");
            if (statusText != null) {
                // Restoring the title also caches the title view in trackTitleView.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = b.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on each creation; updateAdapter and onServiceConnected start the first track
        // only while this is true.
        autoPlayPending = false;

        // When the manager is already loading or expanding, a new request is not made here; the
        // running one reports back through PlaylistManagerReceiver.
        if (!Audio214270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio214270_track_types,
                            R.array.Audio214270_track_files);

            // An expandable playlist gets the refresh menu item and is loaded asynchronously; the
            // list stays empty until a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast arrives.
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day, DateUtils.DAY_IN_MILLIS or 86,400,000 ms, in the normal case; 0 when
                // the track info dialog was showing or being fetched before the activity was
                // recreated.
                long maxAgeMillis =
                        (!showingTrackInfo && !gettingTrackInfo) ?
                                DateUtils.DAY_IN_MILLIS :
                                0;

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without any manager broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio214270/playlist_691273_540217_214270";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio214270_track_files,
                        R.array.Audio214270_track_titles,
                        R.array.Audio214270_track_descriptions,
                        R.array.Audio214270_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // With no saved state the expandable flag is recomputed from resources; with saved
            // state the restored flags are kept.
            if (null == b) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio214270_track_types,
                                R.array.Audio214270_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefresh only records the request if the options menu does not exist yet;
            // onCreateOptionsMenu starts the spinner later.
            if (Audio214270_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display's current rotation in lastRotation when a display is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the accent color from the toolbar theme instead of an
        // explicit color.
        applyColors(-1);
    }

    /** Position of last display orientation encountered */
    private int lastRotation = -1;

    /**
     * Starts a request to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the stored playlist under PLAYLIST_FILENAME with the
        // given maximum age; the outcome arrives as a broadcast to PlaylistManagerReceiver, which
        // is registered in onStart.
        Intent svc = new Intent("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.LOAD", null,
                this, Audio214270_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(svc);
    }

    /**
     * Called when an item in the list view is clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position does not refer to a track, so nothing is played.
        if (position < 0) {
            // No effect; not one of the tracks.
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts and their commas, then adds the
     * URI for remote items, and wraps the result in the listening_to string. For example title
     * "Song", no artist, album "LP" and year "1999" gives "Song (LP, 1999)". A null item or an
     * item with no title and no URI yields "", which is returned unwrapped.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                }

                if (hasArtist) {
                    listeningText += artist;
                    if (hasAlbum) {
                        listeningText += ", " + album;
                    }
                    if (hasYear) {
                        listeningText += ", " + year;
                    }
                } else if (hasAlbum) {
                    listeningText += album;
                    if (hasYear) {
                        listeningText += ", " + year;
                    }
                } else if (hasYear) {
                    listeningText += year;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += ")";
                }

                // Remote items get their URI appended after a single space so the shared text
                // points at the stream.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // Without a title only the URL is used, or nothing. Only a non-empty text is
                // wrapped in the listening_to text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }
        return (listeningText.length() == 0) ? "" :
                getString(R.string.listening_to,
                listeningText);
    }

    /** Displays a confirmation dialog.  If the user taps OK, the
     * permission processing continues.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or touching outside.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Determines whether the playlist is currently active.
     */
    private boolean isPlaylistActive() {
        // The activity counts as active only when the service is bound and its playlist matches
        // this activity's; controls, receivers and the seek bar all rely on this test.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Starts playback of the specified index in the list view.
     *
     * @param tileIndex the zero-based item index to play
     */
    private void playTrack(int tileIndex) {
        // The index is set on the playlist first so that the playlist handed to the service
        // already points at the chosen track.
        if (null != playlist) {
            playlist.setCurrentIndex(tileIndex);
        }

        // The item is taken from the adapter; without an adapter, a bound service or an item at
        // that position, only the playlist's current index changes and nothing plays.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                (adapter != null) ?
                        adapter.getItem(tileIndex) :
                        null;

        if (item != null && audioService != null) {
            // The service gets this playlist, a start position of 0 and autoplay off before the
            // play action is sent with the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            svc.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", tileIndex);

            startService(svc);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // bindingRequested holds the result of bindService so that onStart does not issue a
            // second bind while this one is pending.
            if (!serviceBound) {
                bindingRequested = bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /** After binding, process the playlist and play, if set to play. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef returns the running
            // AudioService; audioService stays set after a disconnect until onDestroy clears it.
            ServiceBinder serviceBinder =
                    (ServiceBinder) binder;
            audioService = (AudioService)
                    serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A service that is already paused when the activity binds shows the blinking time
            // straight away.
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist matching
            // this one, the activity adopts the service's instance so both share one current index
            // and playback state; if the service holds none or an empty one, it receives this
            // playlist. A non-matching playlist owned by something else is left in the service.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist &&
                        servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay starts the first track once the service is available, then
                // clears the flag so it runs only once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference itself stays until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder convention as audioConnection; once the cache service is available it is
            // asked to load its stored state from CACHE_FILENAME.
            ServiceBinder serviceBinder =
                    (ServiceBinder) binder;
            cacheService = (AudioCacheService)
                    serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the playlist loader reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /** Blinks the current time text while paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles the elapsed time text between visible and invisible; with blinkOn
        // false the first tick hides it and the next one shows it. Nothing happens until the time
        // view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    // Turn it on
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // Turn it off
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /** Runnable that updates the seek bar */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar from the service and reschedules itself every 1000 ms while
            // the service is playing, so the loop ends once playback stops or onStop clears
            // seekBar.
            if (null != audioService) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" as the elapsed time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called to create the dialogs used by this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this builds each dialog once, and onPrepareDialog fills or starts it
        // each time showDialog is called.
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info,
                                        null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as showing, so it is not restored after
                                // rotation.
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Only the indeterminate progress dialog is created here; the fetch itself starts
                // in onPrepareDialog.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(
                        getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch, clears the pending item so
                                // it is not saved in the instance state, and removes the dialog so
                                // it is rebuilt the next time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Creates the options menu.
     *
     * @param menu The menu object as inflated
     * @return true if the menu is to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is promoted to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            // Show the share item on the action bar.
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

        // The refresh item exists only for expandable playlists. Once it is found, a spinner
        // requested earlier through startProgressWhenReady can start.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            // With refreshMenuItem null, startRefresh and stopRefresh only record the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Context menu group ids */
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action was chosen, while the item id carries the
     * playlist position of the track.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Download, cancel, play, pause, stop, reset and delete are handled in onContextItemSelected,
     * although onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
     * share entries.
     */
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NO_AUTOPLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Sets the item and the audio type in the context menu.
     *
     * @param menu the menu being created
     * @param itemPosition the position of the item in the playlist
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                    int itemPosition) {
        // An invalid position leaves the context menu empty.
        if (playlist != null &&
                playlist.isValidIndex(itemPosition)) {
            AudioItem item =
                    playlist.getItem(itemPosition);

            // Each entry uses the playlist position as its item id so the chosen track can be
            // found when it is selected.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since hasTelephony reports false
            // only for PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            // Each set-as and share entry appears only when its enabled flag is true.
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE,
                        itemPosition,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the user launches an item in the context menu.
     *
     * @param item The menu item selected
     * @return False if the specified item was unknown and action unprocessed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the playlist position stored when the menu was built; an id of -1 leaves
        // the item to the superclass.
        int itemPosition = item.getItemId();

        if (itemPosition != -1) {
            int groupId = item.getGroupId();

            Intent shareIntent;
            switch (groupId) {
                // Setting a sound first needs permission to write system settings. If it is
                // already granted, the flow goes on to the storage permission; otherwise the user
                // is sent to the settings screen and onActivityResult resumes with the pending
                // request.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_RINGTONE,
                                    itemPosition);
                        } else {
                            setAsWriteSettingsRequest(REQUEST_RINGTONE,
                                    itemPosition);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_NOTIFICATION,
                                    itemPosition);
                        } else {
                            setAsWriteSettingsRequest(REQUEST_NOTIFICATION,
                                    itemPosition);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_ALARM,
                                    itemPosition);
                        } else {
                            setAsWriteSettingsRequest(REQUEST_ALARM,
                                    itemPosition);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled) {
                        // shareIntent stays null when there is no playlist or no item at the
                        // position, in which case only a toast appears.
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem =
                                    playlist.getItem(itemPosition);

                            if (selectedItem != null) {
                                String listeningText =
                                        getListeningText(selectedItem);
                                // An item with no title and no URI gives an empty text, so the
                                // share falls back to the listening_to string filled with the app
                                // name.
                                if (listeningText.length() == 0) {
                                    listeningText =
                                            getString(R.string.listening_to,
                                                    StringUtils.getAppName(
                                                            this,
                                                            fallbackTextRes));
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        listeningText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem =
                                playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored before showing the progress dialog because
                            // onPrepareDialog reads trackInfoItem to decide which fetch to start.
                            trackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        // Only downloadable items that are not live streams are queued.
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts the service and queues the URI. The third
                            // argument is true here and false in GROUP_DOWNLOAD_NO_AUTOPLAY,
                            // matching the AUTOPLAY extra each intent path sends.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Use an intent to queue it up.
                                Intent i = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        selectedItem.uri);
                                i.putExtra(
                                        "com.mivorio.dev540217.app691273.extra.AUTOPLAY",
                                        true);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem selectedItem =
                                playlist.getItem(itemPosition);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                // Use an intent to queue it up.
                                Intent i = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        selectedItem.uri);
                                i.putExtra(
                                        "com.mivorio.dev540217.app691273.extra.AUTOPLAY",
                                        false);
                                startService(i);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent path for it.
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:
                    // GROUP_PLAY and GROUP_PLAY_NO_AUTOPLAY run the same playTrack call.
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAY_NO_AUTOPLAY:
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, stop and reset act on the service only when this playlist is active and
                // the chosen position is its current track, so a menu on another row cannot pause
                // the playing track.
                case GROUP_PAUSE:
                    if (audioService != null &&
                            playlist != null) {
                        // Verify we are the client
                        boolean isPlaylistActive =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemPosition);

                        if (isPlaylistActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent svc = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null &&
                            playlist != null) {
                        // Verify we are the client
                        boolean isPlaylistActive =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemPosition);

                        if (isPlaylistActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent svc = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;

                case GROUP_RESET:
                    if (audioService != null &&
                            playlist != null) {
                        // Verify we are the client
                        boolean isPlaylistActive =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemPosition);

                        // Reset rewinds the active track and clears the item's cached size to 0.
                        // For a track that is not playing only the size is cleared, and only when
                        // the cache service is bound; the list is redrawn if either path ran.
                        boolean resetPlaylist = false;
                        if (isPlaylistActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            }

                            resetPlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemPosition), 0);
                            resetPlaylist = true;
                        }

                        if (resetPlaylist) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            // Deleting goes through the bound cache service, or through a DELETE
                            // intent to it when the service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra(
                                        "com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    // An unknown group returns the superclass result directly, skipping the
                    // handled flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks for a bad HTML error in the global string "lastBadHtml".
     *
     * @param url the HTML URL encountered in a TrackInfoTask
     * @return true if this is not equal to lastBadHtml
     */
    private boolean isNotLastBadHtml(String url) {
        // Returns false for a null URL or for the URL that last failed. For example, with
        // lastBadHtml "a", "a" gives false and "b" gives true; with lastBadHtml null any non-null
        // URL gives true.
        boolean result = false;

        if (url != null) {
            result = !url.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Displays the track info dialog box
     *
     * @param item the AudioItem in focus when the track info was requested
     * @param info the ShoutcastInfo instance (empty if none).
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        // The fetch is complete, so the task and pending item are cleared before the dialog work
        // is posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Both null and the shared empty instance, compared by identity, show only the
                    // item's title with no stream statistics.
                    if (info == null ||
                            info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty current song title is placed under the item title after a
                        // blank line.
                        String lf = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lf + lf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics are built: online or offline, where any
                        // non-zero status counts as online, then current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast =
                                ((info.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lf +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        lf +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lf +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lf +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }

                    // Streams have no artist, album or year, so those sections are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called to prepare a dialog before being displayed.
     *
     * @param id The identifier of the dialog being prepared
     * @param dialog The dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, so the info view is refilled from the
        // trackInfo fields every time.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Every section below follows one rule: a non-empty value shows its heading, divider
            // line and text, while null or empty hides all three with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview;

                textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    // A missing or empty title shows the track_has_no_title text instead of an
                    // empty field.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        textview.setText(trackInfoTitle);
                    } else {
                        textview.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Artist section.
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);

                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoArtist);

                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Album section.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoAlbum);

                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Year section.
                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                // Stream statistics section, filled only for live streams by showTrackInfo.
                textview =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Description section; the scroll position is restored only when a description is
                // shown.
                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);

                textview = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.
                                        findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Scrolling is posted so it runs after the dialog has been laid out,
                            // and it reads trackInfoScrollY at that moment, which is 0 for a new
                            // fetch or the saved value after rotation.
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

                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The pending item is copied into a final local so the asynchronous callbacks keep the
            // item even if the field is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get HTML stream metadata; files get embedded tag data from an asset
                // or from the remote file.
                if (item.type.isLiveStream()) {
                    // Check the previously tried bad html site
                    // before doing another metadata request.
                    if (isNotLastBadHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.ResultListener listener =
                                new HtmlFetchTask.ResultListener() {
                                    @Override
                                    public void onResult(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Error codes -1 and -3 mark the URL as bad so the next
                                        // request for it skips the fetch; other codes are retried
                                        // next time. Every error still shows the info without
                                        // statistics.
                                        if ((code == -1) || (code == -3)) {
                                            lastBadHtml = url;
                                        }
                                        showTrackInfo(item, null);
                                    }
                                };
                        HtmlFetchTask metadataTask =
                                new HtmlFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // A URL that failed last time shows the dialog at once with empty info,
                        // without another network request.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // A null info is accepted, leaving every tag field null.
                                    final String title = info != null ? info.title : null;
                                    final String artist = info != null ? info.artist : null;
                                    final String album = info != null ? info.album : null;
                                    final String year = info != null ? info.year : null;
                                    // The task reference and pending item are cleared on the
                                    // callback's thread before the UI work is posted to the main
                                    // handler.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                // An empty or missing tag title falls back to the
                                                // playlist title.
                                                trackInfoTitle =
                                                        (title != null && title.length() > 0) ?
                                                                title :
                                                                item.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets are opened as file descriptors; the path gets the playlist folder as
                    // a prefix, so folder "music" and URI "a.mp3" give "music/a.mp3", while a null
                    // or empty folder gives "a.mp3".
                    if (item.isAsset()) {
                        // This is an asset file.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename =
                                    (folder != null && !"".equals(folder)) ?
                                            folder + "/" + url :
                                            url;

                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio214270.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // ...it is remote.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // Remote files are read from their URI by a StreamInfoTask that reports to
                        // the same listener.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as after a cancelled fetch, the progress dialog is removed
                // and the no_track toast is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio214270.this, R.string.no_track,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** Called after rotation and after the activity is killed. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called before rotation and before the activity is killed. */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved only while a fetch is running; its presence on restore sets
        // gettingTrackInfo in onCreate.
        if (trackInfoItem != null) {
            bundle.putParcelable(
                    "GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the info dialog is showing; otherwise onCreate
        // restores the default of 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh and expandability flags are saved so onCreate can keep them when the manager is
        // still busy after recreation.
        bundle.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Prepares the menu (checks the current shuffle and repeat items)
     *
     * @param menu The menu object instance
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks "off" only for SEQUENTIAL; any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                MenuItem modeItem =
                        subMenu.findItem(
                                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int id;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each repeat mode checks its own submenu item; an unlisted mode checks "off".
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service unless bound or a binding was already requested.
        if (!serviceBound && !bindingRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the result is kept in
            // bindingRequested so a second bind is not made while this one is pending.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev540217.app691273.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE",
                    0);
            bindingRequested = bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Set up a listener that receives player broadcasts
        if (audioServiceReceiver == null) {
            // The category matches the default category broadcasts are sent with; the receiver is
            // created only once per start because onStop nulls it.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // On API 33 and later the receiver is registered as not exported, so broadcasts
                // from other apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        // Set up a listener that receives set-as... broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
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

        // Receives the results of the LOAD, EXPAND and SAVE requests and manager errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.broadcast.ERROR");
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

        // Often runs before the bind completes, when the seek bar is simply disabled;
        // onServiceConnected calls it again once the service is available.
        updatePlayerUi();
    }

    /**
     * Sequential resets the shuffle drawable and uses the inactive color; shuffle keeps the
     * current drawable and only changes the tint to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(
                            iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(
                            iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat off and repeat all share a drawable and differ only in tint, inactive versus accent;
     * repeat one switches to its own drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the shuffle and repeat indicators from the saved modes. */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, updates the icon,
     * persists the mode name under PLAYLIST_MODE and shows the toast text when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (null != audioService) ?
                audioService.getPlaylist() :
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it holds the same tracks
            // as the playlist just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefsFile =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefsFile != null) {
            SharedPreferences.Editor prefs = prefsFile.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns.
                prefs.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while the playlist field is set directly;
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefsFile =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefsFile != null) {
            SharedPreferences.Editor prefs = prefsFile.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE",
                        repeatMode.name());
                prefs.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored mode, defaulting to OFF when nothing is stored. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // This preference always takes precedence over the playlist's current definition.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object was returned; it then falls back to the
        // playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // This preference always takes precedence over the playlist's current definition.
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Remove inter-activity listeners before this activity goes into the
     * background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, when a second request would overlap the running one.
        if (playlistExpandable &&
                !Audio214270_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields on a background thread, so it is cancelled before
        // the service and views go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is undone too, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Receivers are unregistered and nulled so onStart creates and registers fresh ones.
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

        // Cached views are dropped; with seekBar null a progress update already posted finds no
        // seek bar and does not reschedule itself.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();

        stopRefresh();
    }

    /**
     * Save our playlist
     */
    private void savePlaylist() {
        // The playlist to save is passed through the manager's static holder, not the intent; the
        // resulting PLAYLIST_SAVED broadcast needs no action.
        Intent svc = new Intent("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.SAVE", null,
                this, Audio214270_PlaylistManager.class);

        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Audio214270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist makes this a no-op.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Playlist.reset() runs before matches. When the service holds a
                // different playlist that does not match the new one either, the method returns
                // without handing anything to the service, so another owner's playlist is never
                // replaced.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new playlist,
                    // first as the same item and then by URI; for example, a track at index 3 in
                    // the service's list found at index 5 in the new one selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A result of -1 or any other invalid index leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so the rows show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, held this same instance or held a matching
            // one; the service then switches to the new playlist from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Updates the adapter of the list */
    private void updateAdapter() {
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // replaced.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio214270));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from this activity's own preferences, separate from the
            // PREFS_NAME file, where saveListState stored the first fully visible row.
            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                int listIndex = state.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts the first track when the service is stopped, or when it is paused on
            // another playlist; && binds tighter than ||, so a stopped service plays regardless of
            // which playlist it holds.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !isPlaylistActive) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /** Saves our list position and playlist state. */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so the
            // restore scrolls to the top.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);

            if (state != null) {
                SharedPreferences.Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when the Activity is being suspended or stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on each pause so a later updateAdapter restores it.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Called when the activity is restarted from a stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expanded playlist is expanded again and a saved one is reloaded with a
        // one-day maximum age; any other status, or a non-expandable playlist, leaves the list as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio214270_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * This method issues a call to our PlaylistManager to expand the playlist
     * from its short definition (commonly just a list of file/web site names
     * and the type of each entry) to its full definition.
     */
    private void expandPlaylist() {
        // The manager first receives a skeleton playlist carrying the path, modes and owner class,
        // then expands it from the four resource arrays named in the extras and saves it under
        // PLAYLIST_FILENAME afterwards. The spinner stays until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING broadcast arrives.
        Intent svc = new Intent("com.mivorio.dev540217.app691273.Audio214270.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio214270_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Audio214270/playlist_691273_540217_214270";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio214270_PlaylistManager.setCurrentPlaylist(builder.build());
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214270_track_files);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214270_track_titles);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214270_track_descriptions);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214270_track_types);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);
        startRefresh();
    }

    /**
     * Called when the Activity is shutting down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track info task is cancelled so its callback does not try to show a dialog for
        // a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            Intent intent;
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int currentIndex =
                            (playlist != null) ?
                                    playlist.getCurrentIndex() :
                                    0;
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            currentIndex);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent to the service whether or not this activity's playlist
                // is the active one.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With this playlist active the service moves to the previous track; otherwise
                // only the local selection moves back and the list is redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same as previous, moving forward with the MANUAL advance reason.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as on and
                // turns shuffle off.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";

                // A prepared service supplies its now-playing text, skipped when it equals
                // no_track, followed by the URI of a remote current item. Without a prepared
                // service the playlist's current item is described instead.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null &&
                            text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        listeningText =
                                getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string filled with the app name.
                if (listeningText.length() == 0) {
                    listeningText =
                            getString(R.string.listening_to,
                                    StringUtils.getAppName(this, fallbackTextRes));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                        listeningText);
                startActivity(i);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before re-expanding so the rebuilt list can scroll
                // back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass is also offered the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only with a playlist; without one the superclass gets the
            // selection.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called back from Android after the user responds to a permission request.
     *
     * @param requestCode The request code associated with the permission request
     * @param permissions The permission string
     * @param grantResults The result of the grant
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code chooses the sound type and pendingTrackIndex the track; a denied or
        // cancelled request does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Continues after the WRITE_SETTINGS permission screen */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen the permission is checked again; if granted, the pending
        // request continues to the storage permission, and otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Tells whether the app may write the system settings
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23 on; earlier versions
        // report true.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /** Checks Telephony */
    private boolean hasTelephony() {
        // Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE; a missing
        // manager counts as having one.
        boolean hasTelephony = true;

        TelephonyManager tm =
                (TelephonyManager)
                        getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /** Asks the user to allow writing the system settings */
    private void setAsWriteSettingsRequest(int requestCode, int trackIndex) {
        // The pending request is stored first so onActivityResult can resume it after the settings
        // screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                i.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Checks for permissions. If not available, requests one */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        // The request code doubles as the permission request code, so onRequestPermissionsResult
        // can map it back to a sound type.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the user confirms in a dialog before the system
            // request; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio214270.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission already granted the sound is set directly and the pending
            // request cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the service that sets the specified track as a ringtone,
     * notification sound or alarm sound.
     *
     * @param trackIndex the index of the item in the playlist
     * @param soundType the RingtoneManager sound type
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Setting a sound needs mounted external storage, a valid track index, a track that is not
        // a live stream and, for ringtones, a phone radio; each failure shows its own toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item =
                        currentPlaylist.isValidIndex(trackIndex) ?
                                currentPlaylist.getItem(trackIndex) :
                                null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type are handed to
                        // SetRingtoneService, which reports back through broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Without external storage the sound can't be set.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a display string for a ringtone/notification sound/alarm sound
     * type.
     *
     * @param soundType the RingtoneManager sound type
     * @return the String text
     */
    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used in this class have a name; any other value
        // throws IllegalArgumentException.
        String returnTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                returnTypeName =
                        getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                returnTypeName =
                        getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                returnTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

        return returnTypeName;
    }

    /**
     * Shows the text in a toast, reusing the previous one.
     */
    private void showToast(String text) {
        // One toast instance is reused, so quick mode changes replace the shown text instead of
        // queuing toasts; empty or null text is ignored.
        if (text != null &&
                text.length() > 0) {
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
     * Call this method after a playback state change so the UI can be updated.
     *
     * @param enabled whether playback is running
     */
    private void updatePlayButtons(boolean enabled) {
        // The pause button shows only when playback runs and this playlist is active; for example,
        // enabled true while another playlist plays still shows the play button.
        boolean visible = enabled && isPlaylistActive();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(
                            R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(
                            R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Updates the player UI (this is called when (re-)binding a service client
     * to the server. */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while this playlist is active in a bound service.
            if (audioService != null &&
                    isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Only a prepared service has a duration and position; an unprepared one leaves
                // the bar at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second update loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only on the active playlist; the
                                // elapsed time text follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(
                                            TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // The buttons follow the service's playing state once the playlist is known to be
                // active.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Resets the seek bar and the current time text. */
    private void resetSeekBar() {
        // Rewinds the seek bar, looking it up if needed, and resets the elapsed time text to
        // "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Starts blinking the current time text. */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Stops blinking and shows the current time text. */
    private void stopBlinking() {
        // Stops only after the time view has been looked up, and leaves the text visible so a stop
        // in the hidden phase does not leave it blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Tells whether the cached file of the given url exists. */
    private boolean isCachedFileAvailable(String url) {
        // Called from CacheSyncTask on a background thread; true only with a bound cache service,
        // a non-empty URL and an existing file at the path the cache service gives for it.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /** Starts the refresh animation when the indicator is returned */
    private void startRefresh() {
        // A ProgressBar as the refresh item's action view acts as the spinner. Without the menu
        // item the request is only remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the refresh animation when the response is handled */
    private void stopRefresh() {
        // Clears the remembered request too, so a menu built later does not start a spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the playlist total time text
     *
     * @param totalTime the track duration, as text
     */
    private void setTotalTimeText(String totalTime) {
        // The total time view is looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates the playlist current time text
     *
     * @param currentTime the track's current time position, as text
     */
    private void setCurrentTimeText(String currentTime) {
        // Looked up lazily and cached; the blink timer and stopBlinking work only after this has
        // run once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Colors the music controls; -1 takes the color from the toolbar theme.
     */
    private void applyColors(int accentColor) {
        // -1 is the same int as opaque white, 0xFFFFFFFF, so white cannot be passed explicitly and
        // instead selects the toolbar theme's text color. If the theme attribute does not resolve,
        // accentColor keeps its previous value, starting at 0xdfffffff.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        // iconColor starts as the accent color and becomes the theme's inactive variant of it when
        // the toolbar theme resolves.
        iconColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme),
                    this.accentColor);
        }

        // Play, pause, previous, next and the time and title texts use the accent color; the
        // shuffle and repeat indicators start in the inactive color until updateShuffleIcon or
        // updateRepeatIcon sets them.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
                (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Called when the toolbar has a color and/or swatch determined.
     *
     * @param color the color to set
     * @param swatchTextColor the text color of the swatch
     */
    @Override
    protected void onToolbarSwatchReady(int color,
                                        int swatchTextColor) {
        // -1 means no toolbar color, so the controls keep their background; the swatch text color
        // is still applied, and -1 there makes applyColors use the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchTextColor);
    }

    /** Syncs the cache states with the playlist and the playing track. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads its fields without a null check.
         */
        Audio214270 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and compares each playlist item with the cache service's
            // record and the service's current track; it reports whether any cache entry was
            // changed.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadReady = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only an active playlist compares items with the service's current item;
                    // otherwise items are compared with AudioItem.empty().
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked on every item so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is cleared when caching is disabled or the
                                // file is gone; for example, downloaded true with caching disabled
                                // becomes false.
                                if (cacheItem.downloaded &&
                                        !(storageReady && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued items start downloading only when automatic download is
                                // enabled and the item is downloadable and not a live stream.
                                if (downloadReady && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) &&
                                        (!active || !isCurrent)) {
                                    // A playing or streaming status left on any item that is not
                                    // the active current track is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track takes its status from the service:
                            // streaming or playing while playing, paused while paused; each of
                            // these marks the pass as changed.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(storageReady && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
