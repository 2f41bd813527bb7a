/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls. Playback runs
 * through a bound AudioService, and the screen follows that service through the broadcasts it
 * sends. The list is either built at once from four resource arrays or handed to
 * Audio214255_PlaylistManager, which loads, expands and saves it in the background;
 * PlaylistManagerReceiver adopts each list that service reports. Shuffle and repeat choices are
 * kept in a named SharedPreferences file and copied to both the activity's playlist and the
 * service's one. onStart binds the service and registers three receivers, and onStop unbinds,
 * unregisters and, for a manager-built list, saves it; setting a track as a sound first passes a
 * write-settings check and then a storage-permission check before setAsRingtone runs.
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
 * Acts as the click listener for the transport and mode buttons wired in onCreate, and as both the
 * row-click and row-context-menu listener for the PlaylistAdapter that refreshPlaylistAdapter
 * creates with this activity as its listeners.
 */
public class Audio214255 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one instance is shared by every instance of this activity; in this class it only
     * answers isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-casing the literal gives "audio_event"; the name is built on each call rather than
     * stored in a field.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passed as the second argument to StringUtils.getAppName whenever share text falls back to
     * the app name; its starting value is -1.
     */
    int currentIconColor = -1;
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Holds the request code (1, 2 or 3) of a sound action that is waiting on a permission; -1
     * means nothing is pending, and it is written back to -1 whenever the flow completes, is
     * declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist position of the track chosen from the context
     * menu, not a ringtone type; it is set together with pendingPermissionRequest and reset to -1
     * with it.
     */
    private int pendingPermissionType = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colour for the transport buttons, title and time texts; applyToolbarColors replaces it with
     * the toolbar theme's text colour or the swatch text colour.
     */
    private int normalColor = -536870913;
    /**
     * Dimmer colour used for the shuffle and repeat indicators when they are off; it starts equal
     * to normalColor and applyToolbarColors recomputes it from normalColor.
     */
    private int accentColor = normalColor;
    /**
     * True once playerConnection has connected, and false again after onServiceDisconnected or the
     * unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart does not
     * bind twice; onStop unbinds when either this or serviceBound is set, because a bind still in
     * flight has already registered the connection.
     */
    private boolean serviceStarting = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; with these starting values only the
     * share entry and, for a real item, the track-info entry are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true keeps the share item as an always-visible action with its
     * icon, false removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; progressBlinker flips it after each time it shows or hides
     * the current-time view.
     */
    private boolean blinkOn = false;
    /**
     * Last text given to setTrackTitle, kept so it survives recreation and so the Stopped and
     * now-playing handlers can tell a real title from the no_track text.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the list comes from Audio214255_PlaylistManager rather than being built directly;
     * it decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static boolean autoplayPending = true;
    /**
     * When true, the next refreshPlaylistAdapter or service connection that finds a playlist
     * starts track 0 and then clears the flag; onCreate clears it on every creation.
     */
    private boolean refreshPending;
    /**
     * Refresh item from the most recently inflated menu, or null when no menu exists yet or
     * refresh was removed; showRefreshAction and hideRefreshAction put the spinner on it or take
     * it off.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * Background colour last taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * The activity's own list; onServiceConnected may swap it for the service's instance when the
     * two match, after which changes made here to index or modes are seen by the service as well.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheItem;

    /**
     * The views below are looked up lazily on first use and cached; trackTitleView and seekBar are
     * dropped in onStop so they are looked up again when the activity comes back.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Playback service taken from the binder in playerConnection; it is null until the first
     * connection and again after onDestroy, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound cache service; when it is null, the download and delete actions fall back to starting
     * AudioCacheService with an intent that carries the track URI.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there; that is where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records whether a track-info fetch or an open details dialog existed before recreation;
        // if so, the saved-playlist age limit below is reduced to 0.
        boolean retainedItem = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214255_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            // The ViewStub is now replaced with the inflated layout
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // On a fresh creation these fields are still null, so both buttons are looked up here;
        // updatePlayPauseButtons repeats the same lazy lookup.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, because it is used here and later without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Item changes cannot alter the RecyclerView's own size, so it can skip relaying itself
        // out when the adapter reports changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Every key read here must match the one written in onSaveInstanceState, including the
        // exact "LastBad7Html" spelling; a missing string key restores as null and a missing
        // boolean as false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress item and an open details dialog both count as retained.
            retainedItem = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, so the controls show it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh-item flags are restored so that onCreateOptionsMenu can put
            // the refresh spinner back on the new menu.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is not busy loading, the track type and file arrays decide whether the
        // list needs the manager at all.
        if (!Audio214255_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214255_track_types,
                    R.array.Audio214255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours, the age limit passed to the manager for the saved list;
                // when a details dialog or fetch is being restored, the limit passed is 0 instead.
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || retainedItem) {
                    maxAgeMilliseconds = 0L;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that needs no expansion is built at once from the file, title,
                // description and type arrays, using the persisted shuffle and repeat modes, and
                // is shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214255/playlist_691273_540217_214255";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio214255_track_files,
                        R.array.Audio214255_track_titles,
                        R.array.Audio214255_track_descriptions,
                        R.array.Audio214255_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running: a fresh start works out expandability itself, while a
            // recreation keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214255_track_types,
                        R.array.Audio214255_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested now; it appears once the
            // refresh menu item exists.
            if (Audio214255_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
        // The display rotation at creation time is stored in lastRotationValue.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a preference changed elsewhere takes effect when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only when the activity is neither bound nor binding avoids a second connection
        // if onStart runs again before onServiceConnected arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
            // playerConnection.onServiceConnected.
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null and is unregistered and nulled
        // in onStop, so registrations stay paired across repeated start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // On API 33 (TIRAMISU) and later, the receiver is registered as not exported, so
                // broadcasts from other apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, serviceFilter);
                }
            }
        }
        if (ringtoneReceiver == null) {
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
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, playlistFilter);
                }
            }
        }

        // Brings the seek bar, the times and the play/pause buttons in line with whatever the
        // service is doing now, if it is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-built list is saved on every stop, unless a save is already running.
        if (playlistExpandable && !Audio214255_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache pass also checks isCancelled before each track, so it ends between tracks.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still in flight counts too, since bindService registered the connection before
        // any connect callback.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        // Dropping seekBar also ends the once-a-second progressUpdater at its next run, because it
        // only reschedules itself through a non-null seekBar.
        trackTitleView = null;
        seekBar = null;
        // Removes any spinner and clears the deferred-spinner flag, so a later menu does not start
        // one.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Cancels a running details fetch and forgets its item, stops the pause blink and releases
        // the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Request codes 1 to 3 serve both as the storage-permission request code and as
     * pendingPermissionRequest, and each one selects a RingtoneManager type: ringtone,
     * notification or alarm. 50 identifies the return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Maps the request code back to a sound type; the chosen track's position comes from
		// pendingPermissionType, which was stored before the request was made.
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// Reset after every outcome, including a denial and codes that the superclass handles.
		pendingPermissionRequest = -1;
        pendingPermissionType = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system write-settings screen, the ringtone flow resumes with the saved code
        // and position only if the permission is now granted and both values are still set;
        // otherwise the pending pair is dropped.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkWriteStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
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
            // Play gives the activity's list to the service and asks it to start the list's
            // current index (0 when there is no list), beginning at the start of the track.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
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
                // When the service is playing this list, previous and next are sent to the
                // service; otherwise only the local index moves and the rows are redrawn, so the
                // highlight changes without starting playback.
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
                // Shuffle toggles between its two modes and shows a toast that names the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS, then back
                // to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour was found, so the controls bar keeps its background; the text
        // colour is applied in either case, and -1 there again means the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when set, so a missing key restores as null.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog, so reopening it after recreation returns
        // to the same place; when the dialog is not showing, nothing is written and the offset
        // restores as 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built lists react here: an EXPANDED status expands the list again, and a
        // SAVED one reloads it with the 24-hour limit; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214255_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list's scroll position, current track and playback state;
        // refreshPlaylistAdapter later scrolls back to the stored position.
        savePlaylistState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Saved vertical offset of the details dialog's scroll view; it is applied when the dialog is
     * prepared and reset to 0 for each new details request.
     */
    int trackInfoScrollY;
    /**
     * Content view of the details dialog; onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState search it.
     */
    private View trackInfoView;
    private boolean retainingInstance;

    /**
     * The track whose details are being fetched; it is set by the context-menu choice and cleared
     * by showTrackInfo, by an error or by a cancel.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running details fetch, held so that the progress dialog's cancel or onDestroy can stop
     * it.
     */
    TrackInfoTask infoTask;

    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; a later request
     * for the same URL skips the fetch. It is volatile because the fetch listener's onError writes
     * it directly, without going through the handler.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the details dialog; showTrackInfo fills them, onPrepareDialog displays them
     * and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible, the item is forced to show as an always-visible action with its
        // icon; otherwise it is removed from the menu.
        if (shareMenuVisible) {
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

        // When a refresh action is needed, the item is kept for the spinner, and a spinner that
        // was requested before the menu existed is shown now.
        if (needRefreshAction) {
            // Enable refresh
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            // Disable refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section below (title, artist, album, year, stream metadata, description) shows its
        // heading, divider and text only for a non-empty value; for example, a null or ""
        // trackInfoYear hides all three year views. Nothing is filled unless showingTrackInfo is
        // set.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new description text
                            // has been laid out; scrolling at once could be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Preparing the progress dialog is what starts the fetch, using the item stored before
            // showDialog; after recreation, the restored item starts a new fetch the same way.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream gets its metadata from an HTML fetch, unless its URL is the one
                // that last failed; in that case the details dialog opens at once with empty
                // stream metadata and no tags.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(final ShoutcastInfo info) {
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the url.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                // The failure cleanup is posted to the handler, so the task state
                                // is cleared and the dialog removed on the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            infoTask = null;
                                            gettingTrackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                        }
                                    });
                                }
                            }
                        };
                        HtmlFetchTask metadataTask = new HtmlFetchTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // For anything other than a live stream, the file's tags are read by a task,
                    // and the listener passes them on with empty stream metadata.
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // A non-empty playlist folder becomes a prefix of the asset name:
                            // folder "songs" with uri "a.mp3" opens "songs/a.mp3", while a null or
                            // "" folder opens "a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset ends the attempt: the state is cleared now, and
                            // removing the progress dialog is posted so it happens after this
                            // prepare call has returned.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are read from their URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next turn of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView, so that later preparations and state
                // saving can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the saved state no
                            // longer asks for the dialog.
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so a later request builds a
                // fresh one; when no task is running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Checks the submenu entries that match the persisted shuffle and repeat modes; an unexpected
     * repeat mode checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int menuId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With a prepared service, the share text is "listening to" plus its now-playing text,
            // unless that text is empty or equals no_track, followed by the URI of a remote
            // current item. For example, "Song" with remote URI u gives listening_to("Song") + " "
            // + u. Without a prepared service, the playlist's current item is described by
            // buildListeningToText.
            case R.id.share:
                String msg = "";
                String title;

                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildListeningToText(playlist.getCurrentItem());
                    }
                }
                // If nothing could be described, the text falls back to "listening to" the app
                // name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            StringUtils.getAppName(this, currentIconColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Saves the scroll position first, then asks the manager to rebuild the list from
            // resources, which also shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // These two cases leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists.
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id carries the action, both set
        // in onCreateItemContextMenu; an id of -1 is handled by the superclass alone.
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound: the
                // write-settings permission comes first, then storage, and each check stores the
                // position so the result can continue the flow.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkWriteStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    handled = true;
                    break;

                // Shares a description of the chosen track, falling back to the app name; a
                // missing list or item gives a toast and starts no activity.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String msg = buildListeningToText(selectedItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            StringUtils.getAppName(this, currentIconColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Stores the chosen item and opens the progress dialog; onPrepareDialog then
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        // Track info
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            gettingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 download a downloadable track that is not a live stream, with
                // autoplay on for 11 and off for 12. They use the bound cache service, or a
                // DOWNLOAD intent carrying the same flag when it is not bound.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen position.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the list the service is playing; the start position is reset and autoplay turned
                // off before the action is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            wasPlaying = true;
                        }
                        if (wasPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = false;
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            wasPlaying = true;
                        }
                        if (wasPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;

                // Reset (18): for the current track, the service seeks to 0 with autoplay off, and
                // the cache service, when bound, records size 0 for the track. The rows are
                // redrawn when this was the current track or when the size was recorded.
                case 18:
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean wasCurrent = false;
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            wasCurrent = true;
                        }
                        if (wasCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        if (wasCurrent) {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                // Delete (19) goes through the bound cache service, or otherwise through a DELETE
                // intent carrying the track URI.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; every other state, including read-only,
     * counts as no access.
     */
    private boolean canAccessExternalStorage() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE rules the device
     * out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void checkWriteSettingsPermission(int type, int position) {
        // The pair is stored before the dialog appears, so onActivityResult can continue the flow
        // once the user comes back from the settings screen.
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE;
                            // positive opens the system write-settings page for this package, and
                            // its return is matched by REQUEST_WRITE_SYSTEM_SETTINGS.
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void checkWriteStoragePermission(int type, int position) {
        // Stored first, because every path below reads the pair, including the one that acts at
        // once.
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the reason is explained first; OK then requests the
            // permission using the stored code, which onRequestPermissionsResult maps back to a
            // sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio214255.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the sound is set now and the pending pair cleared.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons; its which argument tells them apart, and a back press
        // goes to cancelListener.
        dlgAlert.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while audio plays from this list; otherwise play shows, so exactly one
        // of the two is visible when both views exist.
        final boolean hideButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, in that order, then
     * adds the URI of a remote item. For example, title "T", artist "A", no album and year "Y"
     * give "T (A, Y)". With no title the text is the URI, or "" when that is empty too; a null
     * item also gives "".
     */
    private String buildListeningToText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }
        // The result is wrapped in the listening_to string, or is "" when title is "".
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * On connection, the activity and the service settle on one shared playlist and the controls
     * are synced to the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Paused playback restarts the blinking time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces ours, so both sides use one
                // object and the adapter shows the service's index; a non-matching one keeps
                // playing as it is. An empty or missing service list receives ours, with autoplay
                // off so nothing starts.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once the service is there.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators show the persisted modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection, the cache service is asked to load "Audio214255_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio214255_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheItem = null;
        }
    };

    private int lastRotationValue = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list is adopted, a missing saved list
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist = null;
                // Worked out before the list is replaced, because it compares with the old local
                // list: the service may take the new list only when it has none, or plays one that
                // matches the old local list.
                boolean allowService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio214255.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Audio214255_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio214255.this.playlist = playlist;
                    // The persisted modes are applied to the new list, so a loaded file does not
                    // override the user's choice.
                    Audio214255.this.playlist.repeatMode = repeatMode;
                    Audio214255.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio214255.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is written back through the manager.
                    savePlaylist();
                    if (allowService) {
                        audioService.setPlaylist(Audio214255.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time display starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the expanded list the same way as LOADED but without an explicit save,
                // since expandPlaylist asked the manager to save after expanding; the spinner is
                // removed whether or not a list arrived.
                Playlist playlist = null;
                boolean allowService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio214255.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Audio214255_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio214255.this.playlist = playlist;
                    Audio214255.this.playlist.repeatMode = repeatMode;
                    Audio214255.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio214255.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (allowService) {
                        audioService.setPlaylist(Audio214255.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws on
                    // any other text; only ERROR_EXPANDING removes the spinner.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's state, position, title and errors in the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing the list shown here.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; valueOf throws on an unknown name
                    // and on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title and the pause button, and restarts the
                        // time at 0:00 with the blink stopped.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the position and the buttons, and clears the title unless
                        // it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing re-syncs the seek bar, which also starts a new once-a-second
                        // progress loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // All rows are redrawn so the row highlight follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar's progress and the time text use the same value, so a drag and a
                        // broadcast stay on one scale.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is replaced by "" while the
                    // service is stopped and a real title is showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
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
     * Hands a newly loaded or expanded list to the service and carries over which track the
     * service is on, so switching lists does not lose the place.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // A service that already holds this very list needs no index carry-over; only
                // the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // New list isn't for the same thing, so leave it alone
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when it points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item and then by URI. Example: if the service list says 3 but the
                    // playing item sits at 5 in the new list, the new list's index becomes 5.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one that is out of range leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied, so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service has no list yet, the new list is handed over without adjustment.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved JSON list if it is no older than maxAgeMilliseconds;
        // PlaylistManagerReceiver adopts a list on PLAYLIST_LOADED and expands on
        // PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.LOAD", null, this, Audio214255_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214255_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Whether the options menu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is asked for before the refresh item exists; onCreateOptionsMenu shows
     * the spinner then.
     */
    private boolean startProgressWhenActionReady;

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view turns the refresh item into a spinner;
            // hideRefreshAction sets null to bring back the plain item.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
            // Sets flag to start later when refresh action is ready.
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Removes flag to start later when refresh action is ready
        // or resets flag when download not finished.
        startProgressWhenActionReady = false;
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214255/playlist_691273_540217_214255";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Before the request goes out, the manager's current playlist is set to a list built from
        // just the path, the persisted modes and the owner class name.
        Audio214255_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the ids of the four resource arrays to build tracks from and the
        // file to save into, with saving after expansion switched on.
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214255_track_files);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214255_track_titles);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214255_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214255_track_types);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214255_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later swaps the list into it, then scrolls back to the
     * position saved by savePlaylistState. getPreferences is separate from the named preferences
     * file that holds the modes.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio214255);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different list; playback of this list, or a pause in it, is left alone.
        if (refreshPending && playlist != null && audioService != null) {
            boolean same = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    private void playTrack(int position) {
        // The local index moves first, so the list and the adapter's row agree on the current
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Nothing is sent when the adapter has no item at that position or the service is not
        // connected.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // If the connection has dropped, the play intent is also used to bind again; otherwise
            // the seek bar is synced at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // "Current" here means Playlist.matches accepts the service's list, not that audio is
        // playing.
        boolean isCurrentList = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return isCurrentList;
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        // State is cleared straight away because callers are task callbacks; the dialog work is
        // posted to the main thread.
        infoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    // Stream metadata is used only when it is not the ShoutcastInfo.empty() value
                    // passed by the other paths. The title then becomes the item title, a blank
                    // line and the current song, and the metadata text lists status (online when
                    // status is not 0), current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + lineSep + lineSep
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineSep
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
                        ;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the file's tags. Without tags they are
                    // blank, so onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    // Each new details dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null URL counts as not different, so an item without a URI skips the fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private void savePlaylist() {
        // The list to save is handed to the manager as its current playlist before the SAVE
        // request names the file.
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app691273.Audio214255.PlaylistManager.action.SAVE", null, this, Audio214255_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214255_playlist.json");
        Audio214255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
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
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Only valid positions get a menu; each entry's group id names the action and its item id
        // carries the position, which onContextItemSelected reads back.
        if (playlist != null  && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone
            if (ringtoneAllowed && isPhoneDevice()) {
                // The ringtone entry also needs a device with telephony.
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        String name = null;
        // Names the sound type for toasts; any type other than these three throws
        // IllegalArgumentException.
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

    private void applyToolbarColors(int statusColor) {
        // With -1, the text colour comes from the toolbar theme when its attribute resolves;
        // otherwise the previous normalColor stays.
        if (statusColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            normalColor = statusColor;
        }
        accentColor = normalColor;

        // The accent is the theme's inactive variant of normalColor, or normalColor itself when
        // the theme attribute is missing.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
                    normalColor);
        }
        // Transport buttons, title and times take normalColor; the shuffle and repeat indicators
        // take accentColor until their update methods recolour them.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, which also restores the reference dropped in onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is on this list; otherwise it is disabled
            // and its progress left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values match the time text; a
                    // position or duration of -1 shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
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
                    // While audio is playing, progressUpdater is posted to run in one second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is still on this list;
                // setProgress calls from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * While paused, each firing of the timer switches the current-time view between visible and
     * invisible; the state handlers start and stop it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the text still reaches the saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while the service plays, updating the bar and the time and then
        // rescheduling itself; it stops once playback stops, the service is gone or seekBar has
        // been dropped.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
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

    private void setAsRingtone(int position, int type) {
        // The checks run in order: mounted storage, a list, a valid position, not a live stream
        // and, for the ringtone type only, a telephony device. Each failure shows its own toast
        // and sends nothing.
        if (canAccessExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony can't set a ringtone
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the list's folder and the
                            // RingtoneManager type.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is created and reused, so quick repeated taps replace its text
            // instead of queueing more toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // Switching to shuffle reorders the local list; switching back to sequential only changes
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or its order
                // differs from the local list's; an identically ordered list keeps its order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes before returning, so later calls to getPlaylistMode read the new
                // value.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Toasts come only from the indicator buttons; the menu passes null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through setRepeatMode and the local list directly; the mode is
        // persisted the same way as shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is (NO_POSITION is -1).
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The current track index and the playback state name are stored alongside
                        // the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The stored name is read with OFF as the default, and valueOf throws if the stored
            // text is not a RepeatMode name; the fallback chain below runs only when no
            // SharedPreferences object is returned.
            String modeName = sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the dim accent colour, ONE_TRACK the repeat-one icon and ALL_TRACKS the
            // plain repeat icon, both in normalColor, so an active repeat is bright and off is
            // dim.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int statusColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(statusColor);
                    imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default and a throw on an
            // unknown stored name.
            String modeName = sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only recolours the button and keeps whichever drawable is set.
                case SHUFFLE: {
                    imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Background pass that makes the cache service's records agree with the files on disk and with
     * the playback service's state, then redraws the rows if any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it, so it
         * must be set before execute.
         */
        Audio214255 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a playback service, the current track is the service's item when it
                    // plays this list, and AudioItem.empty() otherwise.
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean current;
                    // Cancellation is checked before each track, so cancelling from onStop ends
                    // the walk between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        current = track.isSameAs(currentTrack);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.downloaded) {
                                // If the file is missing, then mark it as no longer cached
                                boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getFilePath(uri)).exists();
                                // With caching switched off, every downloaded record fails this
                                // test and is unmarked, as is one whose URI is null or empty.
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status state = item.status;
                            // With auto-download on, queued records of downloadable tracks that
                            // are not live streams start downloading; otherwise a record left
                            // PLAYING or STREAMING is set to STOPPED unless it belongs to the
                            // current track of this list.
                            if (autoDownload && state == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable()) {
                                    if (!track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                            } else {
                                if (state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING) {
                                    if (!playlistIsCurrent || !current) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current track's record then takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED when paused; a stopped service changes
                        // nothing here.
                        if (playlistIsCurrent && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the missing-file check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.downloaded) {
                                // If the file is missing, then mark it as no longer cached
                                boolean fileExists = cachingEnabled && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getFilePath(uri)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because this AsyncTask is untyped and its result travels as Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            final boolean changed = (Boolean)result;
            // A cancelled task or a pass with no change leaves the list as it is; otherwise all
            // rows are redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
