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
 * Implements the click listener for the player control buttons and the adapter's item-click and
 * context-menu callbacks, so one instance receives all user input for the list and the control
 * bar; the superclass hooks overridden below supply the layout, toolbar behaviour and analytics
 * names.
 */
public class Audio214253 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Evaluates to "audio_event": the lowercased word followed by the suffix. getEventName returns
     * it.
     */
    private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";
    /**
     * Managed dialog ids for showDialog/onCreateDialog/onPrepareDialog: the progress dialog (3)
     * starts the info fetch when prepared, and the info dialog (2) displays what the fetch
     * produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Static, so all instances of this activity share one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Both hold -1 when no sound request is in progress. The type is the menu code 1 (ringtone), 2
     * (notification) or 3 (alarm) and doubles as the permission request code; the index is a
     * playlist position. They must survive the round trips through the permission dialog and the
     * system write-settings screen, and every branch that ends a request resets both.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;
    /**
     * The list shown in the RecyclerView; it can be replaced by the service's instance in
     * onServiceConnected or by a list from the playlist manager, so other code must not hold on to
     * an older reference.
     */
    private Playlist playlist;
    private PlaylistLoader pendingCacheLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so rapid shuffle or repeat toggles replace the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme replaces accentColor with the toolbar text colour
     * and tintColor with its inactive variant, which the shuffle and repeat indicators use while
     * their mode is off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Background colour from onToolbarSwatchReady, applied to the control bar.
     */
    private int toolbarColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested records that bindService was already called, so onStart and playTrack
     * do not bind twice, and onStop uses either flag to decide whether to unbind.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * As initialised, onCreateItemContextMenu adds only the info and share entries, and the
     * matching handlers in onContextItemSelected check the same flags before acting.
     */
    private boolean ringtoneMenuEnabled = false, notificationMenuEnabled = false,
            alarmMenuEnabled = false, shareMenuEnabled = true, shareActionEnabled = true;
    /**
     * Flipped on each blink tick, so the current-time label alternates between invisible and
     * visible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the track-info
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is wanted; showRefreshAction and
     * hideRefreshAction swap its action view between a spinner and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist can be expanded by the manager service, which is when the menu keeps
     * its refresh item; saved across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * playlistIsExpandable decides whether onStop saves and onRestart reloads through the manager;
     * pendingRefresh asks for track 0 to start once the service or adapter is ready;
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistIsExpandable, pendingRefresh, retainingInstance;
    /**
     * Drives the blinking time label while playback is paused: startBlinking runs it when the
     * service reports Paused, and stopBlinking halts it and leaves the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // When blinkOn is true the label is shown, otherwise hidden; the flag is then
                // flipped, so successive ticks go hidden, shown, hidden, and so on.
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
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and it is
     * saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * False hands window colouring back to the superclass.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    private AudioService audioService;
    /**
     * Connection for the playback service. Its connect handler is where this activity's playlist
     * and the service's playlist are made consistent, so the order of steps inside it matters.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance; the activity calls the
            // service directly through it, besides sending it intents.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Run first so the seek bar, times and play/pause buttons match the service before the
            // playlist is reconciled.
            updateSeekBar();
            // A service that is already paused makes the time label blink, just as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists. When the service holds a non-empty list matching this one,
            // the activity adopts the service's instance so both share one current index and
            // order; when the service holds nothing, it receives this list. When the service holds
            // a different non-empty list, neither side changes and isPlayingPlaylist stays false,
            // so the service's broadcasts are ignored.
            if (playlist != null && audioService != null) {
                // If the service already holds this playlist, use its instance
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-play off are set in both branches, so binding
                        // never starts or resumes playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted instance, otherwise the highlighted
                        // row would follow the old list's index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list, or an empty one, so it is given this activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that asked for playback before the service was bound is carried out
                // here and then cleared so it runs once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the stored modes now that the
            // service is available.
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for the cache service; once bound it is asked to load its saved state file, and
     * the menu and cache handlers call it directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio214253_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the service clears the bound flag and the pending loader, though cacheService
            // itself keeps its reference.
            cacheBound = false;
            pendingCacheLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Polls the service once per second while it is playing and mirrors the position on the seek
     * bar and time label. It reschedules itself only while isPlaying is true, so the loop ends on
     * pause or stop, and it also ends once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label is reset to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from the title and then whichever of artist, album and year are
     * present, in that order. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)". Web URLs are appended after a space. With no title the uri alone is used, and the
     * result is wrapped in listening_to, or is empty when there is nothing to describe.
     */
    private String describeTrack(AudioItem ai) {
        String desc = "";
        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                desc = ai.title;

                // With the title present, the brackets appear only if at least one of artist,
                // album and year is non-empty. Worked example: only album "B" and year "Y" give
                // "Song (B, Y)"; only year "Y" gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // desc already holds at least the title here, so the space separator is always
                // added before the uri.
                if (ai.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += ai.uri;
                }
            } else if (ai.uri != null && ai.uri.length() > 0) {
                // Without a title, a non-empty uri is the whole description; with neither, desc
                // stays empty and the method returns "".
                desc = ai.uri;
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Second step of setting a track as a system sound, run after write-settings access is
     * confirmed. Without storage permission it either explains first or asks at once, using the
     * menu code as request code, so onRequestPermissionsResult can tell which sound was meant and
     * reads the index from pendingTrackIndex. With permission it maps codes 1, 2 and 3 to
     * RingtoneManager's ringtone, notification and alarm types, so code 3 becomes TYPE_ALARM,
     * whose constant is 4. Any other code dispatches nothing and just clears the pending values.
     */
    private void setSoundWithPermission(int soundType, int index) {
        // Stored before any dialog or request so the index is still known when the asynchronous
        // permission result arrives.
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system says an explanation should be shown, so the request is made only if
                // the user accepts the confirm dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio214253.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, abandons the request so a
                                // later result cannot act on a stale index.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside tap abandons the request in
                        // the same way.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission is already held, so the sound is set at once. The cases map menu codes to
            // RingtoneManager types, which setSoundFromTrack and getSoundTypeName expect.
            switch (soundType) {
                case 1:
                    // Ringtone
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch so a later permission result cannot repeat this request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file for this activity, passing
     * maxAgePeriod in the max-age extra in milliseconds; callers pass 86400000 (24 hours) or 0.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgePeriod) {
        Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.LOAD", null,
                this, Audio214253_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214253_playlist.json");
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriod);
        startService(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passed to StringUtils.getAppName when the share text would otherwise be empty.
     */
    int fallbackIconId = -1;
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this list first, then sends the play action with the
                // list's current index (0 when there is no list) and player type 0. Nothing
                // happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service only when it is bound and act on whatever
                    // it is playing.
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn so the
                // highlighted row follows.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local list advances with reason MANUAL and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL switches to SHUFFLE; any other stored mode switches back to
                // SEQUENTIAL, so each press toggles between the two.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound and act only while their menu flag is on;
                // write-settings access comes before the storage permission, and
                // requestWriteSettings returns to setSoundWithPermission through onActivityResult.
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Need to make sure we can manipulate ringtone settings.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        // Need to make sure we can manipulate ringtone settings.
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        // Need to make sure we can manipulate ringtone settings.
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Share sends the track description as plain text through ACTION_SEND; an empty
                // description falls back to "listening to" plus the app name. An invalid position
                // and a missing list show different error toasts.
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        AudioItem selectedItem;
                        selectedItem = playlist != null ? playlist.getItem(position) : null;
                        if (selectedItem != null) {
                            String msg = describeTrack(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackIconId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            if (playlist != null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only stores the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the fetch, which also lets a restored progress dialog start it
                // again.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Cache and play for downloadable, non-live tracks. A bound cache service is
                // called directly with true as the third argument; otherwise the cache service is
                // started with a DOWNLOAD intent whose AUTOPLAY extra is true.
                case 11:
                    // Cache play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                svc.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but downloads without playing: false for the third argument, or
                // AUTOPLAY false in the intent.
                case 12:
                    // Cache download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                svc.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path, so without it
                // the entry does nothing.
                case 13:
                    // Cache cancel
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position.
                case 14:
                    // Context menu item selected - play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Context menu item selected - play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service plays this list and the chosen row is the current
                // track; it then sends the service's pause action with auto-play off and start
                // position 0.
                case 16:
                    // Resume
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (currentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                // Like group 16, but sends the stop action; the same two conditions must hold.
                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (currentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    break;
                // Clearing the resume point: for the current track of the playing list the service
                // seeks to 0 and the cached size is zeroed; for other tracks only the cache record
                // is zeroed, which needs a bound cache service. The rows are redrawn only if
                // something was cleared.
                case 18:
                    // Clear resume position
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean clear = false;
                            boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                            if (currentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                clear = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                    clear = true;
                                }
                            }
                            if (clear) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the chosen track, directly when the cache service is
                // bound, otherwise by starting it with a DELETE intent.
                case 19:
                    // Cache delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {

                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent svc = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                startService(svc);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214253_activity_title);

        // Initialize the player controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) { controls.setVisibility(View.GONE); }
        }
        // Button fields are filled lazily here and in updatePlayPauseButtons; each control is
        // wired only if the inflated layout contains it.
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

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore any previously-saved state
        boolean resumeTrackInfo;
        // Keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info must be restored when a fetch was in progress or the info dialog was
            // open.
            resumeTrackInfo = pendingInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            resumeTrackInfo = false;
        }

        pendingRefresh = false;
        // The manager is neither loading nor expanding, so no list is on its way. An expandable
        // list is requested from the saved file; otherwise it is built at once from the resource
        // arrays with the stored shuffle and repeat modes and shown without a service round trip.
        if (!Audio214253_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist not loaded in memory
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio214253_track_types, R.array.Audio214253_track_files);
            if (playlistIsExpandable) {

                // Need to find and expand the playlist; skip the cache age when restoring track info
                needRefreshAction = true;
                // Worked example: a fresh start passes 86400000 ms, that is 24 hours, while
                // restoring an open or pending info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !resumeTrackInfo ? 86400000L : 0L);
            } else {
                // This playlist can't be expanded, only used from the array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214253/playlist_691273_540217_214253";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio214253_track_files,
                        R.array.Audio214253_track_titles,
                        R.array.Audio214253_track_descriptions,
                        R.array.Audio214253_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // There is a playlist in memory
            if (savedInstanceState == null) {
                // This is a new activity instance, but the playlist is still in memory
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio214253_track_types,
                        R.array.Audio214253_track_files);
            }
            // If an expansion is in progress, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio214253_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then change the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means the accent colour is resolved from the toolbar theme rather than passed in.
        applyToolbarTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the info
                // views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag so the dialog is not rebuilt after the
                        // next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate progress shown while track info is fetched. Cancelling aborts the
                // running task and removes the dialog so a later request creates and prepares it
                // again; when no task exists, cancel does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * An accentColor of -1 resolves the colour from the toolbar theme's text colour, leaving the
     * previous value when no theme attribute is set; any other value is used as given. tintColor
     * starts as the accent and becomes the theme's inactive variant when a theme is found. Accent
     * goes on play, pause, previous, next, title and both time labels; tint goes on the shuffle
     * and repeat indicators.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context textColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.accentColor = ThemeUtils.getTextColor(textColor);
            }
        } else {
            this.accentColor = accentColor;
        }
        tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context textColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getInactiveColor(textColor, this.accentColor);
        }

        ImageView playIV = (ImageView) findViewById(R.id.play);
        if (playIV != null) {
            playIV.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIV = (ImageView) findViewById(R.id.pause);
        if (pauseIV != null) {
            pauseIV.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevIV = (ImageView) findViewById(R.id.prev);
        if (prevIV != null) {
            prevIV.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIV = (ImageView) findViewById(R.id.next);
        if (nextIV != null) {
            nextIV.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }
    /**
     * Checks run in order and each failure shows a toast and stops: external storage must be
     * mounted, a list must exist, the index must be valid, the track must not be a live stream,
     * and a ringtone additionally needs telephony. Passing all of them starts SetRingtoneService
     * with the item, the list's folder and the RingtoneManager type. soundType must be one of the
     * three types getSoundTypeName accepts, since the toasts call it.
     */
    private void setSoundFromTrack(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the label up lazily and caches it; without that view the call does nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    /**
     * Sets the local current index first, then takes the item from the adapter. Playback is sent
     * only with both an item and a bound service: the service gets this list, start position 0,
     * auto-play off, and a play action with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing titleView makes the next updateSeekBar refresh the title from the service's
            // now-playing text.
            titleView = null;
            // Binding with the same intent covers a service that was not yet bound;
            // onServiceConnected then updates the controls, otherwise they are updated at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Same lazy lookup as setTotalTime; stopBlinking also relies on this field being set.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private static String getEventName() {
        return EVENT_NAME;
    }
    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for any other value, so the menu codes 1 to 3 must be mapped before
     * reaching it.
     */
    private String getSoundTypeName(int type) {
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
    /**
     * Keeps the text in statusText as well, so it is saved across recreation and the service
     * receiver can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a full expansion: a list holding only the path, modes and owner class is given to the
     * manager before the EXPAND intent is sent, and the intent carries the four resource array
     * ids, the file name and a request to save after expanding. The spinner appears at once; the
     * PLAYLIST_EXPANDED or ERROR broadcast hides it again.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214253_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214253/playlist_691273_540217_214253";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio214253_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214253_track_files);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214253_track_titles);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214253_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214253_track_types);
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214253_playlist.json");
        i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }
    /**
     * The adapter is created on the first call and only given the new list afterwards. The scroll
     * position saved by savePlaylistPosition under listIndex is restored, defaulting to 0. A
     * pending refresh starts track 0 only when the service is stopped, or paused on another list,
     * and the flag is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214253));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The stored name is parsed with valueOf, which returns a constant or throws on an unknown
     * name, so the fallback chain below runs only when the preferences object is null; it then
     * tries the list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Same pattern as getShuffleMode for key REPEAT_MODE with default OFF; the fallback chain
     * again runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    return super.onCreateOptionsMenu(inflater, menu, false);}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
    }
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied when the
     * dialog is prepared; 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * True only when the service is known and its list matches this one; the service receiver,
     * seek bar and previous/next buttons use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // A prepared service supplies the text: its now-playing title, unless it is the
                // no-track placeholder, followed by a space and the uri for a remote item. Worked
                // example: title "X" on a remote item gives listening_to("X") then a space and the
                // uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    // Without a prepared service the local current item is described instead, and
                    // only when the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackIconId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.refresh:
                // Make sure the current playlist track and scroll position are saved
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries return false, so the superclass also sees the selection.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a list; without one the selection goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), under listIndex, plus the list's playback state name and current index. commit writes
     * synchronously so the values are on disk before the activity goes further.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Stream uri whose status page fetch failed with code -1 or -3, so hasNewHtml skips it next
     * time; volatile because the fetch callback may write it off the UI thread. Saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the info dialog, filled by fillTrackInfo or the track-info listener and saved so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the no-title placeholder instead of
                        // leaving the field blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHR = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistHR != null) {
                            artistHR.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistHR != null) {
                            artistHR.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumHR = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumHR != null) {
                            albumHR.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumHR != null) {
                            albumHR.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearHR = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearHR != null) {
                            yearHR.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearHR != null) {
                            yearHR.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scHR = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView sc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scLabel != null) {
                            scLabel.setVisibility(View.VISIBLE);
                        }
                        if (scHR != null) {
                            scHR.setVisibility(View.VISIBLE);
                        }
                        if (sc != null) {
                            sc.setText(trackInfoShoutcast);
                            sc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scLabel != null) {
                            scLabel.setVisibility(View.GONE);
                        }
                        if (scHR != null) {
                            scHR.setVisibility(View.GONE);
                        }
                        if (sc != null) {
                            sc.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHR = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHR != null) {
                            descriptionHR.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog is laid out, when
                            // the saved offset can be reached.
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
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionHR != null) {
                            descriptionHR.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Three fetch paths: live streams query the stream status page unless it failed
                // earlier, assets are read through a file descriptor, and other uris are read as
                // streams. A null item, as after recreation with nothing pending, just removes the
                // progress dialog on the UI thread.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams: query the stream server unless its page failed before
                        if (hasNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            HtmlFetchTask.ResultListener streamListener = new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the url, so its status page is
                                    // not asked for again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // info may be null, in which case all four fields are null and the
                                // title falls back to the item's title.
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null;
                                final String year = info != null ? info.year : null;
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                // Dialog changes are posted to the handler so they run on the UI
                                // thread whichever thread delivers the result.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            // An empty stream status string hides that section for
                                            // non-live tracks.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Worked example: folder "music" and uri "a.mp3" give
                                // "music/a.mp3"; a null or empty folder leaves the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws for a missing asset and for a compressed one, and
                                // the catch below then shows the basic info.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            fillTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Nothing to fetch, so the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by identity. Real info puts the stream's song title below
     * the item title after two line separators, e.g. title "Radio" and song "Tune" give "Radio", a
     * blank line, then "Tune", and builds a status block of online/offline, listeners, peak, max
     * and bitrate lines. Without info the title is the item's and the status section is hidden.
     * Artist, album and year are always blanked, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                    property +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + property +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once so neither a cancel nor a save acts on a finished
     * fetch; the dialog swap itself is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Takes a uri despite the parameter name.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty uri; it then checks the file at the service's
     * path for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the mode on this list and, when it has one, on the service's list. The local list is
     * shuffled on SHUFFLE; the service's is reshuffled only when its order differs from the local
     * one, so a shared instance, already shuffled, is not shuffled twice. The mode is stored under
     * PLAYLIST_MODE, the indicator is redrawn, and a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214253_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            Intent i = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            serviceBindRequested = bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From API 33 (Tiramisu) the receiver is registered as not exported, so broadcasts
                // from other apps do not reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, iFilter);
                }
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, iFilter);
                }
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, iFilter);
                }
            }
        }
        // Run last so the play/pause buttons and seek bar reflect the service even when it was
        // bound before this start.
        updateSeekBar(); // Makes sure Play/Pause buttons are correct
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio214253_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }
    @Override
    protected void onUserLeaveHint() { }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214253_activity_title);
    }
    /**
     * Empty or null text is ignored; otherwise the shared toast is created on first use and its
     * text replaced.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }
    /**
     * Exactly one of play and pause is visible: pause when progressPending is true and the service
     * plays this list, play otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean progressPending) {
        boolean pendingPlay = progressPending && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pendingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pendingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }
    /**
     * Stops the timer and leaves the label visible; both depend on currentTimeView having been
     * looked up by setCurrentTime.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Zeroes the seek bar and time label, as on a Stopped state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * The title text last shown, compared with the no-track string by the service receiver and
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Reacts only while the service plays this activity's list. A STATE_CHANGED state name is
     * parsed with valueOf, so an unknown name throws. Each state sets buttons, blinking and
     * progress, and the rows are redrawn afterwards so per-row playback marks update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newValue = AudioService.PlaybackState.valueOf(stateStr);
                    switch (newValue) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped resets progress and shows play; a real title is blanked, but
                            // the no-track placeholder is left in place.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which restarts the one-second
                            // position polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder. Text arriving while the service
                    // is stopped is blanked unless the title already shows the placeholder, so a
                    // stopped player shows no stale title.
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                               statusText != null &&
                               !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                    setTrackTitle(trackText);
                } else if (!"com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title line when one is given.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private View trackInfoView;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a progress dialog restored after
     * recreation can start the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled in onStop so it does not outlive the bound services it reads.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Background pass over the list that brings the cache service's records in line with the files
     * and with what the audio service plays. It returns whether any record changed, and
     * onPostExecute redraws the rows only in that case. The loop stops early once the task is
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio214253 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean verifyDownloads = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item in place of the service's current track.
                    AudioItem serviceItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the downloaded flag unless the cached file is verified to exist
                                if (cacheItem.downloaded && !(verifyDownloads && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when the CacheSettings value read
                                // into cacheEnabled is set, but only downloadable, non-live
                                // tracks.
                                if (cacheEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!currentPlaylist || !isServiceItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (currentPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked, and no
                    // status is touched.
                    int len = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(verifyDownloads && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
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
        protected final void onCancelled() { }
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Applies the mode to the service and the list, redraws the indicator, stores it under
     * REPEAT_MODE and toasts a non-empty message. Unlike the menu handlers, it needs neither the
     * service nor a list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIV = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIV != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIV.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIV.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIV.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * SEQUENTIAL and unknown values reset the icon and use the inactive tint; SHUFFLE only
     * recolours it with the accent and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIV = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIV != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIV.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIV.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The list is handed to the manager before the SAVE intent is sent; the later PLAYLIST_SAVED
     * broadcast is received but has no effect here.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.action.SAVE", null,
                this, Audio214253_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214253_playlist.json");
        Audio214253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }
    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, whose return is handled in onActivityResult.
     * Any other outcome clears the pending values.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked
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
     * The same click listener serves both buttons, so it must tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String description, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
     * none, which blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Before API 23 the settings access was granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    @Override
    public void onItemClick(int layoutPosition) {
        if (layoutPosition >= 0) {
            // item clicked - play it
            playTrack(layoutPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shared by refreshPlaylistAdapter for restoring and savePlaylistPosition for saving the list
     * position.
     */
    protected LinearLayoutManager layoutManager;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    // Adopts the service's track index and state when it already plays the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a list. A service with no list just receives the new one;
        // otherwise the new list takes over the service's track index and playback state before
        // being handed to it with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The same instance already shares the index, so only the state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A list with different content is left alone and not handed to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched for in the new list, first as
                    // the same item and then by uri, and -1 when none is found.
                    int svcIndex = servicePlaylist.getCurrentIndex();
                    if (svcIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem svcTrack = audioService.getCurrentItem();
                        if (svcTrack != null) {
                            // If the service is playing this track, keep playing it
                            svcIndex = newPlaylist.indexOf(svcTrack);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(svcTrack.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Handles the manager's answers. A loaded or expanded list replaces `playlist` with the stored
     * modes applied, is synced with the service and shown; a missing saved file starts an
     * expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous list, before `playlist` is replaced; it stays
                // false without a service, so the later call on audioService cannot run on null.
                boolean shouldResetIndex = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldResetIndex = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio214253_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the new, loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // The loaded list is saved back at once, with the modes just applied.
                    savePlaylist();
                    if (shouldResetIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Whether or not logic above results in loaded playlist being used by Service,
                    // MUST update UI
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that no save is sent, since the expand
                // intent already asked the manager to save; the spinner is hidden whether or not a
                // list arrived.
                boolean shouldResetIndex = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldResetIndex = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio214253_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (shouldResetIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214253.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect,
                // hiding the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Clears any pending spinner request as well, so a menu created later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }
    /**
     * Looks the seek bar up again each time, since onStop clears it. It is enabled only while the
     * service plays this list; with a prepared track the max, title, position and total time come
     * from the service, and polling is scheduled while it plays. A duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after playTrack or onStop, so the title is refreshed from
                    // the service only then.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Pause is shown while the service plays, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Records a spinner requested before the refresh menu item existed; onCreateOptionsMenu shows
     * it then, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * With the menu item present, a ProgressBar becomes its action view; without it, the request
     * is recorded in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
}
