/*
 * Shows a fixed list of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService through startService intents and follow it
 * through broadcasts. The playlist is either built at once from resource arrays or, when those
 * arrays mark it expandable, loaded or expanded by Audio214262_PlaylistManager, whose result
 * broadcasts reach PlaylistManagerReceiver and are handed on to the service by syncWithService.
 * Track details come from a two-dialog chain: a context-menu choice shows a spinner,
 * onPrepareDialog starts a fetch task, showTrackInfo stores the results, and a second dialog
 * displays them. Setting a track as a ringtone, notification or alarm sound first needs the
 * write-settings permission, then the storage permission, and ends in SetRingtoneService. onStart
 * binds the service and registers the receivers, onStop undoes both, and shuffle and repeat
 * choices are kept in SharedPreferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio214262 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name given to the playlist manager for load, save and expand alike, so the list written
     * by one run is the one a later load reads back.
     */
    private static final String PLAYLIST_FILE = "Audio214262_playlist.json";
    /**
     * SharedPreferences file that holds the shuffle and repeat modes as enum names; saveListState
     * and populateList use getPreferences instead, so the scroll position lives in a separate
     * file.
     */
    private static final String PREFERENCE_NAME = "com.mivorio.dev540217.app691273.AudioActivity";
    /**
     * Reported as the activity type for analytics and lowered to build the event name, which gives
     * "audio_event".
     */
    private static final String CLASS_NAME = "Audio";
    private String statusText;
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Passed to StringUtils.getAppName when share text has to fall back to a generic "listening
     * to" line.
     */
    int stationIndex = -1;
    /**
     * Ids for the two managed dialogs: DIALOG_GETTING_TRACK_INFO is the spinner shown while
     * metadata is fetched, and DIALOG_TRACK_INFO shows the results once showTrackInfo has stored
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each entry's item id carries the playlist position, so
     * onContextItemSelected reads the position from getItemId and the action from getGroupId.
     * onCreateItemContextMenu here adds only the track-info, sound and share groups; the remaining
     * groups are still dispatched by onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUPID_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUPID_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_CACHE = 11;
    private static final int CONTEXT_MENU_GROUPID_CACHE_OFFLINE = 12;
    private static final int CONTEXT_MENU_GROUPID_FLUSH_TRACK = 13;
    private static final int CONTEXT_MENU_GROUPID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUPID_STREAM = 15;
    private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUPID_STOP = 17;
    private static final int CONTEXT_MENU_GROUPID_FLUSH_QUEUE = 18;
    private static final int CONTEXT_MENU_GROUPID_DELETE_CACHED = 19;

    // Request codes for the storage permission, one per sound type.
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The same code comes back in onRequestPermissionsResult, and onActivityResult passes it on
     * through pendingRequestCode, where it selects the RingtoneManager type; -1 in
     * pendingRequestCode means no sound request is pending.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request once that screen closes.
     */
    private static final int GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Preference keys whose values are enum constant names, parsed back with valueOf in
     * getShuffleMode and getRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so a recreated
     * activity restores the track-info dialog, the status line and the refresh-action state.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Saved so that, after recreation, a stream whose status page failed to load is not fetched
     * again.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Inflated once in onCreateDialog and kept, so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved on state save, restored by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Filled on the main thread by showTrackInfo and rendered by onPrepareDialog; a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last stream status fetch that failed; it is written from the fetch task's error
     * callback, and volatile makes that write visible to the thread that later reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details were asked for. It is non-null from the menu choice until showTrackInfo
     * runs, and it is parcelled into saved state so that a recreation while the spinner is up
     * starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelling the spinner or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the results dialog is showing. Its OK and cancel handlers clear it, and onCreate
     * requests a maximum age of 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays say the playlist must be built by the playlist manager. It
     * chooses between loading and building the list directly, and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, populateList or the service connection starts track 0; onCreate clears it so that
     * a recreated activity does not start playback on its own.
     */
    private boolean reloadPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * Records a refresh-spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once it finds the item. It is kept in saved state so
     * a rotation mid-refresh keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; only an expandable playlist sets it.
     */
    private boolean needRefreshAction;

    /**
     * List shown on screen. When the service already holds a matching playlist, audioConnection
     * replaces this with the service's instance so that both share one cursor.
     */
    private Playlist playlist;
    /**
     * Sound request and row position carried through the permission dialogs and the settings
     * screen; both return to -1 once the request is done, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * One reused Toast, so repeated shuffle or repeat taps replace the text instead of queueing
     * messages.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily on first use. onStop nulls titleView and seekBar so that they are
     * looked up again after the activity restarts.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Only one of these is visible at a time; updateMusicControls swaps them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * layoutManager also supplies and restores the first visible row for saveListState and
     * populateList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh entry; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick first applies blinkVisible and then flips it, so successive ticks
            // alternate between shown and hidden; nothing happens until setCurrentTime has looked
            // the view up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after the timer starts hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler made with no arguments posts to the looper of the thread that creates the
     * activity; task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Background colour given to the music-controls bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting tint, kept until applyThemeColors resolves a toolbar theme colour or receives one
     * from a swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set by audioConnection and null until the service binds and again after onDestroy, so every
     * control path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null, the cache menu actions instead start
     * AudioCacheService with intents that carry the item URI.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true on connection, while bindRequested turns true as soon as bindService
     * is called; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * These gate both the context-menu entries and their handlers, so a sound entry does nothing
     * unless its flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share entry in the context menu, while showShareAction decides whether
     * the toolbar shows a share action.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Cancelled in onStop; its loop checks isCancelled between items.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214262_activity_title);
        // The controls live in a ViewStub. With an inflated id of -1 (View.NO_ID) the inflated
        // root keeps the id from its own layout instead of taking one from the stub, and a failed
        // inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only if not already set; every listener is attached behind a null check, so a
        // layout without some of these buttons still works.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used here and in many handlers without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info fetch was pending at save time; that makes the playlist load
        // below use a maximum age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
            // Restoring this state has to come before the playlist decision, because
            // showingTrackInfo and restored choose the load age.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status line is shown at once, before the service connects and sends fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        reloadPending = false;
        // If the playlist manager is neither loading nor expanding, this instance starts the work
        // itself; otherwise it waits for the broadcast from the job already running.
        if (!Audio214262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214262_track_types,
                    R.array.Audio214262_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the saved playlist file: 0 while a track-info dialog is showing
                // or being fetched, otherwise 86400000 ms, which is 24 hours. A fresh launch
                // passes 86400000, and a rotation during the spinner passes 0.
                long maxAgeMillis = showingTrackInfo || restored ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable, so create playlist here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The list is built here and shown at once, from the files, titles, descriptions
                // and types arrays, with the stored shuffle and repeat modes.
                expander.path = "Audio214262/playlist_691273_540217_214262";
                expander =
                        expander.fromResources(this, R.array.Audio214262_track_files, R.array.Audio214262_track_titles,
                                R.array.Audio214262_track_descriptions, R.array.Audio214262_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                populateList();
            }
        } else {
            // With no saved state there are no bundle values, so expandability is worked out here;
            // after a recreation, the values read from the bundle above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214262_track_types,
                        R.array.Audio214262_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the spinner. The PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // later fills the list, and PLAYLIST_EXPANDED also stops the spinner.
            if (Audio214262_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display, behind a null check.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar theme colour is known yet, so applyThemeColors reads the colour from
        // the theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CLASS_NAME;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 means no colour was extracted, so the controls bar keeps its background;
     * toolbarTheme is passed on, and -1 there also means the theme attribute is read.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTheme) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTheme);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onPause() {
        // Saves the scroll position and the current track on every pause and ends any
        // retained-instance window.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a fetch is pending; onCreate treats its presence as a
        // restored fetch.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is written only while the dialog shows and has a scroll view;
        // otherwise onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the position as their item id. The track-info entry needs an item, and the
        // ringtone entry also needs telephony, so a Wi-Fi-only tablet does not offer it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUPID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_GROUPID_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_GROUPID_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries from this class always carry a position of 0 or more, so an id of -1 belongs to
        // another menu and goes to the base class.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        // Each sound type first checks the write-settings permission and then the storage
        // permission. On API 23 or later without write access, the path is a confirm dialog, the
        // settings screen, onActivityResult, checkStoragePermission and finally setAsSound.
        case CONTEXT_MENU_GROUPID_SET_AS_RINGTONE:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    checkStoragePermission(REQUEST_SET_RINGTONE, index);
                } else {
                    checkWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
            }
            break;
        case CONTEXT_MENU_GROUPID_SET_AS_NOTIFICATION_SOUND:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    checkStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                } else {
                    checkWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case CONTEXT_MENU_GROUPID_SET_AS_ALARM_SOUND:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    checkStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                } else {
                    checkWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                }
            }
            break;
        // The share text comes from getNowPlayingText; an item with neither title nor URI gives an
        // empty string, and the generic app-name line then takes its place.
        case CONTEXT_MENU_GROUPID_SHARE: {
            if (canShare) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String nowPlayingText = getNowPlayingText(item);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText =
                                    getString(R.string.listening_to, StringUtils.getAppName(this, stationIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        // Only stores the item and shows the spinner; onPrepareDialog for the spinner starts the
        // actual fetch.
        case CONTEXT_MENU_GROUPID_TRACK_INFO:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Only downloadable, non-live items are downloaded. The bound service is called directly,
        // or else the service is started with a DOWNLOAD intent; this entry passes true as the
        // third download argument and as AUTOPLAY.
        case CONTEXT_MENU_GROUPID_CACHE: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, true);
                    } else {
                        Intent intent =
                                new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        }
        // Same as the entry above, except that false is passed as the third download argument and
        // as AUTOPLAY.
        case CONTEXT_MENU_GROUPID_CACHE_OFFLINE: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, false);
                    } else {
                        Intent intent =
                                new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; without it this entry does nothing.
        case CONTEXT_MENU_GROUPID_FLUSH_TRACK: {
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;
        }
        // Deletes through the bound service, or sends a DELETE intent with the item URI when it is
        // not bound.
        case CONTEXT_MENU_GROUPID_DELETE_CACHED: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(item.uri);
                    } else {
                        Intent intent =
                                new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // Both play and stream go through playTrack, which hands the whole playlist to the
        // service.
        case CONTEXT_MENU_GROUPID_PLAY: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case CONTEXT_MENU_GROUPID_STREAM: {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case CONTEXT_MENU_GROUPID_PAUSE:
            // Acts only when the service is playing this playlist and the row is its current
            // track; startPosition and autoplay are reset before the pause intent is sent.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case CONTEXT_MENU_GROUPID_STOP:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // On the current track of this playlist it also seeks to 0; either way the item's cache
        // size is set to 0 and the rows are redrawn. Without a bound cache service, only the
        // current-track case does anything.
        case CONTEXT_MENU_GROUPID_FLUSH_QUEUE: {
            boolean refresh = false;
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String fromUri = playlist.getUri(index);
                        cacheService.setItemSize(fromUri, 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    String fromUri = playlist.getUri(index);
                    cacheService.setItemSize(fromUri, 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the event as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (Dialog) new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog newDialog = new ProgressDialog(this);
            dialog = newDialog;
            newDialog.setMessage(getString(R.string.getting_track_info));
            newDialog.setIndeterminate(true);
            newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are applied only while the flag is set; otherwise the view keeps whatever
            // it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text, which are shown
                // together when the value is non-empty and all set to GONE otherwise. For example,
                // a year of "" hides year_heading, year_line and year_text.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // scrollTo is posted so it runs after layout; ScrollView clamps scrollTo
                        // to its content size, and before layout that would pull the offset back
                        // to 0.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied to a local because showTrackInfo clears the field while the callbacks below
            // still need the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live stream the status page is fetched with HtmlFetchTask, unless this URL
                // is the one that failed last time; in that case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask metadataTask =
                                new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                                    @Override
                                    public void onResult(ShoutcastInfo si) {
                                        showTrackInfo(item, si != null ? si : ShoutcastInfo.empty(), null);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Recording the URL makes the next request for the same
                                        // stream skip the fetch.
                                        lastBadHtml = url;
                                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                                    }
                                });
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // For files, the tags are read either from an asset file descriptor or from
                    // the stream URL.
                    trackInfoItem = item;
                    TrackInfoListener streamInfoReceiver = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, ShoutcastInfo.empty(), trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoReceiver);
                        infoTask = assetInfoTask;
                        try {
                            String assetFileName = item.uri;
                            // A null playlist, as while an expandable playlist is still loading,
                            // counts as a null folder. For example, folder "music" and uri "a.mp3"
                            // give "music/a.mp3", while a null or empty folder gives just "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetFileName : assetFileName;
                            // openFd throws IOException when the asset is missing; the catch
                            // clears the task state and posts an empty result, so the spinner is
                            // still removed and the dialog still opens.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(
                                                item,
                                                ShoutcastInfo.empty(),
                                                null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReceiver);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item, for example a restored spinner whose item is gone, the spinner is
                // removed; this is posted so that the removal runs after the current showDialog
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // True when the URL differs from the last failed one. With lastBadHtml null and URL "x" it
        // returns true, so the fetch runs; a null URL gives false, so that stream skips the fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast, final TrackInfo tags) {
        // Clears the task and item on the calling thread at once, then posts every UI change to
        // the main thread, because fetch callbacks may arrive off the main thread.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty instance means no Shoutcast data was found.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song. For example, "Station" with song "Song" gives "Station",
                        // an empty line, then "Song".
                        String sep = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status gives the online text and a zero status the offline
                        // text; both go on to list current, unique, peak and maximum listeners and
                        // the bitrate.
                        if (shoutcast.status != 0) {
                            trackInfoShoutcast =
                                    (getString(R.string.metadata_status_online) + sep
                                            + getString(R.string.metadata_current_listeners,
                                                    shoutcast.currentListeners, shoutcast.uniqueListeners)
                                            + sep + getString(R.string.metadata_peak_listeners,
                                                    shoutcast.peakListeners)
                                            + sep + getString(R.string.metadata_max_listeners,
                                                    shoutcast.maxListeners)
                                            + sep + getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        } else {
                            trackInfoShoutcast =
                                    (getString(R.string.metadata_status_offline) + sep
                                            + getString(R.string.metadata_current_listeners,
                                                    shoutcast.currentListeners, shoutcast.uniqueListeners)
                                            + sep + getString(R.string.metadata_peak_listeners,
                                                    shoutcast.peakListeners)
                                            + sep + getString(R.string.metadata_max_listeners,
                                                    shoutcast.maxListeners)
                                            + sep + getString(R.string.metadata_bitrate, shoutcast.bitrate));
                        }
                    } else {
                        // An empty Shoutcast string makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the file's tags. Without tags they are
                    // blanked, so onPrepareDialog hides those three sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item. The scroll offset is
                    // reset to 0 so that new info starts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch and stops blinking; unbinding and unregistering already happen in
        // onStop.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to file only while the manager is neither saving
        // nor expanding.
        if (playlistExpandable && !Audio214262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinds even if the connection never completed, because a bindService call still in
        // flight must be released as well.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver registered in onStart is unregistered here and nulled, so the next onStart
        // registers it again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so these views are looked up again after restart; AudioServiceReceiver looks
        // seekBar up again when a stop arrives.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reloads. An EXPANDED status expands again, and a SAVED
        // status loads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214262_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Guards against a second bind while one is bound or pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this,
                            AudioService.class);
            // Binds with the START action and a PLAYER_TYPE extra of 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From API 33 (TIRAMISU) each receiver is registered with RECEIVER_NOT_EXPORTED,
                // so only this app's own broadcasts reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.ERROR");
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

        // Until the service connects, this leaves the seek bar disabled; audioConnection calls it
        // again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Hands the playlist over on every press and starts at the playlist's current index,
            // or at 0 with no playlist.
            if (audioService != null) {
                // Always update the service's playlist and start at its track.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, it steps the track; otherwise only the
            // local cursor moves and the rows are redrawn to show it. With no playlist a toast is
            // shown.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is always placed in the action bar with its own icon; otherwise the
        // entry is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here, and a spinner request that startRefreshAnimation
        // recorded earlier is honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, ticking the submenu entries that match the stored shuffle
        // and repeat modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            String nowPlayingText = "";
            // Prefers the service's now-playing text while it is prepared and not no_track, and
            // appends the URI of a remote item. For example, title "Song" and URI "u" give the
            // listening_to text for "Song", then a space and "u".
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StringUtils.getAppName(this, stationIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // Saves the list position first, because expansion replaces the list; expandPlaylist
            // starts the spinner itself.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // These leave handled false, so the base class also receives the selection.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat entries count as handled only when a playlist exists.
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
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
        default:
            break;
        }
        // The base class sees only items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers
        // expandPlaylist.
        Intent intent =
                new Intent("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.LOAD", null, this,
                        Audio214262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent =
                new Intent("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.SAVE", null, this,
                        Audio214262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is placed in the manager's static slot before the service starts, so the
        // save finds it.
        Audio214262_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wrapped in the listening_to string. Title "T" with album "A" and year "Y" gives "T
     * (A, Y)". Only an artist "R" gives "T (R)". A remote item adds a space and its uri. With no
     * title the uri alone is used, and with no name at all the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String songName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            songName = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                songName += " (";
                if (haveAlbum) {
                    songName += album;
                    if (haveArtist) {
                        songName += ", " + artist;
                    }
                    if (haveYear) {
                        songName += ", " + year;
                    }
                } else if (haveArtist) {
                    songName += artist;
                    if (haveYear) {
                        songName += ", " + year;
                    }
                } else if (haveYear) {
                    songName += year;
                }
                songName += ")";
            }
            if (item.isRemote()) {
                if (songName.length() > 0) {
                    songName += " ";
                }
                songName += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            songName = item.uri;
        }
        return songName.length() > 0 ? getString(R.string.listening_to, songName) : "";
    }

    /**
     * Receives broadcasts from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                // Updates play/pause button state based on the given playback state.
                String playbackString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackString);
                switch (playbackState) {
                // Preparing: shows the service's text, shows pause, stops blinking and resets the
                // time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateMusicControls(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Stopped: seekBar may have been dropped in onStop, so it is looked up again.
                    // The title is blanked unless it already reads no_track.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateMusicControls(false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Needed to update selected track.
                    updatePlaybackUi();
                    updateMusicControls(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused: shows play and starts the time blinking.
                    updateMusicControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so that their highlights follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates time indicator with new song position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and a title is
                // showing, the line is blanked instead.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't show the song name after stopping.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title line.
                String error = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label; any other type throws
        // IllegalArgumentException, and the callers here pass only the three types.
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void checkStoragePermission(final int requestCode, final int position) {
        // Stored before any dialog, so the permission result or the rationale dialog can still
        // find the request and position.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio214262.this,
                                            new String[] {
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // No rationale needed: the request goes out directly, and
                // onRequestPermissionsResult carries it on.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Already granted: acts at once and clears the pending request.
            switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void checkWriteSettingsPermission(int requestCode, final int position) {
        // Positive opens the system write-settings screen and onActivityResult continues from
        // there; negative and cancel drop the pending request.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI names this app, so the settings screen opens on its own
                    // toggle.
                    intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                    startActivityForResult(intent, GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void setAsSound(final int position, final int type) {
        // Refuses with a toast when external storage is not mounted, for a live stream, or for a
        // ringtone on a device without telephony; otherwise it sends the item, the playlist folder
        // and the type to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageAvailable) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case GET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
            // The settings screen's result code is not used; the permission is checked again
            // instead, and only a request with both a code and a position set is resumed.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no write-settings permission to ask for, so this returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
                .canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, counts as not having it.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
            // Only the first result is checked, because each request asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, whether granted, denied or for
        // another code.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private boolean isCacheFilePresent(String url) {
        // Needs a bound cache service and a non-empty URL, then checks that the cached file exists
        // on disk.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and the service's playback state off the
     * main thread, returns a Boolean for "changed", and redraws the rows in onPostExecute.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Audio214262 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service, the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // updateState is true when the service plays this playlist; otherwise the
                    // current item is the AudioItem.empty placeholder.
                    boolean updateState =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            updateState ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String url;
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        boolean isCurrentAudio = item.isSameAs(currentAudioItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone.
                            if (cacheItem.downloaded) {
                                // Clear the flag when the cached file is not usable.
                                boolean fileAvailable = cachingEnabled && activity.isCacheFilePresent(url);
                                if (!fileAvailable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // With auto-download on, a queued downloadable non-live item starts
                            // downloading. Otherwise a PLAYING or STREAMING record that is not the
                            // service's current item is set to STOPPED.
                            if (autoCache && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else {
                                if (cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING) {
                                    if (!updateState || !isCurrentAudio) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING while
                        // streaming, PLAYING while playing locally, PAUSED when paused. Each of
                        // these sets changed, so the rows are redrawn even if the status was
                        // already the same.
                        if (updateState && isCurrentAudio) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.Status.STREAMING);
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
                } else {
                    // With no audio service, only the downloaded-flag check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileAvailable = cachingEnabled && activity.isCacheFilePresent(url);
                                if (!fileAvailable) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw.
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Initiates connection to the {@link AudioCacheService}
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the service from the binder's reference and asks it to load the cache records
            // from Audio214262_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.requestLoad("Audio214262_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the loader; the cacheService reference itself stays.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Receives broadcasts from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Initiates connection to the {@link AudioService}
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Refreshes the controls at once and starts blinking if playback is already paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this playlist with
                // autoplay off.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(existingPlaylist)) {
                    // A matching playlist in the service replaces this activity's copy, so index
                    // changes made by the service show in the list; the adapter is pointed at the
                    // same instance.
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A pending reload starts track 0 once the service is available.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Refreshes the indicators from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only the flag; audioService stays until onDestroy.
            serviceBound = false;
        }
    };

    private class CustomSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service plays this playlist; the time label
            // follows the drag in either case.
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                String currentTimeString = TimeFormatter.format(progress);
                setCurrentTime(currentTimeString);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so saved state and later checks
        // against no_track still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updateMusicControls(boolean isRunning) {
        // Pause is shown only when running and when the service plays this playlist; otherwise
        // play is shown. A true isRunning with the service on another playlist still shows play.
        boolean currentPlaylist = isRunning && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only; it does not tell whether audio is actually playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call and stays disabled unless the service plays this
        // playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Once prepared, the maximum is the duration. A position or duration of -1 shows
                // as 0:00, and the per-second updater is scheduled only while playing.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeString = TimeFormatter.format(position);
                        setCurrentTime(currentTimeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeString = TimeFormatter.format(duration);
                        setTotalTime(totalTimeString);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed afresh each time the bar is enabled.
                seekBar.setOnSeekBarChangeListener(new CustomSeekBarChangeListener());
                updateMusicControls(audioService.isPlaying());
            }
        }
    }

    private Runnable seekUpdater = new Runnable() {
        // Refreshes the bar and time once a second while playing; it stops rescheduling when
        // playback stops, and updatePlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTimeString = TimeFormatter.format(position);
                        setCurrentTime(currentTimeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void playTrack(int position) {
        if (playlist != null) {
            // Moves the playlist cursor first, then reads the row's item from the adapter; with no
            // item or no service, nothing is sent.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {

                // The whole playlist is handed over on every play, with the row position as
                // TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                int playlistIndex = position;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playlistIndex);

                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                titleView = null;
                // If the service is not bound yet it is bound with the same intent; otherwise the
                // UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            // The stored name defaults to OFF, and valueOf throws if the stored string is not a
            // constant. The fallback chain below is reached only when no SharedPreferences object
            // is returned.
            repeatMode =
                    Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE,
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist existingPlaylist = null;
        if (audioService != null) {
            existingPlaylist = audioService.getPlaylist();
        }
        if (existingPlaylist != null) {
            existingPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says it differs from the
            // local one, so a shared order is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !existingPlaylist.hasSameOrder(playlist))) {
                existingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode reads the new value at once; a toast is
        // shown only for a non-empty message.
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Updates the service, the playlist, the indicator and the stored preference, in that
        // order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // SHUFFLE changes only the tint and keeps the current drawable.
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain
            // repeat icon.
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This second setColorFilter replaces the filter set on the line above, so
                // ALL_TRACKS ends up in the active colour.
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Built once with empty text, then reused with new text on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is; with a playlist, it also
            // stores the playback state name and the current track index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyThemeColors(int toolbarTheme) {
        // -1 means the active colour comes from the text colour of the toolbar theme attribute,
        // otherwise the given colour is used; the inactive colour is derived from it.
        if (toolbarTheme == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = toolbarTheme;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator recolour them once the modes are known.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio214262_PlaylistManager.class);
        // A playlist carrying the stored modes is placed in the manager's static slot before the
        // service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214262/playlist_691273_540217_214262";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214262_PlaylistManager.setCurrentPlaylist(expander.build());
        // Passes the four resource array ids, the file name and SAVE_AFTER_EXPANDING; the spinner
        // runs until the EXPANDED or ERROR broadcast arrives.
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214262_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214262_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214262_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214262_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void populateList() {
        if (recyclerView != null) {
            // The adapter is created once, and later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214262));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the row saved by saveListState, or to the top when none was
                // saved.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending reload starts track 0 when the service is stopped, or paused on another
            // playlist; the flag is cleared either way.
            if (reloadPending && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item, the request is only recorded, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Also drops any recorded request, so a menu built afterwards does not start the spinner.
        startProgressWhenReady = false;
    }

    private static String getEventName() {
        return CLASS_NAME.toLowerCase() + "_event";
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new list; if the service has no playlist yet, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.reset();
                // For the same instance, only the playback state is copied. A different list that
                // does not match is not handed over at all.
                if (existingPlaylist != newPlaylist) {
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first by item and
                    // then by URI. For example, an index of -1 with current item X at row 5 of the
                    // new list gives 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own cursor as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: the service has no playlist, or its
                // playlist matches the old one.
                boolean currentPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static slot; null means nothing was
                // loaded, and the broadcast is then ignored.
                Playlist newPlaylist = Audio214262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back to file.
                    savePlaylistToFile();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Restarts blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, but without saving, since the expand request already
                // asked for a save; the spinner stops even when no list came back.
                boolean currentPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio214262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214262.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner.
                String playlistStatus =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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
}
