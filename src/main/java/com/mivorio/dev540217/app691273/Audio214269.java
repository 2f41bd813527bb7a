/*
 * Shows one bundled audio playlist, drives playback through a bound AudioService, and offers
 * per-track actions: ringtone, notification or alarm sound, sharing, caching and a track-info
 * dialog. onCreate either builds the playlist from resource arrays or asks
 * Audio214269_PlaylistManager to load or expand it. The manager answers by broadcast, and
 * PlaylistManagerReceiver installs the result and hands it to the service. onStart binds the
 * service and registers the receivers, and onStop undoes both; AudioServiceReceiver keeps the seek
 * bar, times, title and play/pause buttons in step with playback. Shuffle and repeat modes live in
 * shared preferences and are mirrored onto both the activity's and the service's playlist.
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

import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio214269 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * True only when html is non-null and differs from the URL stored in lastBadHtml, so a null
     * argument gives false. onPrepareDialog uses it for live streams: a URL whose earlier page
     * fetch ended with error code -1 or -3 is not fetched again, and the info dialog opens at once
     * with empty stream data.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Format Now Playing text
     * @param item the track
     */
    private String formatNowPlaying(AudioItem item) {
        // Stays empty for a null item or an item with neither title nor uri, which makes the
        // method return an empty string; the share callers then fall back to the app name.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the metadata fields that are present go into the brackets, in album,
                // artist, year order, separated by commas. Example: title "Song", album empty,
                // artist "Band", year "1999" gives "Song (Band, 1999)"; with all three empty no
                // brackets are added and the text is just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A remote item also gets its uri appended after a space, so the shared text
                // carries the stream address next to the title and metadata.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // Without a title the uri alone becomes the text. A null or empty uri leaves it
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to, or empty when nothing was found.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Carries out a sound request once write access to external storage is held. requestCode is
     * AUDIO_RINGTONE, AUDIO_NOTIFICATION or AUDIO_ALARM and picks the RingtoneManager type. The
     * second argument, stored as pendingRingtoneType, is the value passed to setAsSound as the
     * track index. Both are stored before any dialog or permission request so that
     * onRequestPermissionsResult, or the rationale dialog's OK button, can finish the request
     * later. Every path that ends or abandons the request resets the pair to -1.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform reports that a rationale should be shown, the explanation dialog
            // comes first, and the permission request starts only from its OK button. Cancel, any
            // other button and dismissal all reset the pending pair to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode becomes the permission
                                        // request code, so onRequestPermissionsResult can switch
                                        // on it to pick the sound type.
                                        ActivityCompat.requestPermissions(Audio214269.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            }
            else {
                // No rationale needed: the permission is requested directly, and the answer
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

        }
        else {
            // Permission already held, so the request is carried out at once. An unknown request
            // code does nothing, and the pending pair is cleared either way.
            switch (requestCode) {
                case AUDIO_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal by back press or
     * an outside tap, which fires no button callback, so each caller supplies both listeners to
     * reset its pending state on every exit.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean initialized = true;
    /**
     * A single ActivityHelper shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Ids of the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them before
     * each show.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These values serve both as context-menu group ids and as permission request codes. The same
     * number therefore routes a sound action through onCreateItemContextMenu,
     * onContextItemSelected, ensureStoragePermission and onRequestPermissionsResult, so the four
     * places must agree.
     */
    private final static int AUDIO_RINGTONE = 1;
    private final static int AUDIO_NOTIFICATION = 2;
    private final static int AUDIO_ALARM = 3;
    /**
     * Passed to StringUtils.getAppName when share text falls back to the app name.
     */
    int accentIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Gate which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. A ringtone entry also needs hasCellularPhone to be true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Read in onCreateOptionsMenu: true keeps the share action visible in the toolbar, false
     * removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * activeColor tints play, pause, prev, next and the title and time texts, and marks an enabled
     * shuffle or repeat mode. inactiveColor tints the shuffle and repeat indicators when their
     * mode is off. applyThemeColors replaces both values with theme-derived colors.
     */
    private int activeColor = -536870913; // Mostly opaque white
    private int inactiveColor = -536870913; // Mostly opaque white

    /**
     * Created with the activity and bound to that thread's looper. showTrackInfo and the asset
     * error path post through it, so dialog and toast work triggered from fetch callbacks runs on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable says the track list comes from the PlaylistManager service rather than
     * straight from resources. When pendingPlaylistRefresh is true, onServiceConnected and
     * updateList start track 0 and clear it. needRefreshAction keeps the refresh menu item.
     * refreshProgressPending records a spinner request made before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    private boolean needRefreshAction;
    private boolean refreshProgressPending;
    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's matching
     * copy, it is the same instance the service plays, so index and state changes are shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until audioServiceConnection connects, and nulled again in onDestroy; most control
     * paths check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheService;

    /**
     * Root view of the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset while the dialog is open.
     */
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Track-info dialog state. These fields are written to and read back from the instance state
     * bundle, so a dialog that was open comes back with the same text and scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. showTrackInfo and a cancelled progress dialog
     * clear it, and the fetch callbacks check it, so a result arriving after cancellation shows
     * nothing.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Set true when a non-configuration instance is retained, and reset in onPause.
     */
    private boolean configChanging;
    // Shoutcast
    volatile String lastBadHtml;
    /**
     * The fetch currently feeding the track-info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Flipped on each BlinkTimer tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Toolbar primary color received in onToolbarSwatchReady and applied to the music-controls
     * background.
     */
    private int toolbarColor;

    // Player controls
    private boolean serviceBound = false;
    /**
     * True from a successful bindService call until onStop releases it. Together with serviceBound
     * it keeps onStart from binding twice and tells onStop there is a binding to undo, even if the
     * connection callback has not fired yet.
     */
    private boolean serviceBinding = false;
    /**
     * -1 means no sound request is waiting on a permission or the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on first use by showToast and then reused, each message being set on the same
     * instance before show.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop.
     */
    private TrackCacheRefreshTask cacheRefreshTask;
    /**
     * Each tick shows or hides the current-time view depending on blinkVisible, then flips the
     * flag. AudioServiceReceiver starts it on Stopped, Preparing and Playing; pause paths and
     * onDestroy stop it. Ticks do nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private boolean cacheServiceBound;

    /**
     * Last text passed to setTrackTitle, kept in instance state. The stop handling compares it
     * with the no_track string to decide whether the title is blanked.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On connect, stores the service, refreshes the controls and stops the blink timer if the
     * service is paused, then reconciles playlists. A service with no list or an empty one
     * receives this playlist with start position 0 and no autoplay. If the service's list matches
     * this one, the activity adopts the service's instance and points the adapter at it, so both
     * share the current index and state. A service playing a list that does not match is left
     * alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioService audioService = (AudioService) binder.serviceRef.get();
            Audio214269.this.audioService = audioService;
            serviceBound = true;
            refreshPlayerControls();
            if (Audio214269.this.audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (null != blinkTask) {
                    blinkTask.stop();
                }
            }
            Playlist playlist = Audio214269.this.playlist;
            if ((playlist != null) && (Audio214269.this.audioService != null)) {
                Playlist servicePlaylist = Audio214269.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio214269.this.audioService.setPlaylist(Audio214269.this.playlist);
                    Audio214269.this.audioService.startPosition = 0;
                    Audio214269.this.audioService.setAutoPlay(false);
                }
                else if (Audio214269.this.playlist.matches(servicePlaylist)) {
                    Audio214269.this.playlist = servicePlaylist;
                    Audio214269.this.audioService.startPosition = 0;
                    Audio214269.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts the first track now and is
                // then cleared.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Redraws both indicators from the stored modes, since the service's list may have
            // been adopted just above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName name) {
            Audio214269.this.serviceBound = false;
        }
    };

    /**
     * Stores the cache service on connect and has it load its cache records from
     * Audio214269_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio214269_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to playback broadcasts from the audio service, but only while the service's playlist
     * matches this one, so playback of some other list leaves this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio214269.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateDecl = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState, and NullPointerException when the STATE extra is missing.
                    switch (AudioService.PlaybackState.valueOf(stateDecl)) {
                        case Stopped:
                            // The seek bar is looked up again when null, because onStop drops the
                            // reference.
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it currently reads no_track, so
                            // the "no track" message survives a stop.
                            if ((statusText != null) &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing already shows pause and resets position and time to zero while
                        // the track loads.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // refreshPlayerControls sets the bar's max, position and time texts
                            // and schedules progressUpdater while playing.
                            refreshPlayerControls();
                            updatePlayPauseButtons(true);
                            if ((blinkTask != null) && (currentTimeView != null)) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows play and freezes the blink so the time stays put.
                            updatePlayPauseButtons(false);
                            if (null != blinkTask) {
                                blinkTask.stop();
                            }
                            break;
                    }
                    // Every STATE_CHANGED broadcast redraws all rows after its state branch.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // Moves the bar and time text to the broadcast position, 0 when the extra
                        // is absent. Nothing happens while the seek bar is unknown.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text that arrives
                    // while the service is stopped is blanked, unless the title already reads
                    // no_track, which matches the Stopped branch above.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    // A service error message replaces the title; a missing message leaves the
                    // title unchanged.
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist with the stored modes and push it to the service. NOT_LOADED falls back to
     * expanding from resources. ERROR only matters for ERROR_EXPANDING, which stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: the service is forced
                // onto the new list only if it holds no list or one that matches this screen's
                // list.
                boolean applyPlaylistToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the loaded list takes the stored shuffle and
                // repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio214269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // LOADED writes the list back through savePlaylistToFile. EXPANDED does not,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylistToFile();
                    if (applyPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    // After a reload while the service is paused on this list, the blink timer is
                    // stopped.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyPlaylistToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio214269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (applyPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    // valueOf throws for a status name unknown to PlaylistStatus. Among the known
                    // statuses only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * what the service is playing. It returns TRUE when any record changed, so onPostExecute
     * redraws the list. The activity field must be set before execute, since doInBackground reads
     * the playlist and both services through it.
     */
    final class TrackCacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio214269 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result is FALSE.
            if (!(playlist != null && activity.audioCacheService != null)) {
                return new Boolean(changed);
            }
            boolean enableAutoDelete = CacheSettings.isCacheEnabled();
            boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the service known, play status is reconciled as well; without it, only the
            // downloaded flags are checked in the loop below.
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is used as the current
                // item for the isSameAs test on each row.
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    boolean fileChanged = false;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A downloaded record stays marked only when auto-delete is
                                // enabled and its file exists; with auto-delete off, exists starts
                                // false, so each downloaded record is unmarked. Example:
                                // auto-delete on and the cache file missing gives
                                // setDownloaded(uri, false), and the row counts as changed.
                                boolean exists = enableAutoDelete;
                                if (enableAutoDelete) {
                                    if (activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        exists = false;
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    fileChanged = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued records start downloading when auto-download is on and the
                            // item is downloadable and not a live stream. Otherwise a record still
                            // marked PLAYING or STREAMING is set to STOPPED unless it is the
                            // service's current item on this list.
                            if (enableAutoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                fileChanged = true;
                            }
                        }
                        // The service's current item on this list gets STREAMING or PLAYING while
                        // the service plays, depending on isStreaming, and PAUSED while paused.
                        // Any other state leaves its status as is.
                        if (isCurrentPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    fileChanged = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    fileChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                fileChanged = true;
                            }
                        }
                    }
                    // One changed row is enough to make the whole result true.
                    changed |= fileChanged;
                }
            } else {
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    boolean fileChanged = false;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            if (activity.audioCacheService.getItem(uri).downloaded) {
                                boolean exists = enableAutoDelete;
                                if (enableAutoDelete) {
                                    if (activity.audioCacheService == null || uri == null || uri.length() <= 0 || !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                        exists = false;
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    fileChanged = true;
                                }
                            }
                        }
                    }
                    changed |= fileChanged;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skips the redraw when the task was cancelled, nothing changed, or the list view is
            // gone.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio214269_playlist.json, passing the caller's age limit
     * in milliseconds. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxLoadAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.LOAD", null,
                this, Audio214269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214269_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAgeMilliseconds);
        startService(intent);
    }

    /**
     * Last step of a track-info fetch, called from the task callbacks. It clears the task and item
     * references at once, then posts to the handler to remove the progress dialog, compose the
     * text fields shown by DIALOG_TRACK_INFO and open that dialog. Each item, stream and tag
     * argument feeds separate fields, so a fetch that yields only one of them still leaves the
     * other sections consistent.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo, TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // The comparison with ShoutcastInfo.empty() uses ==, so only null or the
                    // instance that empty() returns count as "no stream data". In that case the
                    // title is the item's own and the stream section is blank.
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A song title from the stream goes below the item title after a blank
                        // line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newLine + newLine + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for any non-zero status and offline for 0, followed
                        // by listener, peak, maximum and bitrate lines, each from its own format
                        // string.
                        trackInfoShoutcast =
                                (shoutcastInfo.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year come from the file's tags. Without tags they are reset
                    // so values from a previously shown track do not reappear.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; onSaveInstanceState records the live
                    // offset while it is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is playing this list, so playback of another list shows play here. Buttons are looked up on
     * first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseOnly = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPauseOnly) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPauseOnly) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores null or empty text. Otherwise it sets the text on the one reused Toast and shows it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast .show();
            }
        }
    }

    /**
     * Used when the app may not modify system settings. It stores the pending pair, and on OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with ensureStoragePermission if access was granted. Cancel,
     * other buttons and dismissal reset the pair to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Keeps the current track position when handing a reloaded playlist to the service.
    private void applyPlaylistToService(Playlist playlist) {
        // Does nothing without both a service and a playlist. If the service already holds a
        // different instance that does not match, the method returns before setPlaylist, leaving
        // the service as it was. For a matching copy the current index comes from the service's
        // list when its item equals the service's current item; otherwise it is found by item,
        // then by uri, in the new list. Example: the service's list index 3 holds a different item
        // than the one playing, which sits at 5 in the new list, so setCurrentIndex(5).
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, including when it is the
                // same instance.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view leaves the text unset.
     */
    private void setTotalTime(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An accentColor of -1 means no accent, so the active color comes from the toolbar theme's
     * text color; if that theme attribute is missing, the current value is kept. The inactive
     * color is derived from the active one through the toolbar theme, or equals it. Play, pause,
     * prev, next and the texts get the active tint; shuffle and repeat get the inactive one, and
     * updateShuffleIndicator and updateRepeatIndicator later retint them by mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttribute != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeAttribute));
            }
        }
        else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttribute != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeAttribute), activeColor);
        }
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) modifying system settings needs no runtime grant, so the answer
     * is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     * Only a reported PHONE_TYPE_NONE hides ringtone options and blocks setting a ringtone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == telephonyManager) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that trackIndex names an item, that the
     * item is not a live stream and, for ringtones only, that the device has telephony; each
     * failure shows its own long toast. Otherwise it starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Example: TYPE_RINGTONE on a device reporting
     * PHONE_TYPE_NONE shows unable_to_set_ringtone_on_wifi and starts nothing.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index leaves item null, which leads to the
        // error_could_not_get_selected_item toast.
        AudioItem item = null;
        Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private void startRefreshAnimation() {
        // With the menu item available, its action view becomes an indeterminate ProgressBar,
        // which replaces the refresh icon until stopRefreshAnimation.
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshProgressPending = false;
        }
        else {
            // The menu is not ready yet; start once it has been created.
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon when the item exists, and drops any start that is still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.refreshProgressPending = false;
    }

    /**
     * True when service and playlist both exist and the service's playlist matches this one. Many
     * control paths check it so that playback of another list is not disturbed from this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Rebuilds the seek bar from the service, only when the service is playing this list;
     * otherwise the bar is disabled. When the service is prepared, max becomes the duration and
     * position and times are written, with -1 shown as 0:00, and progressUpdater is scheduled
     * while playing. A seek listener is installed and play/pause is synced.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only while the title view reference is null, which is
                    // the case after onStop or playTrackAt cleared it.
                    if (null == trackTitleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling loop in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls from broadcasts and
                        // the updater would otherwise be fed back into seekTo. When another list
                        // is playing, a drag only updates the time text.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second and updates bar and text, showing 0:00 for a
     * position of -1. It re-posts itself only while the service is playing, so a pause or stop
     * ends the loop until refreshPlayerControls restarts it. Nothing runs without a service or
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager takes the list from its static current-playlist slot, so setCurrentPlaylist must
     * run before startService sends the SAVE action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.SAVE", null,
                this, Audio214269_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214269_playlist.json");
        Audio214269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the list's current index, then, if the adapter has an item at that index and the
     * service is known, gives the service this playlist and sends its play action with
     * TRACK_INDEX. When not bound, the same intent is used to bind, so onServiceConnected
     * refreshes the controls; when bound they refresh now. Without an adapter item or a service
     * nothing plays, though the index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlayerControls rewrite the
            // title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view leaves the text unset.
     */
    private void setCurrentTime(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so instance state and the stop
        // handling see the latest text.
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    // Playlist loading/refreshing
    private void expandPlaylist() {
        // Asks the manager to build the list from this screen's resource arrays. A template from
        // PlaylistExpander with path, automatic mode, stored modes and owner class goes into the
        // manager's static slot first, then the resource ids and file name travel in the intent.
        // SAVE_AFTER_EXPANDING has the manager save the result, and PLAYLIST_EXPANDED or ERROR
        // comes back later. The spinner starts now and PlaylistManagerReceiver stops it.
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214269/playlist_691273_540217_214269";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214269_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214269_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214269_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214269_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214269_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214269_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On first call, creates the adapter with this activity as context, click listener and
     * context-menu listener; after that it only swaps the adapter's playlist. It then scrolls to
     * the listIndex saved by savePlaylistState, 0 by default. With a refresh pending, track 0
     * starts if the service is stopped, or paused on another list, and the flag is cleared.
     */
    private void updateList() {
        if (null != recyclerView) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214269));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (null != layoutManager) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id is the action;
        // onContextItemSelected decodes both. Group 6 opens track info and is added only for a
        // non-null item. The ringtone entry also needs telephony, and group Menu.FIRST + 3 is
        // share. Nothing is added for an invalid index.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(AUDIO_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string passed on to the analytics hooks of the base class.
        return getString(R.string.Audio214269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences file, with OFF as default.
     * Enum.valueOf returns a constant or throws, so the fallbacks to the playlist, the service and
     * OFF run only when getSharedPreferences returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            String sRepeatMode = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default;
     * setShuffleMode writes this key.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            String sShuffleMode = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, for updateList to scroll back to. With a
     * playlist it also stores the playback state name and current index, all in this activity's
     * private preferences. commit writes synchronously. Without a layout manager nothing is saved.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a request is still pending, it continues into ensureStoragePermission;
     * otherwise the pending pair is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons. Play gives the service this playlist and plays from the list's
     * current index, 0 without a list; pause and stop send the matching service actions. Prev and
     * next go through the service only when it plays this list. Otherwise they only move this
     * list's current index and redraw, changing the selection without starting playback, or toast
     * error_no_playlist without a list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting
                // each new state.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling this list when shuffle is
     * turned on. The service's list is reshuffled only when there is no local list or hasSameOrder
     * reports a different order from this list's new one. The mode is stored under PLAYLIST_MODE,
     * and a non-empty message is toasted.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the current drawable; other modes reset
     * the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the new mode through its own setRepeatMode rather than by
     * editing its playlist. The mode is stored under REPEAT_MODE, and a non-empty message is
     * toasted.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the plain repeat icon and differ only in tint, while ONE_TRACK uses
     * the repeat-one icon. In the ALL_TRACKS case the second setColorFilter call replaces the
     * first, leaving the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id carries the track index and the group id the action, as set in
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // The three sound groups continue to ensureStoragePermission when system settings
                // are writable, and go through requestWriteSettingsPermission first otherwise,
                // passing the track index as the second value. Each known group returns true even
                // when its allow flag stopped the action.
                case AUDIO_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(AUDIO_RINGTONE, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case AUDIO_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(AUDIO_NOTIFICATION, trackIndex);
                        }
                    }
                    result = true;
                    break;

                case AUDIO_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(AUDIO_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(AUDIO_ALARM, trackIndex);
                        }
                    }
                    result = true;
                    break;

                // Share text comes from formatNowPlaying, falling back to listening_to with the
                // app name when that is empty.
                case Menu.FIRST + 3:
                    if (shareAllowed) {
                        Intent intent = null;
                        Playlist playlist = this.playlist;
                        if (playlist != null) {
                            AudioItem media = playlist.getItem(trackIndex);
                            if (media != null) {
                                String text = formatNowPlaying(media);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StringUtils.getAppName(this, accentIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch for gettingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null) {
                            media.type.isLiveStream();
                            gettingTrackInfoItem = media;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Downloads a downloadable, non-live item: directly through a bound cache service
                // with the third argument true, or else through a DOWNLOAD intent with AUTOPLAY
                // true. Group 12 below does the same with false.
                case 11:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if ((media != null) && media.isDownloadable() && !media.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(media.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", media.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if ((media != null) && media.isDownloadable() && !media.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(media.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", media.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancels only through a bound cache service; there is no intent path for this
                // group.
                case 13:
                    if (playlist != null) {
                        if (null != audioCacheService) {
                            AudioItem media = playlist.getItem(trackIndex);
                            if (null != media) {
                                audioCacheService.cancelDownload(media.uri);
                            }
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pauses only when the chosen row is this list's current track in the service;
                // group 17 below stops under the same test.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                // For the playing track, the service seeks to the start. In either case a bound
                // cache service has the item's size set to 0, after which the rows are redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        boolean refresh = false;
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        }
                        else if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(trackIndex);
                        if (media != null) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteItem(media.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", media.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        // Unhandled groups and the -1 id fall through to the superclass.
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control stub, wires the buttons to onClick and sets up the list. It then
        // restores the dialog and status state and finally obtains the playlist. If the manager is
        // idle, an expandable list is loaded from its saved file, while a fixed list is built
        // straight from the resource arrays. If the manager is busy, its broadcast delivers the
        // list later, and a running expansion restarts the spinner.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214269_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean autoLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // autoLoad is true when a fetch was in progress or the info dialog was showing at save
            // time.
            autoLoad = gettingTrackInfoItem != null;
            autoLoad = showingTrackInfo ? true : autoLoad;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        if (!Audio214269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214269_track_types, R.array.Audio214269_track_files);
            if (playlistExpandable) {
                // The age limit is 0 when autoLoad is set; otherwise it is 86400000 ms, which is
                // one day.
                needRefreshAction = true;
                // If middle of metadata request, start with zero wait.
                loadPlaylist(!autoLoad ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214269/playlist_691273_540217_214269";
                expander = expander.fromResources(this,
                        R.array.Audio214269_track_files,
                        R.array.Audio214269_track_titles,
                        R.array.Audio214269_track_descriptions,
                        R.array.Audio214269_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are computed from resources;
            // after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214269_track_types, R.array.Audio214269_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio214269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // First tint with no accent; onToolbarSwatchReady repaints with the accent once the swatch
        // is ready.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the platform creates each one once and calls onPrepareDialog before
        // every show. The info dialog keeps trackInfoView for onPrepareDialog, and both its OK
        // button and cancel clear showingTrackInfo. The progress dialog's cancel aborts a running
        // fetch and removes the dialog, so the next show builds a fresh one.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
        // Keeps share as an always-shown action or removes it. Refresh is kept only when
        // needRefreshAction is set; its item is cached for the spinner, and a spinner requested
        // before the menu existed is started now. Without refresh, the cached item is dropped so
        // spinner calls only set the pending flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch and forgets the service and pending item after the superclass has run;
        // the unbinding already happened in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // With a prepared service, the text uses its now-playing text, skipping no_track,
                // plus the uri of a remote current item. Otherwise it formats this list's current
                // item. Empty text falls back to listening_to with the app name.
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) &&
                            !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem media = audioService.getCurrentItem();
                    if ((media != null) && media.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += media.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StringUtils.getAppName(this, accentIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, since expansion replaces the list and
                // updateList scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle items leave result false, so the superclass also receives them. Repeat
                // items below return true only when a playlist exists.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback position each time the screen leaves the foreground.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For DIALOG_TRACK_INFO, while showingTrackInfo, each section's heading, divider and text
        // are shown with the stored value or hidden when it is empty. For
        // DIALOG_GETTING_TRACK_INFO it starts the fetch that ends in showTrackInfo: a page fetch
        // for live streams, tag reading from an asset descriptor for bundled files, or a stream
        // tag read otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty or missing title shows track_has_no_title rather than a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = null;
                View line = null;
                TextView text = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch HTML only when the URL differs from lastBadHtml.
                    // Otherwise the info shows without stream details.
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                // The check drops a result that arrives after the progress dialog
                                // was cancelled.
                                if (gettingTrackInfoItem != null) {
                                    showTrackInfo(item, result, null);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3 record the URL in lastBadHtml, so later requests
                                // for it skip the fetch; other codes leave it open for retry. In
                                // both cases the dialog opens without stream data.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                                if (gettingTrackInfoItem != null) {
                                    showTrackInfo(item, null, null);
                                }
                            }
                        });
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            if (gettingTrackInfoItem != null) {
                                showTrackInfo(item, ShoutcastInfo.empty(), result);
                            }
                        }
                    };
                    // Bundled assets are read through a file descriptor. Example: folder "music"
                    // and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filePath = (folder != null) && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // toast names the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(Audio214269.this,
                                                getString(R.string.error_occurred_while_getting_track_info,
                                                        item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item recorded there is nothing to fetch, so only an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(Audio214269.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, checks the submenu entries that match the stored shuffle and
        // repeat modes; an unknown repeat mode checks "off".
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeMenuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = shuffleModeMenu.findItem(shuffleModeMenuItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeMenuItemId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selected = repeatModeMenu.findItem(repeatModeMenuItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Carries the sound request through when the first result is granted, using
        // pendingRingtoneType as the track index for setAsSound. Unknown codes go to the
        // superclass. The pending pair is cleared afterward in every case, including denial and an
        // empty result array.
        switch (requestCode) {
            case AUDIO_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list refreshes ads and resyncs with the manager: status
        // EXPANDED expands again, SAVED reloads the file with the one-day limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, including LastBad7Html. The scroll offset is
        // taken from the live dialog only while it is open; otherwise the key is absent and
        // onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service with its START action unless it is already bound or binding. It
        // then registers the three receivers, each only while its field is null, which onStop
        // restores, and finally refreshes the controls.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            serviceBinding = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The RECEIVER_NOT_EXPORTED flag, available from API 33 (TIRAMISU), keeps other
                // apps' broadcasts from reaching the receiver; older versions use the plain
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, intentFilter);
                }
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214269.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        }
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding. Then it
        // cancels the cache task, unbinds the service, unregisters the receivers and drops the
        // cached views so the next start looks them up again. Stopping the spinner also clears any
        // pending start.
        if (playlistExpandable) {
            if (!Audio214269_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the control bar background as it is. The accent is passed
        // on, where -1 falls back to the theme's text color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }
}
