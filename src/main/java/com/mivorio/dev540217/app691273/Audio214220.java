/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar, and drives playback by
 * sending play, pause, stop, previous and next intents to a bound AudioService. When the track
 * arrays are not expandable, the playlist is built from resource arrays inside onCreate. Otherwise
 * Audio214220_PlaylistManager loads or expands it, and PlaylistManagerReceiver installs the result
 * as currentPlaylist and syncs it with the playlist the service already holds.
 * AudioServiceReceiver turns service broadcasts into title, seek bar, play/pause and paused-blink
 * updates, but only while the service holds a playlist matching this one. Context-menu entries set
 * a track as ringtone, notification or alarm sound, share it, fetch and show its metadata in a
 * dialog, or manage its cache entry. Shuffle and repeat modes are persisted in shared preferences
 * and copied into both the activity's and the service's playlist.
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu, and the control-bar buttons
 * call onClick, so this one object handles taps on list rows, on row context menus and on the
 * player buttons.
 */
public class Audio214220 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission request. onRequestPermissionsResult switches on
     * them, and requestAudioAs maps them to RingtoneManager types. They are also stored in
     * pendingRequestCode so that a pending request survives the detour through the write-settings
     * screen.
     */
    private static final int PERMISSIONS_REQUEST_AUDIO_AS_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_AUDIO_AS_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_AUDIO_AS_ALARM = 3;
    /**
     * Activity request code for the system write-settings screen, matched in onActivityResult to
     * resume a pending set-as request.
     */
    private static final int ACTIVITY_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids. Showing the fetch-progress dialog makes onPrepareDialog start the
     * metadata fetch. When the fetch ends, showTrackInfoDialog removes that dialog and shows the
     * info dialog in its place.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_FETCH_PROGRESS_ID = 3;

    /**
     * Context-menu group ids. Each menu item's id carries the playlist position, so
     * onContextItemSelected reads the group to pick the action and the item id to pick the track.
     * onCreateItemContextMenu adds entries only for the ringtone, notification, alarm, share and
     * track-info groups.
     */
    private static final int CONTEXT_ITEM_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_ITEM_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_ITEM_GROUP_SHARE = 4;
    private static final int CONTEXT_ITEM_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_ITEM_GROUP_DOWNLOAD_ITEM = 11;
    private static final int CONTEXT_ITEM_GROUP_ADD_TO_DOWNLOADS = 12;
    private static final int CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_GROUP_PLAY_LOCAL_CACHE = 14;
    private static final int CONTEXT_ITEM_GROUP_PLAY_STREAM_CACHE = 15;
    private static final int CONTEXT_ITEM_GROUP_PAUSE = 16;
    private static final int CONTEXT_ITEM_GROUP_STOP = 17;
    private static final int CONTEXT_ITEM_GROUP_RESET_STREAM_CACHE = 18;
    private static final int CONTEXT_ITEM_GROUP_DELETE_CACHE = 19;

    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Passed to StringUtils.getAppName when the share text would otherwise be empty, so the share
     * still says what is being listened to.
     */
    int fallbackStringId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;

    /**
     * -1 means no set-as request is waiting. requestAudioAs and requestWriteSettings fill this
     * field and pendingTrackIndex. A cancelled dialog, a permission result, or a return from
     * settings without the grant clears both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, and its text is replaced on each showToast call.
     */
    private Toast toast = null;

    /**
     * Start values only. applyColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady, overwrites both. The indicators take activeColor for an "on" mode and
     * inactiveColor for "off".
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;

    // Options menu
    private boolean optionsShareEnabled = true;

    // Controls
    private ImageButton playButton;
    /**
     * The control views are looked up lazily with findViewById and cached. onStop nulls
     * trackTitleText and seekBar, so the next start looks them up again. playTrack also nulls
     * trackTitleText, which lets updateSeekBar rewrite the title for the new track.
     */
    private ImageButton pauseButton;
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Which visibility blinkRunnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Services
    private AudioService audioService;
    /**
     * Taken from the binder in serviceConnection. Every use checks it for null, because it stays
     * null until the bind completes and onDestroy nulls it again.
     */
    private AudioCacheService cacheService;
    /**
     * serviceConnected becomes true in onServiceConnected. serviceBinding is true from a
     * bindService call until onStop; together they stop onStart from binding a second time and
     * tell onStop whether to unbind.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * onStart registers each receiver only while its field is null, and onStop unregisters it and
     * nulls the field, so each receiver is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handler
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // Playlists
    private PlaylistLoader playlistLoader;
    /**
     * True when the track arrays need the playlist manager to expand them. It controls whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Playlist currentPlaylist;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner requested before the menu existed. refreshMenuItem is the item the spinner is
     * attached to.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * These flags control both which set-as and share entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean contextShareEnabled = true;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are ready (in
     * updatePlaylistView or onServiceConnected), and then the flag is cleared. onCreate always
     * resets it to false.
     */
    private boolean pendingPlay;
    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the visible activity.
     */
    private UpdateCacheStateTask updateCacheStateTask;
    /**
     * Last text given to setTrackTitle. It is kept in instance state so the title reappears after
     * recreation, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;


    // Track info
    private String listeningToText(AudioItem audioItem) {
        // Builds "title (artist, album, year)", leaving out empty parts, and for remote items
        // appends the uri. The result is wrapped in R.string.listening_to. A null item, or one
        // with neither a title nor a uri, yields "" so callers can fall back to the app name.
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
                // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
                // 1999)". With only a year it gives "Song (1999)". With none of the three the
                // title stays bare.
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
                // A remote item gets its uri after a space, e.g. "Song (Live) " followed by the
                // uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Without a title the uri alone becomes the text, with no tag suffix and no second
                // copy of the uri.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
        }
        // Returning "" instead of formatting an empty argument lets the share code detect the case
        // and use the app name instead.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    // Permissions
    private void requestAudioAs(final int requestCode, final int trackIndex) {
        // Storing the request first lets the rationale dialog and onRequestPermissionsResult act
        // on it later, because the system permission flow hands back only the request code, not
        // the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio214220.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale required, the confirm dialog's OK button makes the actual request.
            // Otherwise the request goes straight to the system. Either way the outcome arrives in
            // onRequestPermissionsResult, which reads pendingTrackIndex.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio214220.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio214220.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    // Cancel and any other button clear the pending state, so a
                                    // later permission result cannot act on a stale track index.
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
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio214220.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage permission is already granted, so the request is carried out now. A code
            // other than the three set-as codes does nothing but still clears the pending state.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_AUDIO_AS_RINGTONE:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_AUDIO_AS_NOTIFICATION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_AUDIO_AS_ALARM:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startLoadingPlaylist(long maxAgeMilliSecs) {
        // Asks the playlist manager service to load the saved JSON playlist. The outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
        // and NOT_LOADED leads to expandPlaylist.
        Intent msgIntent = new Intent("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.LOAD", null, Audio214220.this, Audio214220_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214220_playlist.json");
        // onCreate passes 0 when the track info dialog was showing or being fetched before
        // recreation and 86400000 otherwise; onRestart passes 86400000, which its own note calls
        // 24h.
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(msgIntent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads when it shows the info dialog. The
     * description always comes from the item itself; the title and listener lines depend on
     * whether stream metadata was found.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // The != compares references with the object returned by ShoutcastInfo.empty(), the same
        // call the error paths pass in, so those results take the plain-title branch.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineseparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                // A stream that reports a current song shows the item title, a blank line, then
                // the song.
                trackInfoTitle = audioItem.title + lineseparator + lineseparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines joined with the platform line separator: a status of 0 reads as offline
            // and any other value as online, followed by current and unique listeners, peak,
            // maximum and bitrate.
            trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineseparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineseparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineseparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineseparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here. showTrackInfoDialog then fills them from
        // a file's tags, if it has any; otherwise onPrepareDialog hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Artist, album, year, stream details and description shown in the info dialog.
     * onSaveInstanceState saves them and onCreate restores them, so an open dialog survives
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; it is non-null only while a fetch is pending. It
     * is saved under "GettingTrackInfo" so a recreated activity knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfoDialog drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch failed with code -1 or -3. It is written from the
     * fetch listener, so it is volatile to make the write visible to the UI thread. It is also
     * kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it.
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState to reach the
     * dialog's text and scroll views.
     */
    private View trackInfoView;

    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final TrackInfo trackInfo) {
        // Clearing the item and task first ends the "fetch pending" state, so a save taken right
        // now no longer records a running fetch.
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            // The fetch listeners call this method, so all dialog work is posted to the handler,
            // which was created with the activity and runs on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_FETCH_PROGRESS_ID);
                    setTrackInfo(audioItem, shoutcastInfo);
                    // Tag values from a file overwrite the blanks setTrackInfo just wrote; a null
                    // trackInfo, as for streams and failed fetches, leaves them blank.
                    if (trackInfo != null) {
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    }
                    // A new info dialog always opens scrolled to the top; only a recreated one
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for DIALOG_TRACK_INFO_ID, which copies
                    // the fields just set into the view.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for null or for the uri recorded in lastBadHtml. After a live-stream fetch fails with
     * code -1 or -3, asking again for the same uri opens the dialog at once with no metadata
     * instead of fetching again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String getAnalyticsCategory() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Play / pause / progress
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any
        // other mode reset the shuffle drawable and tint it with inactiveColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is applied to both the activity's and the service's playlist, so playback
        // follows the toggle even when the service holds a different object.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // When shuffling, the activity playlist is shuffled first. The service's playlist is
            // then shuffled only if there is no activity playlist or hasSameOrder reports that the
            // two differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !svcPlaylist.hasSameOrder(currentPlaylist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The preference, not either playlist, is what getShuffleMode reads back. The mode is
        // stored by enum name under PLAYLIST_MODE.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                prefsEditor.commit();
            }
        }
        // The indicator button passes a message and the options menu passes null, so only the
        // button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
        // activeColor, and ALL_TRACKS the plain icon in activeColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service is updated first so the next track change uses the new mode. The activity
        // playlist, the indicator and the REPEAT_MODE preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the mode from the REPEAT_MODE preference, defaulting to OFF when the key is
        // absent. valueOf turns the stored enum name back into the enum.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when getSharedPreferences returned null. The mode then comes from the
        // activity playlist, then the service, then OFF.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both OK and Cancel and tells them apart by the button
        // argument. The cancel listener covers dismissal by back press or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(Audio214220.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playerPlaying) {
        // The pause button replaces the play button only when the player is playing and the
        // service's playlist matches this one. Playing some other list leaves the play button
        // showing here. Exactly one of the two buttons is visible.
        boolean playing = playerPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist matching this one, whatever its playback
        // state; callers add isPlaying checks where they need them.
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    private void resetProgress() {
        // Puts the bar and the elapsed time back to zero, as on a stop broadcast.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up again each time, because onStop dropped the cached reference.
        // It is enabled only while the service holds this playlist; for another playlist it is
        // disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared only the progress is zeroed. The maximum, times
                // and title need a prepared player.
                if (audioService.isPrepared()) {
                    // The maximum and progress use the same units as getDuration and
                    // getCurrentPosition, which TimeFormatter turns into text.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped, which happens
                    // after playTrack or a stop/start cycle.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position is available, and it is shown as 0:00. The duration at
                    // 517 is handled the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
                    // Starts the once-a-second refresh chain in progressUpdater, but only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking happens only for user drags and only while the service holds this
                // playlist; the elapsed time still follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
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
                // Brings the buttons in line with the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Redraws position and elapsed time once a second and schedules itself again while the service
     * plays. The chain stops when playback stops, the service is dropped, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String time) {
        // The time, total and title setters look their view up once and skip silently if the
        // layout does not have it.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so instance state and the stop
        // logic still see the latest title.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void stopBlink() {
        // Stopping also forces the time visible, so it is never left hidden halfway through a
        // blink. Nothing happens until the time view has been looked up.
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        // Used when playback is paused: BlinkTimer runs blinkRunnable, which alternately hides and
        // shows the elapsed time.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the time's space in the layout, so the control bar
            // does not shift while blinking.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * Field initializers run in textual order, so blinkRunnable, declared above, already exists
     * when it is passed here.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    private boolean isFileCached(String fileName) {
        // A file counts as cached only if the cache service is bound and the path it maps the name
        // to exists on disk. Without the service or without a name the answer is false.
        boolean cached = false;
        if (cacheService != null && fileName != null && fileName.length() > 0) {
            File file = new File(cacheService.getFilePath(fileName));
            if (file != null) {
                cached = file.exists();
            }
        }

        return cached;
    }

    private void showToast(String toastMessage) {
        // Empty or null messages are ignored.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void applyColors(int textColor) {
        // -1 means the caller has no text color (onCreate, or a swatch without one), so the color
        // is taken from the toolbar theme. If that attribute is missing, activeColor keeps its
        // current value.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(Audio214220.this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio214220.this, theme));
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme exists, in which case
        // getInactiveColor derives a dimmer variant from activeColor.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(Audio214220.this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio214220.this, theme), activeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get inactiveColor here whatever their mode; the next
        // updateShuffleIndicator or updateRepeatIndicator call applies the mode's tint.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private void setAudioAs(int index, int setAsType) {

        // Checks in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and telephony for ringtones. Each failure shows its own long
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(setAsType)), Toast.LENGTH_LONG).show();
                    } else {
                        // On a device reporting PHONE_TYPE_NONE a ringtone cannot be set, but
                        // notification and alarm sounds still can.
                        if (!hasPhoneService() && setAsType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is done by SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type. Its RINGTONE_SET or ERROR
                            // broadcast goes to SetRingtoneReceiver.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audioItem);
                            msgIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            msgIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", setAsType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(setAsType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int setAsType) {
        // Returns the localised name used in toasts. Every shown caller passes one of the three
        // RingtoneManager types; any other value throws.
        String name = "";
        switch (setAsType) {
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
                throw new IllegalArgumentException("Invalid type: " + setAsType);
        }
        return name;
    }

    private void playTrack(int index) {
        // The playlist cursor moves even when the adapter has no item at index, so a later play
        // starts from there.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist, restarts from 0 without autoplay, and receives
                // the play intent with the track index.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, Audio214220.this, audioService.getClass());
                i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
                startService(i);
                // Dropping the cached title view makes the next updateSeekBar write the new
                // track's title.
                trackTitleText = null;
                // If the service is not connected, the same intent is used to bind, and
                // onServiceConnected then updates the seek bar. Otherwise the bar is updated at
                // once. With no service reference, nothing is sent.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void syncPlaylist(Playlist playlist) {
        // Aligns a freshly loaded or expanded playlist with what the service plays, and hands it
        // to the service. If the service has no playlist yet, the new one is simply handed over.
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.reset();
                if (svcPlaylist != playlist) {
                    // A service playlist that does not match belongs to other content, so the
                    // method returns without touching the service.
                    if (svcPlaylist.matches(playlist)) {
                        int trackIndex = svcPlaylist.getCurrentIndex();
                        // The service's index is trusted only if its item is the one the service
                        // is playing. Otherwise the new list is searched for that item, first as
                        // an item and then by uri; a -1 result fails isValidIndex and leaves the
                        // index unchanged.
                        if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            trackIndex = -1;
                            if (audioItem != null) {
                                trackIndex = playlist.indexOf(audioItem);
                                if (trackIndex == -1) {
                                    trackIndex = playlist.indexOfUri(audioItem.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return; // Playlist is different and is not the current one
                    }
                }
                // The new object takes over the service's playback state, so list rows show the
                // right playing or paused marks.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsCategory();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only a valid position gets a menu. Each entry's item id is the position, which
        // onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAudioAs.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_ITEM_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_ITEM_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ITEM_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" to the shared ActivityHelper to decide whether the parent screen is
        // reachable.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the service is playing. It returns a Boolean saying whether anything changed, and
     * onPostExecute then refreshes the list. The activity field must be set before execute,
     * because doInBackground dereferences it.
     */
    final class UpdateCacheStateTask extends AsyncTask {

        Audio214220 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean needsUpdate = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // autodeleteFiles holds isCacheEnabled and downloadQueue holds
                // isAutoDownloadEnabled. With caching off, every downloaded flag is cleared. With
                // it on, only items whose file is missing are cleared.
                boolean autodeleteFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameplaylistActive = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item stands in for the current
                    // track, and every later check also requires sameplaylistActive.
                    AudioItem svcAudioItem = (sameplaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int i = 0, tracks = activity.currentPlaylist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    while (i < tracks && !isCancelled()) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean nowPlaying = audioItem.isSameAs(svcAudioItem);
                            // Check if the cached item has to be removed
                            if (activity.cacheService.hasItem(fileName)) {
                                // Clearing the downloaded flag makes the list stop showing the
                                // item as available offline.
                                CacheItem item = activity.cacheService.getItem(fileName);
                                if (item.downloaded && (!autodeleteFiles || !activity.isFileCached(fileName))) {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    needsUpdate = true;
                                }
                                CacheItem.Status state = item.status;
                                // Check if we need to start downloading this item
                                if (downloadQueue && state == CacheItem.Status.QUEUED) {
                                    // Check item type to avoid downloading streams
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Queued items start downloading only with auto-download
                                        // on, and only when they are downloadable and not live
                                        // streams. The arguments match the "add to downloads" menu
                                        // action.
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameplaylistActive || !nowPlaying)) {
                                    // A PLAYING or STREAMING mark on anything but the active
                                    // playlist's current track is stale, so it is reset to
                                    // STOPPED.
                                    activity.cacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current track is marked from the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // mark alone. needsUpdate is set each time, so the list refreshes on
                            // every pass during playback.
                            if (sameplaylistActive && nowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the service, playback marks cannot be checked, so only the
                    // downloaded flags are reconciled.
                    int i = 0, tracks = activity.currentPlaylist.size();
                    while (i < tracks && !isCancelled()) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            // Check if the cached item has to be removed
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem item = activity.cacheService.getItem(fileName);
                                if (item.downloaded && (!autodeleteFiles || !activity.isFileCached(fileName))) {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // The result is boxed as an Object because the raw AsyncTask type passes it on
            // untyped; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is not refreshed after a cancel or when nothing changed.
            boolean needsUpdate = ((Boolean)result).booleanValue();
            if (!isCancelled() && needsUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the pending request resumes only if the grant
        // now exists. requestAudioAs may still have to ask for storage permission. Without the
        // grant the pending state is cleared.
        switch (requestCode) {
            case ACTIVITY_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestAudioAs(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Other request codes go to the superclass, which is also called after the write-settings
        // case.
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
            // Play hands the service this playlist, restarting from 0, and sends the play action
            // with the current index. It uses index 0 when there is no playlist, and player type
            // 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the playlist cursor moves and the list is redrawn; no playback
                // starts. isPlayingCurrentPlaylist already guarantees audioService is non-null.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes, starting from the persisted
                // one, and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means no
        // position and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // The three set-as entries go first through the write-settings check (always
                // passed before API 23) and then through requestAudioAs for storage permission.
                // They report handled even when the flag blocks the action, so the selection is
                // not passed on.
                case CONTEXT_ITEM_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestAudioAs(PERMISSIONS_REQUEST_AUDIO_AS_RINGTONE, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_AS_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_ITEM_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAudioAs(PERMISSIONS_REQUEST_AUDIO_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_AS_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_ITEM_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAudioAs(PERMISSIONS_REQUEST_AUDIO_AS_ALARM, position);
                        } else {
                            requestWriteSettings(PERMISSIONS_REQUEST_AUDIO_AS_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_ITEM_GROUP_SHARE:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = listeningToText(audioItem);
                                // An item yielding no text is still shared, as "listening to" plus
                                // the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackStringId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;

                // Showing the progress dialog is what starts the fetch: onPrepareDialog reads
                // trackInfoItem and launches the right task.
                case CONTEXT_ITEM_GROUP_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_FETCH_PROGRESS_ID);
                        }
                    }
                    handled = true;
                    break;

                // Downloads only downloadable, non-live items. With the cache service bound it is
                // called directly; otherwise an intent starts AudioCacheService with the request.
                case CONTEXT_ITEM_GROUP_DOWNLOAD_ITEM:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Only download items that are actual files
                            if (audioItem.isDownloadable()) {
                                // Double check that item is not live stream
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        // This entry and "add to downloads" differ only in the
                                        // last flag of download and the AUTOPLAY extra of the
                                        // intent path: true here, false there.
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                        i.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                        startService(i);
                                    }
                                    getAnalyticsCategory();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_ADD_TO_DOWNLOADS:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Only download items that are actual files
                            if (audioItem.isDownloadable()) {
                                // Double check that item is not live stream
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                        i.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent path.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_DELETE_CACHE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Deleting works with or without a bound cache service, through a
                            // DELETE intent in the latter case.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_PLAY_LOCAL_CACHE:
                    // The two play-from-cache entries both just start the track through playTrack.
                    playTrack(position);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_PLAY_STREAM_CACHE:
                    playTrack(position);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_PAUSE:
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only when the menu's position is the current track of
                        // the playlist the service holds; other rows are ignored silently.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_ITEM_GROUP_RESET_STREAM_CACHE:
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        // For the track the service is playing, playback returns to 0 and the
                        // cached size is zeroed. For any other track only the size is zeroed,
                        // which needs the cache service. The list is redrawn when something
                        // changed.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214220_activity_title);

        // The control bar is inflated from its ViewStub. NO_ID leaves the inflated root with the
        // id its own layout gives it.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View inflatedView = playerStub.inflate();
            if (inflatedView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The control buttons and indicators are wired to onClick, each only if the layout has it.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, because its result is used without a null check
        // here and in several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasTrackInfo = false;
        // Restores the track-info and refresh state written by onSaveInstanceState; the keys,
        // including "LastBad7Html", must match there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlay = false;
        // If the playlist manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built synchronously from resource arrays with the persisted
        // modes and shown.
        if (!Audio214220_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio214220.this, R.array.Audio214220_track_types, R.array.Audio214220_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the info dialog was showing or a fetch was pending, and
                // 86400000 otherwise.
                startLoadingPlaylist((showingTrackInfo || hasTrackInfo ? 0 : 86400000));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214220/playlist_691273_540217_214220";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio214220_track_files, R.array.Audio214220_track_titles, R.array.Audio214220_track_descriptions, R.array.Audio214220_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                updatePlaylistView();
            }
        } else {
            // The manager is busy, so its finishing broadcast will deliver the playlist. A fresh
            // start recomputes the flags, and an expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio214220.this, R.array.Audio214220_track_types, R.array.Audio214220_track_files);
            }
            if (Audio214220_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColors take its colors from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog is built once around an inflated view kept in trackInfoView.
            // onPrepareDialog refills that view on every show, and OK or cancel mark the dialog
            // closed.
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case DIALOG_TRACK_FETCH_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels any running fetch and removes the dialog,
                // so the next request builds a fresh one.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_FETCH_PROGRESS_ID);
                                }
                            }
                        }
                );
                break;
            }
        }
        // Ids this method does not handle go to the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed entirely when sharing is
        // off.
        if (optionsShareEnabled) {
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
        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed starts now that the item does.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes through the superclass's three-argument overload along with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // here. The service itself was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            // Share text is built in order: the service's now-playing text (unless it is the
            // no_track placeholder) plus the uri of a remote item; otherwise the playlist's
            // current item; otherwise the app name.
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                text = listeningToText(currentPlaylist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StringUtils.getAppName(Audio214220.this, fallbackStringId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the list position and starts a new expansion, which shows the spinner
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            savePreferences();
            expandPlaylist();
            getAnalyticsCategory();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and the playlist's playback state are stored on every pause, so a
        // restart can scroll back.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // For the info dialog, each of the five sections (artist, album, year, stream details,
            // description) shows its heading, divider and text when the value is non-empty and
            // hides all three otherwise. The title falls back to a "no title" string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is posted so it is applied after the view is
                            // laid out.
                            final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            }
        } else if (id == DIALOG_TRACK_FETCH_PROGRESS_ID) {
            // For the progress dialog, this is where the fetch starts. A live stream gets an
            // HtmlFetchTask for stream metadata, an asset an AssetInfoTask on its file descriptor,
            // and anything else a StreamInfoTask on its uri. Every path ends in
            // showTrackInfoDialog.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is only queried when its URL differs from lastBadHtml. Otherwise
                    // the info dialog opens at once with empty metadata.
                    if (isNewUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final HtmlFetchTask.ResultListener metadataListener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(audioItem, shoutcastInfo, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Error codes -1 and -3 record the uri so the next request for it
                                // skips the fetch. Any error still opens the dialog without stream
                                // details.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showTrackInfoDialog(audioItem, ShoutcastInfo.empty(), null);
                            }
                        };
                        // Start the process
                        HtmlFetchTask metadataTask = new HtmlFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty(), null);
                    }
                } else {
                    trackInfoItem = audioItem;
                    final TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty(), trackInfo);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
                            // Assets inside the playlist's folder are opened as folder/name.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item, there is nothing to fetch, so the progress dialog is removed again
                // through a post.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_FETCH_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }
    String trackInfoTitle;
    /**
     * Reset to 0 for each new dialog, read from the scroll view in onSaveInstanceState, and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries matching the persisted shuffle and repeat modes each time the
        // menu opens; an unexpected repeat mode ticks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = 0;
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
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The track comes from pendingTrackIndex, because the permission result carries only
            // the request code.
            case PERMISSIONS_REQUEST_AUDIO_AS_RINGTONE: {
                // If request is accepted, set ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_AUDIO_AS_NOTIFICATION: {
                // If request is accepted, set notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_AUDIO_AS_ALARM: {
                // If request is accepted, set alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared whatever the result, so a denial leaves nothing to resume.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An expanded status triggers a new expansion, a
        // saved one a reload with the 24h limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214220_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadingPlaylist(86400000 /* 24h */);
            }
        }
    }

    private void expandPlaylist() {
        // Gives the manager a playlist carrying the path, expand mode, persisted modes and owner
        // class, together with the track-array resource ids. The manager expands it, saves it to
        // the JSON file, and broadcasts PLAYLIST_EXPANDED.
        Intent msgIntent = new Intent("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214220_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214220/playlist_691273_540217_214220";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214220_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214220_track_files);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214220_track_titles);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214220_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214220_track_types);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214220_playlist.json");
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio214220.this.startService(msgIntent);
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later playlists are swapped into it, so the
            // RecyclerView keeps its adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio214220.this, Audio214220.this, Audio214220.this, currentPlaylist, R.layout.audio_list_row_audio214220));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first fully visible row saved by savePreferences, or 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending auto-play starts track 0 only if the service is stopped, or paused on a
            // different playlist, so it never interrupts this playlist. It is cleared only when
            // this branch runs.
            if (pendingPlay && currentPlaylist != null && audioService != null) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.action.SAVE", null, Audio214220.this, Audio214220_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214220_playlist.json");
        // The manager receives the playlist through its static setter before the SAVE intent,
        // because the intent itself carries only the file name.
        Audio214220_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(msgIntent);
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // The playback state and current track are written only when a playlist
                        // exists; the list index is always written.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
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
        // Records that the instance is being kept across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being fetched is saved only while a fetch is pending; onCreate uses its
        // presence to request a fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, because only then does
        // the view hold a meaningful position.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start, so changes made elsewhere apply
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService only when no bind is connected or in progress. The connection's
        // callback then fills audioService.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            final Intent i = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = null;
            filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From API 33 (TIRAMISU) the receivers are registered as not exported, so only
                // this app's own broadcasts reach them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = null;
            filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter filter = null;
            filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.ERROR");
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
        // Called before binding completes, this usually disables the seek bar; onServiceConnected
        // calls it again once the service is known.
        updateSeekBar();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The service is
     * unbound when connected or still binding. View references are dropped so that the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved only for expandable playlists and only when the manager is not
            // already saving or expanding, so two writes of the JSON file never overlap.
            if (!Audio214220_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache reconcile pass touches list views, so it is stopped together with the
        // activity.
        if (updateCacheStateTask != null) {
            updateCacheStateTask.cancel(true);
            updateCacheStateTask = null;
        }
        if (serviceConnected || serviceBinding) {
            unbindService(serviceConnection);
            serviceConnected = false;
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
        // Dropping these views makes the next start look them up again, and it stops the progress
        // chain from rescheduling.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // rgb -1 means no swatch color, and the control bar keeps its background. The text color
        // is passed to applyColors, where -1 means "derive from the theme".
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Permissions

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores the request, then offers to open the system write-settings screen for this
        // package. The return arrives in onActivityResult with code 50, which resumes the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(settingsIntent, ACTIVITY_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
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
                }
        );
    }

    // Refresh
    private void stopRefreshAnimation() {
        // Removes the spinner and also drops any spinner request left pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Playlist
    private void refreshShuffleAndRepeat() {
        // Repaints both indicators from the persisted modes after the playlist or service changes.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    // Telephony
    private boolean hasPhoneService() {
        // True when the device reports any phone type. If the telephony service is unavailable,
        // telephony is assumed.
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    // Receivers and Services
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist matching this one, so
            // playback of another list does not change this screen.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    // The state extra holds a PlaybackState name that valueOf turns back into the
                    // enum.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                        // Preparing shows the pause button, stops the blink and zeroes the
                        // progress for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the bar through updateSeekBar, which also restarts the
                        // once-a-second progress chain.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        // Stopped resets progress and blanks the title, unless the title is
                        // already the no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    // Any state change redraws the list so row markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and the elapsed time directly, defaulting
                    // to 0 when the extra is missing.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text arriving
                    // while stopped is blanked, unless the title is already the placeholder.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playlistPlaying is worked out before currentPlaylist is replaced, so it compares
                // the service with the previous playlist. It is true when the service has no
                // playlist or already holds this one.
                boolean playlistPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))) {
                    // The service has no playlist or is playing this one
                    playlistPlaying = true;
                }

                // The persisted modes override those in the loaded file, because the preferences
                // are the source of truth.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio214220_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Order matters: syncPlaylist aligns the new list with the service before the
                    // view, indicators and save use it.
                    syncPlaylist(currentPlaylist);
                    updatePlaylistView();
                    refreshShuffleAndRepeat();
                    savePlaylist();
                    if (playlistPlaying) {
                        // playlistPlaying is only true with a non-null audioService, so this
                        // dereference is covered.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, one is built by expansion, whose result arrives
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except that it is not saved again here (the expand request
                // already asked for that), the seek bar is left alone, and the spinner stops.
                boolean playlistPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist))) {
                    // The service has no playlist or is playing this one
                    playlistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio214220_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updatePlaylistView();
                    refreshShuffleAndRepeat();
                    if (playlistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214220.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; other error statuses are ignored.
                PlaylistStatus status = null;
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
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

    /**
     * Runs when the bind from onStart or playTrack completes. It takes the service from the
     * in-process binder, refreshes the bar and blink, and reconciles playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) binder.serviceRef.get();
            // Set before updateSeekBar so later binds in playTrack are skipped while connected.
            serviceConnected = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service without tracks receives this playlist, ready but not autoplaying.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds matching content, the activity adopts the
                    // service's object so both share one index and state, and the adapter shows
                    // it.
                    if (currentPlaylist.matches(svcPlaylist)) {
                        currentPlaylist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // A play request made before the service was ready starts track 0 now.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            refreshShuffleAndRepeat();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            serviceConnected = false;
        }
    };

    /**
     * Connection for AudioCacheService. When connected, it keeps the service reference and asks it
     * to load the Audio214220_cache.dat state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio214220_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            cacheBound = false;
            // On disconnect, the bound flag and the playlist loader are cleared; the cacheService
            // reference is kept.
            playlistLoader = null;
        }
    };
}
