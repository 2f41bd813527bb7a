/*
 * Shows a bundled audio playlist in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The list is built
 * straight from resource arrays, or, when those arrays mark it expandable, loaded from or expanded
 * into a JSON file by Audio214211_PlaylistManager. The manager answers with broadcasts, which
 * PlaylistManagerReceiver turns into a new list, a service sync and an adapter refresh. Player
 * state reaches the screen through AudioServiceReceiver broadcasts and a once-a-second progress
 * runnable, while shuffle and repeat choices live in shared preferences so the list and the
 * service read the same mode. onStart binds the service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters them, so the two must stay in step.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so rows and buttons all end up in onItemClick, onClick and
 * onCreateItemContextMenu below.
 */
public class Audio214211 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this screen; in the code shown it is used only
     * by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private static boolean sAutoStart = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Set to true when the framework asks for a retained non-configuration instance, and reset to
     * false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays mark the playlist as expandable. That choice routes the list
     * through the playlist manager service (load, expand, save) instead of building it in place,
     * and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
     * restored with the instance state, so a rotated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu checks
     * it and starts the spinner once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text passed to setTrackTitle, kept even when no title view is found, so it can be
     * saved in the instance state and shown again after recreation.
     */
    private String statusText;
    /**
     * When set, the first track is started as soon as both the playlist and the service are ready,
     * either in onServiceConnected or in refreshPlaylist. Both of them clear it after acting.
     */
    private boolean pendingTrackStart;
    int defaultColorRes = -1;
    /**
     * The activity's own list. When it matches the list the service already holds,
     * onServiceConnected replaces it with the service's instance so both sides share the current
     * index.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection while that connection is up. Callers fall back to sending an intent
     * to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Ringtone type waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, or
     * -1 for none. The same number serves as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index whose track should become the sound once the pending permission arrives; -1 when
     * nothing is pending. It is set and cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private View trackInfoView;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private AudioService audioService;
    /**
     * Receives the player service once bindService succeeds, then lines up the service's playlist
     * with the activity's list and restores the seek bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; get() on its serviceRef yields the
            // service object itself, so later calls go straight to the service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // This runs after audioService is assigned because updateSeekBar reads duration,
            // position and state from the service.
            updateSeekBar();

            // A paused player shows a steady time label, so any blinking left running is stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, receives the activity's list
                    // without autoplay, so binding alone does not start sound.
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // A start request made before the connection existed is carried out here, from
                    // the first row, and then cleared so it runs once.
                    if (pendingTrackStart) {
                        playTrackAt(0);
                        pendingTrackStart = false;
                    }
                }
            }

            // Indicators are redrawn from the stored preferences, which are the source of truth
            // for both modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to the download cache service. On connect it stores the service and asks it to
     * load the cache record file named here; on disconnect it clears the flag and the cache
     * listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio214211_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Called on each tick of the blink timer. It alternates the current-time label between visible
     * and invisible, because blinkOn flips on every run.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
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
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotationValue = -1;
    /**
     * Refreshes the seek bar and time label from the service, then posts itself again one second
     * later while the service reports playing. The chain ends when playback stops or when onStop
     * sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null)
                    return;

                int pos = audioService.getCurrentPosition();
                // A position of -1 is drawn as 0:00. The bar still receives -1, which a SeekBar
                // clamps to its minimum.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String sTime = TimeFormatter.format(pos);
                    setCurrentTime(sTime);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio".toLowerCase()).append("_event");
        return sb.toString();
    }

    /**
     * The track info fields are filled by showTrackInfo or by the track metadata callback, then
     * read by onPrepareDialog for dialog 2. They are saved with the instance state so an open
     * dialog survives rotation.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringTypeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringTypeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringTypeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringTypeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringTypeString;
    }

    /**
     * Sets a track as a system sound once storage write permission is held. The type and row are
     * stored first because the rationale dialog and onRequestPermissionsResult finish the job
     * later, from those fields. With permission already granted, the sound is set at once and the
     * pending pair is cleared.
     */
    private void requestStorageAndSetRingtone(int type, int trackNum) {
        pendingPermissionType = type;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // No permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells OK from
                                // Cancel; OK requests the permission with the pending type as
                                // request code, and anything else drops the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User chose OK
                                        ActivityCompat.requestPermissions(Audio214211.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User chose Cancel
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User saw the rationale and chose Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Permission needed, no explanation needed
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission previously granted
            switch (type) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm, matching the context
                // menu group ids and the request codes.
                case 1:
                    setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The direct path finished synchronously, so nothing is left pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that trackNum names
     * an item, that the item is not a live stream, and that a ringtone is not being set on a
     * device without telephony. Only when all pass does it start SetRingtoneService with the item,
     * the playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtone(int trackNum, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range row yields null and the "could not get selected item" toast, rather
            // than an exception from getItem.
            AudioItem audioItem = playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && ringtoneType== RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
    }

    /**
     * Asks the playlist manager service to read the saved JSON list, accepting it only if it is no
     * older than maxAgeMilliseconds. For example, 24 * 60 * 60 * 1000 gives 86,400,000 ms. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.LOAD",
                null,
                this,
                Audio214211_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214211_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Starts a rebuild of the list from the resource arrays through the playlist manager service,
     * asking it to save the JSON file afterwards, and shows the refresh spinner. The spinner is
     * stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio214211_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214211/playlist_691273_540217_214211";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle and repeat preferences go into the builder, so the rebuilt list
        // starts in the modes the user chose.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The freshly built list is placed in the manager before the start request is sent.
        Audio214211_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214211_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214211_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214211_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214211_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214211_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Replaces the refresh item's action view with a spinning ProgressBar. When the menu is not
     * built yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu to
     * replay.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and also drops any parked request, so a later menu build does not
     * start a spinner that no broadcast will stop.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True while the track info dialog (id 2) is meant to be open. It is cleared by that dialog's
     * OK button and cancel, and it is saved across recreation so onPrepareDialog can refill the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * URL whose metadata fetch last failed with one of the recorded error codes. isNewHtml
     * compares against it so that stream is not fetched again. It is volatile so a write made on
     * another thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Writes three values to this activity's private preferences: the first fully visible row, the
     * playback state name and the current track index. refreshPlaylist reads listIndex to scroll
     * back to the same place.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the list position and the playback state
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so the top is stored
            // instead.
            if (topItem == -1) {
                topItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes further into pause or refresh.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast is created on first use and
     * its text replaced, so quick repeated taps show only the newest message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws on an unknown stored name
     * instead of returning null, so the fallbacks to the list, then the service, then OFF are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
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

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL and stored under PLAYLIST_MODE in the same
     * preferences file as the repeat mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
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

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode and optionally toasts. Switching to SHUFFLE reorders the
     * activity's list right away.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newPlaylist;
                if (playlist != null) {
                    // When the service holds the same object as the activity, hasSameOrder is true
                    // after the shuffle above, so the list is not shuffled a second time. A
                    // different list object, or no activity list at all, is shuffled on its own.
                    newPlaylist = !currentPlaylist.hasSameOrder(playlist);
                } else {
                    newPlaylist = true;
                }

                // Only shuffle the service's playlist if it holds other tracks
                if (newPlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on is shown by tinting the icon with primaryColor; off, and any other mode, resets
     * the drawable and uses the dimmer iconColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's list, updates the indicator,
     * stores it under REPEAT_MODE and shows the optional toast. Either target may be missing and
     * is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in iconColor, ONE_TRACK shows the single-repeat icon in
     * primaryColor, and ALL_TRACKS shows the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the final tint is
                    // primaryColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds a plain OK/Cancel dialog. Both buttons call the same click listener, and back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 there is no runtime write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Audio214211.this) : true);
    }

    /**
     * Explains the need for the system settings write grant and, on OK, opens the system screen
     * for this package with request code 50. The pending type and row are stored so
     * onActivityResult can continue the same request.
     */
    private void requestWriteSettings(int type, int trackNum) {
        pendingPermissionType = type;
        pendingTrackIndex = trackNum;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the system settings screen open on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User chose Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. It clears stale downloaded flags, starts queued auto-downloads, and marks the
     * current track as playing, streaming or paused. The activity field must point at the owning
     * activity before execute, since doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio214211 activity;

        @SuppressWarnings({"ConstantConditions"})
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching enabled, a downloaded flag survives only if its file still exists;
                // with caching disabled, every downloaded flag is cleared.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so isSameAs matches no row and no row is treated as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every item so that a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Check if file no longer exists and, if so,
                                    // mark item as not downloaded
                                    boolean saveDownloadState = true;
                                    if (keepDownloaded) {
                                        File file;
                                        if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(uri);
                                            file = new File(filename);
                                        } else {
                                            file = null;
                                        }
                                        // Example: with caching on and the cached file deleted,
                                        // exists() is false, saveDownloadState becomes true and
                                        // the flag is reset to not downloaded.
                                        saveDownloadState = (file == null) || !file.exists();
                                    }

                                    if (saveDownloadState) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.Status cacheState = cacheItem.status;
                                // Auto-download starts only for queued items that are downloadable
                                // and not live streams; the third argument false matches the
                                // non-autoplay download used by context group 12.
                                if (autoCache && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) {
                                    // A row still marked as playing or streaming, but no longer
                                    // the service's current track, is reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: playing becomes
                            // STREAMING or PLAYING, depending on isStreaming, and paused becomes
                            // PAUSED.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check if file no longer exists and, if so,
                    // mark item as not downloaded
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean saveDownloadState = true;
                                    if (keepDownloaded) {
                                        File file;
                                        if (activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(uri);
                                            file = new File(filename);
                                        } else {
                                            file = null;
                                        }
                                        saveDownloadState = (file == null) || !file.exists();
                                    }

                                    if (saveDownloadState) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag tells onPostExecute whether any record changed and the list needs
            // redrawing.
            return new Boolean(result);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final void onPostExecute(Object o) {
            boolean shouldUpdate = (Boolean)o;
            // Redraws the list only if the task was not cancelled, something changed and the
            // RecyclerView still exists.
            if (!isCancelled() && shouldUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Looks up the current-time label lazily and caches it; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            View v = findViewById(R.id.time_current);
            currentTimeView = (TextView) v;
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching for the total-duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            View v = findViewById(R.id.time_total);
            totalTimeView = (TextView) v;
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True for a non-null URL other than the one that last failed, so a failing stream is not
     * refetched each time the dialog opens.
     */
    private boolean isNewHtml(String string) {
        if (string != null && !string.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills the track info fields for a live stream and opens dialog 2. The work is posted to the
     * activity's handler, so callbacks from fetch tasks update dialogs on the handler's thread.
     * The progress dialog 3 is removed first, so the spinner closes before the info appears.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact marker
                    // object counts as having no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Song" gives "Radio", two
                        // line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online,
                        // followed by current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast = ((info.status != 0) ?
                                Audio214211.this.getString(R.string.metadata_status_online) :
                                Audio214211.this.getString(R.string.metadata_status_offline)) +
                                nl +
                                Audio214211.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                nl +
                                Audio214211.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                nl +
                                Audio214211.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                Audio214211.this.getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year here, so these are blanked, which
                    // makes onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, which is how
     * onContextItemSelected finds the row again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A valid row whose item is null still gets the menu, with a generic header and no
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone makes.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context menu choices. getItemId holds the row position and getGroupId the action,
     * covering the groups added above plus playback and cache groups 11 to 19. Every handled group
     * returns true even when its preconditions fail, so the choice is not passed on to super.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int index = item.getItemId();
        // An item id of -1 carries no row, so it is passed to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress spinner; onPrepareDialog reads trackInfoItem
                        // and starts the fetch for it.
                        showDialog(3);
                    }
                }
                result = true;
                break;
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings grant is checked first. Without it the system screen
                    // opens, and onActivityResult resumes with the same type and row before the
                    // storage permission is requested.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                result = true;
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                result = true;
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                result = true;
                break;
            case 4:
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            // An item that yields no share text falls back to the "listening to"
                            // string built with the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StringUtils.getAppName(this, defaultColorRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                result = true;
                break;
            case 14:
                playTrackAt(index);
                Audio214211.this.getEventName();
                Audio214211.this.getActivityTitleForAnalytics();
                result = true;
                break;
            case 15:
                playTrackAt(index);
                Audio214211.this.getEventName();
                Audio214211.this.getActivityTitleForAnalytics();
                result = true;
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the row is the current track of the
                    // list the service is playing; other rows are ignored.
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The player seeks to 0, and the cached size for that URI is reset to 0. A
                        // row that is not current gets only the size reset.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The intent fallback sends AUTOPLAY true, matching the third argument
                            // true here. Group 12 passes false in both places.
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Audio214211.this.getEventName();
                        Audio214211.this.getActivityTitleForAnalytics();
                    }
                }
                result = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                result = true;
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            // When the cache service is not bound, deletion is requested by intent
                            // so it still happens.
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. On
     * return the grant is checked again, and the pending ringtone request continues into the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean result = canWriteSettings();
            if (result) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as a phone, so only a device that explicitly reports
     * PHONE_TYPE_NONE counts as having no cellular phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text. It starts with the title, then adds artist, album and year in
     * parentheses, joined by ", " and skipping empty parts. The URL follows when the item shows
     * it. With no title, only the URL is used. Example: title "Song", no artist, album "Live",
     * year "1999" gives "Song (Live, 1999)". The result is passed through
     * R.string.listening_to, or is empty when there is nothing to share.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = listeningTo + " (";
                    if (hasArtist) {
                        listeningTo = listeningTo + artist;
                        if (hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo = listeningTo + album;
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo = listeningTo + year;
                    }
                    listeningTo = listeningTo + ")";
                }

                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = item.uri;
                } else {
                    listeningTo = "";
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Plays the tapped row; negative indices are ignored.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            Audio214211.this.getEventName();
            Audio214211.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types stored in pendingPermissionType. The row comes
     * from pendingTrackIndex, so it must still be set when the result arrives. The pending pair is
     * cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If the user granted permissions, set the ringtone
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Makes index current in the activity's list, hands that list to the service and sends a play
     * intent carrying the index. recyclerView must already be set, since it is read without a null
     * check.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. When there is no adapter, or the index gives no
        // item, nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar look the view up again and refill it
            // with the service's now-playing text.
            titleView = null;

            // A play before the service is bound also binds with the same intent, and
            // onServiceConnected then finishes the setup; when already bound, the seek bar is
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Dispatches the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // First set the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Then start the service
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio214211.this.getEventName();
                Audio214211.this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, it moves to the previous track. Otherwise
            // only the activity's cursor moves back and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split for next. The local move uses the MANUAL reason, so the list treats it as
            // a user step.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL turns it on, and any other mode turns it off.
            Playlist.ShuffleMode mode = getPlaylistMode();
            switch (mode) {
                case SEQUENTIAL:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();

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
            }
        }
    }

    /**
     * Refreshes the seek bar from the service and reinstalls its listener. The bar is looked up
     * again on each call because onStop clears the field. It is enabled only while the service
     * plays this list, and its range is the track duration as reported by the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when the cached title view was
                    // cleared, for example by playTrackAt after a new track is chosen.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        String sTime = TimeFormatter.format(pos);
                        setCurrentTime(sTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Show duration
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        String sDur = TimeFormatter.format(dur);
                        setTotalTime(sDur);
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, the once-a-second progress chain is started from here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service that is not prepared yet has no duration, so the bar is parked at
                    // 0.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the label
                        // follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String sTime = TimeFormatter.format(progress);
                                setCurrentTime(sTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service is bound and its list matches the activity's list; every control that
     * talks to the service checks this first.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)) ? (playlist.matches(audioService.getPlaylist())) : false;
    }

    /**
     * Shows exactly one of play and pause. Playing counts only for this list, so a different list
     * playing in the service still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        // Update buttons
        if (playButton == null) {
            View v = findViewById(R.id.play);
            playButton = v != null ? (ImageButton)v : null;
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            View v = findViewById(R.id.pause);
            pauseButton = v != null ? (ImageButton)v : null;
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog. Id 3 is an indeterminate spinner shown while metadata is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the spinner stops the running fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * Before dialog 2 is shown, its fields are copied into the view. Before dialog 3 is shown, the
     * metadata fetch for trackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // When the flag is off, the dialog keeps whatever text it had.
            if (!showingTrackInfo) {
                return;
            }

            if (trackInfoView != null) {
                // Set text of track title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider line and a text view, and an empty value
                // hides all three; the same pattern repeats for album, year, stream details and
                // description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind. A live stream uses HtmlFetchTask unless its URL last
            // failed, an asset uses AssetInfoTask on the opened file descriptor, and anything else
            // uses StreamInfoTask. Each path ends by removing dialog 3 and, on success, opening
            // dialog 2.
            final AudioItem p = trackInfoItem;
            if (p != null) {
                if (p.type.isLiveStream()) {
                    if (isNewHtml(p.uri)) {
                        trackInfoItem = p;
                        HtmlFetchTask.ResultListener callback = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo metadata) {
                                showTrackInfo(p, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -1 and -3 mark the URL as bad; other failures
                                // may be retried next time.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(p, ShoutcastInfo.empty());
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { p.uri });
                    } else {
                        showTrackInfo(p, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = p;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackMetadata) {
                            // The task and item are cleared at once, while the dialog work is
                            // posted to the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        trackInfoTitle = p.title;
                                        if (trackMetadata != null) {
                                            trackInfoArtist = trackMetadata.artist;
                                            trackInfoAlbum = trackMetadata.album;
                                            trackInfoYear = trackMetadata.year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = p.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // A metadata failure for a file removes the spinner without opening the
                        // info dialog.
                        public void error(Throwable throwable) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if (p.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = p.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The asset path is folder + "/" + filename, or the filename alone
                            // when the folder is null or empty. For example, "audio" and "a.mp3"
                            // give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // openFd throws IOException for a missing asset. The catch then shows
                            // the basic info for the item.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(p, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { p.uri });
                    }
                }
            } else {
                // With no item to fetch, the spinner is removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds the player service and registers the three broadcast receivers, then refreshes the
     * seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is still pending, because
        // onServiceConnected sets serviceBound later.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From Android 13, receivers registered at run time must say whether they are
                // exported; these take only the app's own broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, f);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, f);
                }
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, f);
                }
            }
        }

        updateSeekBar();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the shared helper approves it for the
        // "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio");
        return sb.toString();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bgColor of -1 leaves the controls' background as it is; the text color is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            View controls;
            toolbarColor = bgColor;
            controls = findViewById(R.id.music_controls);
            if (controls != null) {
                ((LinearLayout) controls).setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A textColor of -1 takes the text color from the toolbar theme. iconColor is then derived
     * from primaryColor as the theme's inactive shade, so indicators that are off look dimmer than
     * active ones.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            primaryColor = textColor;
        }

        // iconColor starts equal to primaryColor and keeps that value when no toolbar theme
        // resolves.
        iconColor = primaryColor;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Inflates the control bar, wires buttons, sets up the list, restores saved dialog and menu
     * state, and then gets a playlist: a saved one through the manager, one built from resources,
     * or one the manager is already working on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214211_activity_title);

        boolean showingDetail = false;
        final Bundle savedState = savedInstanceState;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        View v;
        if (playButton == null) {
            v = findViewById(R.id.play);
            playButton = v != null ? (ImageButton)v : null;
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            v = findViewById(R.id.pause);
            pauseButton = v != null ? (ImageButton)v : null;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        v = findViewById(R.id.prev);
        ImageButton prevButton = v != null ? (ImageButton)v : null;
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        v = findViewById(R.id.next);
        ImageButton nextButton = v != null ? (ImageButton)v : null;
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_shuffle);
        ImageButton shuffleIndicator = v != null ? (ImageButton)v : null;
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_repeat);
        ImageButton repeatIndicator = v != null ? (ImageButton)v : null;
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view, since it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, including its exact
            // spelling.
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as showing detail, which changes the
            // load age below.
            showingDetail = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackStart = false;
        // When the manager is not already loading, the list is requested from it (expandable) or
        // built here from resources. In the second case refreshPlaylist installs it at once.
        if (!Audio214211_PlaylistManager.isLoading(this)) {

            // Get bundled playlist status
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214211_track_types,
                    R.array.Audio214211_track_files);
            if (playlistExpandable) {
                // Retrieve the ordered playlist from storage
                needRefreshAction = true;
                // A normal start accepts a saved list up to 86,400,000 ms (24 hours) old; when a
                // dialog is being restored, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !showingDetail) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio214211/playlist_691273_540217_214211";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio214211_track_files,
                        R.array.Audio214211_track_titles,
                        R.array.Audio214211_track_descriptions,
                        R.array.Audio214211_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylist();
            }
        } else {
            // The manager is busy, so its result arrives later as a broadcast once onStart
            // registers the receiver. The expandable flag is recomputed only on a fresh start,
            // since saved state already carries it.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214211_track_types,
                        R.array.Audio214211_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A rebuild in progress shows the spinner, or parks the request until the menu exists.
            if (Audio214211_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in lastRotationValue.
            lastRotationValue = display.getRotation();
        }

        // Theme colors are applied once here; onToolbarSwatchReady can apply them again when a
        // toolbar color becomes known.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running metadata fetch, stops the blinker and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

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
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog, menu and status fields under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is open, and so restored only
        // when it will be shown again.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share item as an always-visible icon, or removes it, and keeps the refresh item
     * only when needRefreshAction is set. A spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuShown) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences, so the menu
     * reflects the current modes each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. The shuffle cases leave result false, so super also sees them. Repeat
     * choices need a loaded playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            default:
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the now-playing text, skipping the no-track
                // placeholder, and a remote item's URI is appended. Otherwise the text comes from
                // the list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem soundSelection = audioService.getCurrentItem();
                    if (soundSelection != null && soundSelection.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += soundSelection.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getListeningText(currentItem);
                    }
                }

                // With nothing to share, the text falls back to "listening to" with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StringUtils.getAppName(this, defaultColorRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshPlaylist can restore
                // it when the expanded list arrives.
                savePosition();

                expandPlaylist();
                Audio214211.this.getEventName();
                Audio214211.this.getActivityTitleForAnalytics();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds the player and unregisters each receiver. It then clears view caches and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio214211_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound while a bind is still pending too, since bindService was already
        // called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        titleView = null;
        // Clearing seekBar also ends the progress chain, which returns when the bar is null.
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Puts the current list in the manager and asks it to write the JSON file; the result comes
     * back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.action.SAVE",
                null,
                this,
                Audio214211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214211_playlist.json");
        Playlist p = this.playlist;
        Audio214211_PlaylistManager.setCurrentPlaylist(p);
        startService(intent);
    }

    /**
     * Installs the playlist in the adapter, creating the adapter the first time. It then scrolls
     * back to the saved row and, when requested, starts the first track.
     */
    private void refreshPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio214211);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int topItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }

            // Start playing if it was requested
            if (pendingTrackStart) {
                if (playlist != null && audioService != null) {
                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // Example: a stopped service, or one paused on a different list, starts row 0;
                    // a service paused on this same list is left alone.
                    if (stopped || (paused && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    pendingTrackStart = false;
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track when it
    // plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();

                // If the service holds a list object other than the new one, that list is
                // replaced only when it matches the new one. Otherwise the service keeps playing
                // its own list untouched.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The current index is kept if it still points at the service's current item.
                    // Otherwise the new list is searched for that item, first by identity and then
                    // by URI. Example: a service on row 3 whose item sits at row 5 of the new list
                    // makes row 5 current.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state so drawn rows match what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so it survives the activity being killed in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Coming back to an expandable list re-reads its stored status. An expanded status triggers a
     * new expansion, and a saved status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus es = Audio214211_PlaylistManager.readStatus(this);
            if (es == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (es == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Turns playlist manager broadcasts into screen updates. Loaded and expanded lists replace the
     * activity's list, take the stored modes and are synced to the service. Not-loaded triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service with the old
                // list; a service with no list also counts as the same.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Audio214211_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylist();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once, so the stored file reflects the
                    // modes applied above.
                    savePlaylist();

                    // When the service was on the old list, it is handed the new list and starts
                    // from position 0.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Audio214211_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylist();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
            } else if ("com.mivorio.dev540217.app691273.Audio214211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that
                    // is not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING needs handling here; other error statuses leave the
                    // screen unchanged.
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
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
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this activity's list, so another list's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a null or unknown state name, so the broadcast must carry
                    // a valid state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Playing, Preparing and Stopped all start the time blinker and make the
                        // label visible; Paused stops it.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                View v = findViewById(R.id.seekbar);
                                seekBar = v != null ? (SeekBar)v : null;
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title, unless the title already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows are redrawn after every state change so their playing marks follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);

                        String sTime = TimeFormatter.format(pos);
                        setCurrentTime(sTime);
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the statusText field; the field is read through
                    // Audio214211.this just below.
                    String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio214211.this.statusText != null && !Audio214211.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }

                    setTrackTitle(statusText);
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Stores the text even when the title view is missing, so it can be saved and restored. The
     * view is looked up lazily and cached until onStop or playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            View v = findViewById(R.id.track_title);
            titleView = v != null ? (TextView)v : null;
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
