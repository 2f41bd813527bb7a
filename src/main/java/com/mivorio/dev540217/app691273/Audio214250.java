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

public class Audio214250 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public static final String AUDIO_CACHE_FILENAME = "Audio214250_cache.dat";

    private static final String EVENT_TARGET = "Audio";

    // The last media URL whose HTML turned out to be bad.
    volatile String lastBadHtml;

    // The Handler instance we use to run things on the UI thread.
    private final Handler handler = new Handler();

    // Whether to start playing the first track once the playlist and service are ready.
    private boolean needsAutoStart;

    // Set when the activity instance is retained across a configuration change.
    private boolean configChangeRetained;

    // The view where we display the track info in an alert dialog.
    private View trackInfoView;

    /**
     * These ids go to showDialog and removeDialog and must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The value of the getRotation() method on the default display.
     */
    private int displayRotation = -1;

    /**
     * ARGB white with alpha 0xDF, 223 of 255, is used until the toolbar colors are applied.
     */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the usual max age for reloading the saved playlist.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    protected LinearLayoutManager layoutManager;

    /**
     * Color to use for playback controls and for indicators in their on state.
     */
    private int normalColor = DEFAULT_COLOR;

    /**
     * Color to use for the shuffle and repeat indicators in their off state;
     * derived from the normal color.
     */
    private int activeColor = DEFAULT_COLOR;

    /**
     * The color to fill in the button bar in the play window.
     */
    private int swatchColor;

    /**
     * The last status text we displayed.
     */
    private String statusText;

    /**
     * Value passed when building the fallback share text.
     */
    int fallbackStatusId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;

    /**
     * Playlist we care for during the activity life cycle.
     */
    private Playlist playlist;

    /**
     * Refresh playlist menu item so we can show a progress indicator
     * while we expand the playlist.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private PlaylistLoader pendingTask;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean autoStartEnabled = true;

    private boolean playlistExpandable;

    /**
     * TextView we display track titles in.
     */
    private TextView trackTitleView;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * A value of -1 here and in pendingTrackIndex means no sound request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * These are passed as runtime permission request codes and mapped back to sound types in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * AudioService we use for playback.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * AsyncTask we use to make the cache status check off the UI thread.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Data we use to show track metadata in the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * TextView we use to display the current playback time.
     */
    private TextView currentTimeView;

    /**
     * TextView we use to display the current track's total playing time.
     */
    private TextView totalTimeView;

    /**
     * SeekBar we use to scroll through the currently playing track.
     */
    private SeekBar seekBar;

    /**
     * Handles timing for the blinking of the current time while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible. blinkVisible
            // holds the state for the next tick, not the current one.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // This is flipped after the view is updated. The first tick after start therefore
                // hides the time, since blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Indicates whether we show or hide the current time during a BlinkTimer cycle.
     */
    private boolean blinkVisible = false;

    /**
     * Runnable we post to the seek bar while playing so we can update our
     * display of the current playback position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // This runs on the UI thread via the seek bar's message queue. It re-posts itself
            // every 1000 ms only while the service is playing, so pausing or stopping ends the
            // loop after one more tick.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 from the service means there is no position yet. The time
                    // then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String s = TimeFormatter.format(position);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // The ServiceConnection listener for AudioService.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. The cast relies on AudioService
            // returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // This must be set before updateSeekBar and playTrack run below. playTrack binds a
            // second time if it sees serviceBound false.
            serviceBound = true;
            updateSeekBar();

            // Blink the current time if the playback is paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with zero tracks is treated like no playlist and is replaced
                // by this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a matching playlist; use its instance.
                    if (playlist.matches(servicePlaylist)) {
                        // The service's own instance is adopted when it matches. The activity and
                        // the service then share one object, so shuffle order and current index
                        // stay in step.
                        playlist = servicePlaylist;
                        // Playback started from this screen begins at 0 with resume disabled, both
                        // here and in playTrack and syncWithServicePlaylist.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto start happens at most once. The flag is cleared right after the first track
                // is requested.
                if (needsAutoStart) {
                    playTrack(0);
                    needsAutoStart = false;
                }
            }

            // Shuffle/repeat indicators in the button bar.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // The ServiceConnection listener for AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cache file from permanent storage.
            cacheService.requestLoad(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service is gone, so any pending loader reference is dropped.
            pendingTask = null;
        }
    };

    /**
     * Constructs the display string that gives the details about the
     * given audio item.
     *
     * @param item AudioItem instance we're to provide info about.
     *
     * @return Info string.
     */
    private String buildListeningText(AudioItem item) {
        // A null item, or one with neither title nor uri, yields an empty string.
        String listeningText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The details in brackets keep the order album, artist, year and skip empty ones.
                // Title "Intro" with artist "Band" and year "2001" gives "Intro (Band, 2001)", and
                // with only a year gives "Intro (2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    String aaysDisplay = title + " (";

                    if (haveAlbum) {
                        aaysDisplay += album;

                        if (haveArtist) {
                            aaysDisplay += ", " + artist;
                        }

                        if (haveYear) {
                            aaysDisplay += ", " + year;
                        }
                    } else if (haveArtist) {
                        aaysDisplay += artist;

                        if (haveYear) {
                            aaysDisplay += ", " + year;
                        }
                    } else if (haveYear) {
                        aaysDisplay += year;
                    }

                    aaysDisplay += ")";

                    title = aaysDisplay;
                }

                // Append the item's URL when it can be shared.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        String s = title + " ";
                        title = s;
                    }

                    String urlText = item.uri;

                    title += urlText;
                }

                listeningText = title;
            } else {
                // Use the URL.
                title = item.uri;

                if (title != null && title.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        String s = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
        return s;
    }

    /**
     * Checks whether we have storage permission for the given request and
     * either asks for it or calls setTrackAsSound.
     *
     * @param requestCode Set ringtone/notification/alarm request code.
     * @param trackIndex Index of the track to set as the sound.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        // The request is stored before asking, because the answer arrives later in
        // onRequestPermissionsResult or onActivityResult, which read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean needRequest = false;
        final String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Do we need to get permission?
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started. It is asked for
        // on every call until granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            needRequest = true;
        }

        if (needRequest) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowRationale) {
                // Tell the user why we need the permission.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is one of the REQUEST_SET_* values.
                                // onRequestPermissionsResult maps it back to the ringtone,
                                // notification or alarm type.
                                ActivityCompat.requestPermissions(Audio214250.this,
                                        PERMISSIONS, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later write-settings
                                // result does not replay it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, PERMISSIONS, requestCode);
            }
        } else {
            // We have the permissions we need.
            switch (pendingRequestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // We're done with this.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist.
     *
     * @param maxAgeMillisecs Maximum age in milliseconds of the playlist file.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        final String ACTION = "com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.action.LOAD";
        Intent playlistIntent = new Intent(ACTION, null, this, Audio214250_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214250_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Shows the track info dialog for the given item, using any stream
     * info we got for it.
     *
     * @param item AudioItem to show info about.
     * @param info Stream info, or null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // These are cleared before posting, so a state save in between does not record a request
        // that has already finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Task callbacks may arrive off the UI thread. The dialog work is posted to the handler
        // that was created with the activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the "getting track info" dialog; we're done.
                    removeDialog(DIALOG_GETTING_INFO);

                    // ShoutcastInfo.empty() is compared by reference. It is the value passed when
                    // no stream info was fetched.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLineText = System.getProperty("line.separator");

                        // Shoutcast stream; make a string that shows what info we have.
                        String trackName = "";
                        // For example, title "Radio" with stream text "Now: Song" gives "Radio",
                        // two line separators, then "Now: Song".
                        if (info.getSongTitle().length() > 0) {
                            trackName = item.title + newLineText + newLineText + info.getSongTitle();
                        } else {
                            trackName = item.title;
                        }

                        trackInfoTitle = trackName;

                        // A non-zero status reads as online. The listener, peak, max and bitrate
                        // lines follow, each ended by a line separator except the last.
                        String status = info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String shoutcastMetadata = status + newLineText;
                        int listeners;
                        shoutcastMetadata += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLineText;
                        listeners = info.peakListeners;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, Integer.valueOf(listeners)) + newLineText;
                        listeners = info.maxListeners;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, Integer.valueOf(listeners)) + newLineText;
                        int kbps = info.bitrate;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, Integer.valueOf(kbps));

                        trackInfoShoutcast = shoutcastMetadata;
                    } else {
                        // Normal stream; just save whatever we have.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info carries no artist, album or year, so those rows are blanked and
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. Only a recreated dialog restores
                    // the saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the dialog using the saved text.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator to be displayed correctly.
     *
     * @param shuffleMode Shuffle mode to show the user.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE is drawn in normalColor, the on state, and keeps the icon already set.
            // SEQUENTIAL and any other mode use activeColor, the off state.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the way the shuffle indicator looks and sets the current
     * state of the playlist to match.
     *
     * @param mode New shuffle mode to set.
     * @param message Toast to show, if any, for the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reorders this playlist right away. SEQUENTIAL only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If shuffling, we want to make sure the playlist is in a new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = null;

        if (audioService != null) {
            sp = audioService.getPlaylist();
        }

        if (sp != null) {
            sp.shuffleMode = mode;

            // Shuffle the service's playlist too, unless it is the one we just shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !sp.hasSameOrder(playlist) : true)) {
                sp.shuffle();
            }
        }

        // Show the user that something has changed.
        updateShuffleIndicator(mode);

        // Save the mode for persistent use.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // The enum name is stored, and getShuffleMode reads it back with valueOf. Renaming
                // a ShuffleMode constant makes previously stored values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if we have a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator to be displayed correctly.
     *
     * @param repeatMode Repeat mode to show the indicator for.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF is drawn in activeColor, the off state. ALL_TRACKS and ONE_TRACK use
            // normalColor, and ONE_TRACK switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode and saves it for future use in our playlists.
     *
     * @param mode New repeat mode.
     * @param message Toast to show, if any, for the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist we're currently caring for.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the user that something is new.
        updateRepeatIndicator(mode);

        // Save the mode for our future playlists.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // As with PLAYLIST_MODE, the RepeatMode constant name is stored and parsed with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast if we have a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both button presses. Callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the user interface to show the correct play/pause button state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = false;

        // If we're playing this playlist we want pause visible.
        if (playing && isPlayingThisPlaylist()) {
            visible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the cache has a file for the given URL.
     */
    private boolean hasCachedFile(String mediaUri) {
        // This is false without a cache service or with a null or empty uri. Otherwise it checks
        // that the cached file exists on disk.
        return cacheService != null && mediaUri != null && mediaUri.length() > 0
                && new File(cacheService.getFilePath(mediaUri)).exists();
    }

    /**
     * Makes the given playlist match the state of the playlist the audio
     * service is playing and hands it to the service.
     *
     * @param newPlaylist The playlist we just got.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.reset();

                // When the service holds another object that does not match newPlaylist, the
                // service is playing some other playlist, and it is left alone without being
                // handed this one.
                if (sp != newPlaylist) {
                    if (!sp.matches(newPlaylist)) {
                        return;
                    }

                    // Find the item the audio service is playing in the new playlist.
                    int index = sp.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem cur = audioService.getCurrentItem();
                        if (cur != null) {
                            // The lookup is by item first. If that fails, the uri is compared,
                            // because a reloaded playlist holds new AudioItem objects for the same
                            // media.
                            index = newPlaylist.indexOf(cur);

                            // No match by reference; try to find a matching URL.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(cur.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Take over the audio service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // This runs even when the service had no playlist. The service always ends up with
            // newPlaylist and starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stops blinking the current time and makes it visible.
     */
    private void stopBlinking() {
        // The view is forced visible because the timer may have stopped on an invisible tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time to show that playback is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resets the seek bar and current time display to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A receiver for UI and service messages we're interested in.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            // Playback started from another audio screen does not change this UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed.
                String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of an AudioService.PlaybackState constant. A
                // null or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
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
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time to show the user we're paused.
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        String currentText = statusText;
                        String noTrackText = getString(R.string.no_track);

                        // On stop, the title is blanked unless it already shows the no-track text,
                        // so an existing no-track message is not replaced by an empty string.
                        if (currentText != null && !currentText.equals(noTrackText)) {
                            // We need to clear the text.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The icon for the playing item has to be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                //
                // Position changed notification.
                //

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String s = TimeFormatter.format(position);
                    setCurrentTimeText(s);
                }
            } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //
                // Now-playing (track title) text changed.
                //
                String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. While stopped, any other
                // text is replaced by "" unless the status already shows no-track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String currentText = statusText;
                        String noTrackText = getString(R.string.no_track);

                        if (currentText != null && !currentText.equals(noTrackText)) {
                            // We need to clear the text.
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                //
                // Track changed notification.
                //
            } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                //
                // Error notification.
                //
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if (errorMessage != null) {
                    // Put the error in the top status text.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver for results of ringtone settings. We don't currently
     * alert the user about them.
     */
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
     * Asynchronous task that brings the cache status of the playlist's
     * items up to date.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * This runs on a background thread and reads the playlist, audioService and cacheService
         * fields directly. It returns a Boolean that is true when any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((playlist != null) && (cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service plays a different playlist, no item here is treated as
                    // current. AudioItem.empty() is only a comparison value, and isCurrentItem is
                    // used only together with playingThisPlaylist.
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem;

                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();

                    // The loop checks isCancelled on every item, so onStop's cancel(true) ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = cacheService.getItem(mediaUri);

                                // Marked as downloaded but the file isn't there to use.
                                if (cacheItem.downloaded && !(cachingEnabled && hasCachedFile(mediaUri))) {
                                    cacheService.setDownloaded(mediaUri, false);
                                    changed = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;

                                // Queued items are started only when auto-download is enabled, and
                                // never for live streams or non-downloadable items.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Kick off queued downloads.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Marked as playing but it isn't the item being played anymore.
                                    cacheService.setStatus(mediaUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // This runs after the stale-status reset above, so the current item
                            // ends the pass with its live status. It applies even when the cache
                            // had no entry for it yet.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(mediaUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(mediaUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(mediaUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String mediaUri = item.uri;

                            if (cacheService.hasItem(mediaUri) && cacheService.getItem(mediaUri).downloaded
                                    && !(cachingEnabled && hasCachedFile(mediaUri))) {
                                cacheService.setDownloaded(mediaUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;
            // The list is redrawn only when the task finished uncancelled and something changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A listener for messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes come from the saved preferences and overwrite whatever the loaded playlist
                // carried. The user's last choice wins over the stored file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio214250_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // Replace the current playlist with the one just loaded.
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Point the list view to this new playlist.
                    setupPlaylistAdapter();

                    updateModeIndicators();

                    // The freshly loaded playlist is handed back to the manager for saving.
                    // savePlaylist publishes the current field first.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Pick up any state changes we may have missed.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load the playlist; expand it instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //
                // We are getting the new expanded playlist.
                //
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio214250_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Point the list view to this new playlist.
                    setupPlaylistAdapter();

                    updateModeIndicators();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // statusValue must be the name of a PlaylistStatus constant. Enum.valueOf
                    // throws IllegalArgumentException on any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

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

    // ==[ Event handlers ]===================================================

    /**
     * When the user taps an item, start playing it.
     *
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs telephony. Group ids 1–4 and 6 select the action in
            // onContextItemSelected.
            if (canSetRingtone && hasTelephony()) {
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

// ==[ MivorioActivity callbacks ]===================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214250_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        // A swatch of -1 means none, and the button bar background is left unchanged. The control
        // colors are applied either way.
        if (swatchColor != -1) {
            // Set the correct swatch color.
            this.swatchColor = swatchColor;
            LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonContainer != null) {
                buttonContainer.setBackgroundColor(this.swatchColor);
            }
        }

        // Set up the button colors.
        applyToolbarColors(actionBarColor);
    }

    /**
     * Applies the colors for the button bar items based on the action bar's color.
     *
     * @param actionBarColor Color of the action bar, or -1 to use the toolbar theme.
     */
    private void applyToolbarColors(int actionBarColor) {
        // An actionBarColor of -1 means no color was given, so the toolbar theme's foreground
        // color is used. If the theme is missing, normalColor keeps its previous value.
        if (actionBarColor == -1) {
            // Use the default color of the toolbar theme.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalColor = actionBarColor;
        }

        // Without a toolbar theme, the off-state color equals normalColor. With one, it is derived
        // from the theme and normalColor.
        activeColor = normalColor;

        // Derive the indicator color from the normal color and the toolbar theme.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

// ==[ Android GUI callbacks ]===================================================

    /**
     * Creates the track info dialog and the progress dialog shown while
     * getting the info.
     *
     * @param id ID of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs are created once per id and reused. removeDialog forces a fresh
        // onCreateDialog the next time.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the XML layout document we use as a custom dialog view.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                // Getting track metadata; show a progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running fetch, and the dialog is removed only
                        // when a task existed.
                        if (trackInfoTask != null) {
                            // Cancel the task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Remove the dialog we were showing.
                            removeDialog(DIALOG_GETTING_INFO);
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start negotiating a connection to the playback service.
        if (!this.serviceBound && !this.serviceBinding) {
            final String ACTION = "com.mivorio.dev540217.app691273.audio.action.START";
            Intent intent = new Intent(ACTION, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

            this.serviceBinding = bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and unregistered in onStop. A null field means
        // not registered.
        if (audioServiceReceiver == null) {
            // Listen for status updates from the AudioService.
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, playerFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, playerFilter);
                }
            }
        }

        if (ringtoneReceiver == null) {
            // Receive statuses from our requests to set ringtone, notification, and alarm sounds.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, ringtoneFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, ringtoneFilter);
                }
            }
        }

        if (playlistReceiver == null) {
            // Results from playlist manager operations.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistReceiver, playlistFilter);
                }
            }
        }

        // Update the user interface to reflect playback status.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current scroll position.
        savePlaylistPosition();

        // Each pause clears the retained-instance flag. onRetainCustomNonConfigurationInstance
        // sets it again.
        this.configChangeRetained = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is busy with it.
        if (playlistExpandable && !Audio214250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background cache scan is cancelled so it does not touch the list after the activity
        // stops.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Tell the play service we're not around anymore.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Reset UI objects that are dynamically retrieved.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!showShareAction) {
            // Remove the share action.
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item exists only for expandable playlists. Without it, refreshMenuItem stays
        // null and the animation calls only toggle the deferred flag.
        if (!needRefreshAction) {
            // Remove the refresh (reload tracks) button.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // This honours a startRefreshAnimation call made before the menu existed, for example
            // from onCreate while the manager was expanding.
            if (startProgressWhenReady) {
                // The progress indicator was requested before the menu was created.
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Updates the dynamic elements of the option menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int itemId;

                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int itemId;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;

        switch (itemId) {
            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            case R.id.refresh:
                // Save the list position and expand the playlist again.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                // Share the current playing track or the selected one.
                String shareText = "";

                // With a track loaded in the service, the share text uses the service's
                // now-playing text and current item, even if they belong to another playlist. The
                // no-track text is never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null) {
                        if (playItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += playItem.uri;
                        }
                    }
                } else {
                    // Share current selected track.
                    if (playlist != null) {
                        int currentItemIndex = playlist.getCurrentIndex();

                        if (currentItemIndex != -1) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            shareText = buildListeningText(playlistItem);
                        }
                    }
                }

                // When nothing produced text, the share falls back to listening_to with the app
                // name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackStatusId));
                }

                // Create the intent that'll show the user the different apps we can share with.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Prepares the track info dialog for display, or starts getting the
     * track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The stored trackInfo strings are applied on every show. A row whose value is null or
            // empty is hidden along with its heading and divider.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView;
                View headingView;
                View lineView;
                TextView textView;

                // Info title.
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // SHOUTcast info.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Scrolling earlier would be clamped to an empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the row.
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // DIALOG_GETTING_INFO is where the fetch starts. Every path ends in showTrackInfo, the
            // metadata listener, or removal of this dialog.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream; fetch its stream info unless its HTML was bad last time.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A track without a title tag shows its own title.
                            String title = info != null && info.title != null ? info.title : item.title;
                            String album = info != null ? info.album : null;
                            String artist = info != null ? info.artist : null;
                            String year = info != null ? info.year : null;
                            // The task and pending item are cleared first, so onSaveInstanceState
                            // does not save a finished request and the cancel listener has nothing
                            // to cancel.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);

                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        // Local asset; read the info from its file descriptor.
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            // Files in the assets folder might be in a subfolder.
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets may sit in the playlist's asset folder. For example, folder
                            // "audio" and uri "intro.mp3" open "audio/intro.mp3", and an empty or
                            // null folder opens the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a cancel, the progress dialog is removed
                // through a post, so the removal runs after this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel any metadata fetch in progress.
        if (this.trackInfoTask != null) {
            // A fetch still running is interrupted so its callback does not show a dialog on a
            // destroyed activity.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the write-settings screen. The stored request is retried only if
        // permission is now granted and a request is still pending, and then it goes on to the
        // storage check.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // User chose not to grant the Write Settings permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID is the track index; the group ID identifies the action.
        int trackIndex = item.getItemId();

        boolean consumed = false;

        if (trackIndex != -1) {
            int requestCode = -1;
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // Set as ringtone.
                    requestCode = REQUEST_SET_RINGTONE;
                    // Each sound action first needs write-settings permission, then storage
                    // permission. Without the matching canSet flag the item is consumed and
                    // nothing happens.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 2: // Set as notification sound.
                    requestCode = REQUEST_SET_NOTIFICATION_SOUND;
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 3: // Set as alarm sound.
                    requestCode = REQUEST_SET_ALARM_SOUND;
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 6: // Show track info.
                    if (playlist != null) {
                        AudioItem pii = playlist.getItem(trackIndex);

                        if (pii != null) {
                            boolean isLive = pii.type.isLiveStream();

                            // Show the metadata.
                            pendingTrackInfoItem = pii;
                            // The item is stored first, because onPrepareDialog for
                            // DIALOG_GETTING_INFO reads pendingTrackInfoItem to start the fetch.
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    consumed = true;
                    break;
                case 4: // Track sharing.
                    if (canShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = buildListeningText(shareItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackStatusId));
                                }

                                // Create the intent that'll show the user the different apps we can share with.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    consumed = true;
                    break;
                case 11: // Download and play item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Pass this download request to the cache service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Get the cache service started so it can do the download.
                                final String ACTION = "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD";
                                // The application context is used so the started service is not
                                // tied to this activity.
                                Intent downloadIntent = new Intent(ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    consumed = true;
                    break;
                case 12: // Download item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Pass this download request to the cache service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                // Get the cache service started so it can do the download.
                                final String ACTION = "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD";
                                Intent downloadIntent = new Intent(ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13: // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                case 14: // Play item now.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 15: // Play the selected item in place of the current one.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                case 16: // Pause the item.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current item. Other rows are consumed without effect.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                case 17: // Stop the item.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    consumed = true;
                    break;
                case 18: // Reset the item's progress to zero.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                        // For the playing track, the service is also sought to 0. In both branches
                        // the saved position for the item's key is set to 0 and the list is
                        // redrawn.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            // We're playing the track; seek it back to the start too.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 19: // Clear item from cache storage.
                    if (playlist != null) {
                        AudioItem clearItem = playlist.getItem(trackIndex);

                        if (clearItem != null) {
                            // Pass this clear request to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteItem(clearItem.uri);
                            } else {
                                final String ACTION = "com.mivorio.dev540217.app691273.AudioCache.action.DELETE";
                                Intent clearIntent = new Intent(ACTION, null, this.getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", clearItem.uri);
                                startService(clearIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
            }
        }

        return consumed || super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart, the last recorded manager status decides what happens: EXPANDED
        // re-expands the playlist, SAVED reloads the file if it is under a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the status of the playlist.
            PlaylistStatus status = Audio214250_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_MILLISECS);
            }
        }
    }

    /**
     * Save the instance data we need to maintain state across
     * orientation change or the system stopping the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // These keys must match the ones read back in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio214250_activity_title);

        // Inflate the audio controls view stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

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

        // The layout must contain R.id.recycler, because it is dereferenced at once.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean startTrackInfoLoad;

        if (state != null) {
            this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = state.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            startTrackInfoLoad = pendingTrackInfoItem != null || this.showingTrackInfo;

            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            startTrackInfoLoad = false;
        }

        this.needsAutoStart = false;

        // The playlist manager may already be loading or expanding this playlist, for example when
        // the activity is recreated while it works. In that case nothing is built here, and the
        // PlaylistManagerReceiver registered in onStart picks up the result from the manager's
        // broadcast.
        if (!Audio214250_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214250_track_types, R.array.Audio214250_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load fresh data if we are showing or getting track info.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !startTrackInfoLoad ? ONE_DAY_MILLISECS : 0L);
            } else {
                // The playlist doesn't need expanding so we can create the list contents here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one set in expandPlaylist. Both paths build the same
                // playlist identity.
                expander.path = "Audio214250/playlist_691273_540217_214250";
                expander = expander.fromResources(this, R.array.Audio214250_track_files, R.array.Audio214250_track_titles,
                        R.array.Audio214250_track_descriptions, R.array.Audio214250_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                setupPlaylistAdapter();
            }
        } else {
            // Without saved state there is no stored expandability flag, so it is recomputed from
            // the track resources. With saved state, the flags restored above are kept.
            if (state == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio214250_track_types, R.array.Audio214250_track_files);
            }

            // Make the user aware of what our playlist manager is working on.
            if (Audio214250_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content banner.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors are applied until onToolbarSwatchReady supplies the action bar color.
        applyToolbarColors(-1);
    }

    // ==[ Helpers ]=================================================================

    /**
     * Sets the loaded playlist into the adapter so it can be displayed.
     */
    private void setupPlaylistAdapter() {
        // The adapter is created once. Later playlists are swapped into the existing adapter so
        // the RecyclerView keeps its adapter instance.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214250));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // listIndex is written by savePlaylistPosition into this activity's own
                // preferences. It defaults to 0 on first run.
                int scrollIndex = settings.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // Auto start plays track 0 only when the service is stopped, or paused on a different
            // playlist. The flag stays set until both playlist and service are available.
            if (needsAutoStart) {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                    // A paused service on this same playlist is not restarted, so the user's
                    // paused position survives.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }

                    needsAutoStart = false;
                }
            }
        }
    }

    /**
     * Returns the current repeat mode.
     *
     * @return Current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // If there's a saved repeat mode, always use it.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            // The stored name must be a RepeatMode constant. With nothing stored, the default is
            // OFF.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If we didn't get a mode up above, see if we can grab one from our playlist.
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
     * Returns the current shuffle mode.
     *
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // If there's a saved shuffle mode, always use it.
        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

        if (settings != null) {
            // The stored name must be a ShuffleMode constant. With nothing stored, the default is
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we didn't get a mode up above, see if we can grab one from our playlist.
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
     * Saves the list position and playback state so we can restore them when returning.
     */
    private void savePlaylistPosition() {
        // When no row is fully visible, index -1 is saved as 0. The player state and current track
        // are stored only when a playlist exists.
        if (layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save playback state.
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
     * Determines if this playlist is the one the audio service is playing.
     *
     * @return Returns true if this playlist is playing and false if it's not.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return playingThisPlaylist;
    }

    /**
     * Shows the refresh progress indicator in the action bar.
     */
    private void startRefreshAnimation() {
        // The refresh item may not exist yet. In that case the flag asks onCreateOptionsMenu to
        // start the indicator once the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));

            // We are no longer waiting for this.
            startProgressWhenReady = false;
        } else {
            // The menu item hasn't been created yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The deferred request is cleared too, so a later menu creation does not restart a stopped
        // indicator.
        startProgressWhenReady = false;
    }

    /**
     * Returns whether the app may write the system settings.
     *
     * @return Returns true if the device allows the app to write to the system settings,
     * and false if it doesn't.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Determines whether the device has telephony capabilities. We check this before
     * displaying the "set ringtone" option.
     *
     * @return Returns true if the device can make and/or receive phone calls.
     */
    private boolean hasTelephony() {
        // Assume we have a phone unless we learn otherwise.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // With no TelephonyManager, the device is assumed to have a phone. PHONE_TYPE_NONE means
        // no radio, so ringtone options are hidden.
        if (tm != null) {
            // If the phone type is NONE, then we don't have a radio.
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Plays the given track from this playlist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the item is fetched, so the adapter shows the
            // selection even when no service is bound yet.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at trackIndex. An index the adapter cannot resolve gives
        // null and nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The service always receives this playlist before the play action, so TRACK_INDEX
            // refers to an item in it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start up the AudioService so it plays the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar reload the title from the
            // service.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                // No service connection, need to bind.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Check to see if the given URL is other than the last one whose HTML was bad.
     *
     * @param url URL for HTML we want to pull information from.
     * @return Returns true if the URL is not null and differs from the last bad one.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewBadHtml = false;

        // A null url gives false. With no recorded bad url, any non-null url gives true.
        if (url != null && !url.equals(lastBadHtml)) {
            isNewBadHtml = true;
        }

        return isNewBadHtml;
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        final String ACTION = "com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.action.SAVE";
        Intent intent = new Intent(ACTION, null, this, Audio214250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214250_playlist.json");
        // The playlist is published to the manager before the SAVE intent is sent.
        Audio214250_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save the result.
     */
    private void expandPlaylist() {
        final String ACTION = "com.mivorio.dev540217.app691273.Audio214250.PlaylistManager.action.EXPAND";
        Intent playlistIntent = new Intent(ACTION, null, getApplicationContext(), Audio214250_PlaylistManager.class);

        // A playlist built with the current modes and this playlist's id is published before the
        // EXPAND request. The track resources go along as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214250/playlist_691273_540217_214250";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // New playlist gets the current shuffle mode.
        expander.shuffleMode = getShuffleMode();
        // Repeat mode is the same.
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio214250_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214250_track_files);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214250_track_titles);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214250_track_descriptions);

        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214250_track_types);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214250_playlist.json");

        // Have the playlist manager save the playlist once it's expanded.
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Sets the status text shown as the track title.
     */
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing. It is saved with the instance
        // state and compared with the no-track text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the current playback time display.
     *
     * @param s Formatted time.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Returns the name of the analytics event for this activity.
     */
    private static String getEventName() {
        // With EVENT_TARGET "Audio", this returns "audio_event".
        String event = EVENT_TARGET.toLowerCase() + "_event";
        return event;
    }

    /**
     * Sets the selected item as a device sound of the given type.
     *
     * @param trackIndex Index of the item we are to set the sound to.
     * @param type Type of the sound to set (ringtone/notification/alarm).
     */
    private void setTrackAsSound(int trackIndex, int type) {
        // Make sure we have external storage.
        String state = Environment.getExternalStorageState();

        // Sounds are set only with external storage mounted. Invalid indexes, live streams, and
        // ringtones on devices without telephony each get a toast instead.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream can't be set as a sound.
                    if (item.type.isLiveStream()) {
                        final int duration = Toast.LENGTH_LONG;
                        String m = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast popup = Toast.makeText(this, m, duration);
                        popup.show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Have the service set the item as the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // The device has no telephony, so no ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Couldn't get the item we're supposed to set.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // We don't have access to media storage so we can't set the sound.
            final int duration = Toast.LENGTH_LONG;
            String m = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast popup = Toast.makeText(this, m, duration);
            popup.show();
        }
    }

    /**
     * Gets the localized display name of the sound type.
     *
     * @param type Type of sound, one of RingtoneManager.TYPE_ALARM, .TYPE_NOTIFICATION, or .TYPE_RINGTONE.
     * @return Returns localized name of the sound type.
     */
    private String getSoundTypeName(int type) {
        String displayName;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                displayName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                displayName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                displayName = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are accepted. Every caller here passes one
                // of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return displayName;
    }

    /**
     * Sets the total time display for the track we're playing.
     *
     * @param s    String value indicating the duration of the material.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Updates the seek bar and time displays from the audio service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The seek bar is enabled only while the service is bound and playing this playlist.
            // Otherwise it is disabled so a drag cannot seek someone else's track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, and progress values are in the same
                    // units the service uses for getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is cleared in onStop and playTrack, and that is what makes
                    // this call refresh the title from the service.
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

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop is started only while playing. A paused track keeps a
                    // static bar with a blinking time.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this
                        // playlist. Programmatic setProgress calls from the updater report
                        // fromUser false and are skipped.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // audioService is non-null here, because this branch is reached only after the
                // check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows a toast to the user, but only if we have a message to
     * show (empty or null messages that are passed in are ignored).
     *
     * @param message Message to show to the user.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and only its text is updated. Null or empty messages show
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant the Write Settings permission so we can set a sound.
     *
     * @param requestCode Code we use to identify the request.
     * @param trackIndex Index of the track we want to set as the sound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the Write Settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen returns through onActivityResult with
                        // REQUEST_WRITE_SETTINGS_PERMISSION. That code, 50, is kept apart from the
                        // 1–3 permission request codes.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to the user's button presses.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist.
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffling on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the three states for this button.
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF: // Turn repeat of one track on.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // Turn repeat of all tracks on.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // Turn repeat off.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including unrelated request codes
        // passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is set when the instance is retained across a configuration change, and onPause
        // clears it.
        configChangeRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
