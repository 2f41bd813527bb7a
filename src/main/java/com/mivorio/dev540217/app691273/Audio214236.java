/*
 * Runs a screen that lists the tracks of one built-in playlist and drives their playback through a
 * bound AudioService. Playlists are loaded, expanded from resource arrays or saved by
 * Audio214236_PlaylistManager: each request is an intent, each answer a broadcast, and the
 * Playlist itself passes through that manager's static current-playlist slot. The shared state is
 * the `playlist` field, which several paths can replace: a load, an expansion, or adopting the
 * service's matching copy. onStart binds the player and registers the broadcast receivers, and
 * onStop undoes both, so receivers only react while the screen is visible. Setting a ringtone
 * takes up to two permission steps, write-settings and then storage, before SetRingtoneService is
 * started, and a pending type and position carry the request across those dialogs.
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
 * The activity acts as its own click listener for the transport buttons and as the playlist
 * adapter's item-click and context-menu listener, so rows and buttons both end in methods of this
 * class.
 */
public class Audio214236 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the storage
     * permission request instead uses the tone types 1 to 3 as its codes.
     */
    private static final int REQUEST_SETTINGS = 50;
    /**
     * Name of the preferences file that holds the shuffle and repeat modes as enum names; scroll
     * position and player state go to the activity's own getPreferences file instead.
     */
    protected static final String SHARED_PREFS = "com.mivorio.dev540217.app691273.AudioActivity";

    /**
     * File the cache service is asked to load once cacheConnection connects.
     */
    static final String CACHE_FILENAME = "Audio214236_cache.dat";
    /**
     * File name sent with every LOAD, EXPAND and SAVE request to the playlist manager, so all
     * three read and write the same stored playlist.
     */
    static final String PLAYLIST_FILENAME = "Audio214236_playlist.json";

    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set true just before the track-info dialog is shown and false when it is confirmed or
     * cancelled. It is saved in instance state, and onCreate uses it to pick a zero max age when
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog: read from the dialog in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog. showTrackInfo resets it to 0 so a new dialog
     * opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Passed to StringUtils.getAppName to build share text when no track text is available.
     */
    int shareFallbackType = -1;

    /**
     * Tone type 1, 2 or 3 and playlist row kept across the permission dialogs and system screens;
     * -1 in either field means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private int toolbarColor;
    private Toast statusToast = null;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindingRequested records that
     * bindService returned true. onStop unbinds if either is set, so a binding that is still
     * pending is also released.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * When the player connects, the activity and the service must agree on one playlist instance.
     * An empty service gets ours, and a service holding a matching playlist gives us its copy,
     * which carries its current index and playback state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the cast assumes AudioService
            // returns this binder type.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // audioService must be set before updateSeekBar, which reads duration, position and
            // the playlist match from it.
            updateSeekBar();
            // After reconnecting to a paused player, the time label starts blinking again, just as
            // a Paused broadcast would make it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    // There's no playlist in the AudioService yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // A zero start position and autoplay off make the handover only install the
                    // playlist; nothing starts playing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A matching playlist is adopted rather than replaced so that the track the
                    // service is on stays current. The adapter is switched to the same instance so
                    // the rows show the service's state.
                    if (playlist.matches(aPlaylist)) {
                        // The playlist in the AudioService matches our playlist, so copy it back
                        // to our playlist.
                        playlist = aPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                }
                // refreshPending asks for the first track to start once the service is ready, and
                // it is cleared so this happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn from the saved preferences and not from the service, so the
            // buttons match what onClick will toggle next.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared: audioService keeps its reference until onDestroy, and the
            // null checks elsewhere still pass.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader pendingPlaylistTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * When the cache service connects, it is told to load CACHE_FILENAME at once, so hasItem and
     * getItem in CacheSyncTask see stored records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // A disconnect also drops any pending playlist task reference together with the bound
            // flag.
            pendingPlaylistTask = null;
        }
    };

    /**
     * Toggled by blinkTask on each tick. Starting from false, the first tick hides the time label
     * and the next shows it again.
     */
    private boolean blinkOn = false;
    // Toggles the current time label on every tick while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTimeText has looked up the label, a tick does nothing, and blinkOn
            // keeps its value.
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
     * Holds the running metadata fetch so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Created with the activity on the main thread, so the Runnables it posts can touch views and
     * dialogs whatever thread a callback ran on.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Last stream URL whose metadata fetch failed with code -1 or -3. Track-info requests for the
     * same URL skip the fetch, and the field is volatile because the task callback sets it.
     */
    volatile String lastBadHtml;

    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog, and saved as a Parcelable so a recreated activity can resume the request.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;

    /**
     * Moves the seek bar and time label once a second. It reposts itself only while the service
     * reports playing, so the loop ends by itself on pause or stop, and also once onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getCurrentPosition();
                    // The service reports -1 when there is no position; the label then shows the
                    // default 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * When one of these flags is false, its entry is left out of the context menu and its group is
     * ignored in onContextItemSelected. Ringtone, notification and alarm start false; share starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotationValue = -1;

    /**
     * Builds the share text for one item. A non-empty title gets the non-empty tags in parentheses
     * in the order artist, album, year, joined by ", ". For example, title "Song" with artist "A",
     * no album and year "1999" gives "Song (A, 1999)". A remote item then gets a space and its URI
     * appended. With no title the URI alone is used, without that append. The result is wrapped in
     * the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            if (audioItem.title != null) {
                if (audioItem.title.length() > 0) {
                    String trackTitle = audioItem.title;
                    String trackArtist = audioItem.artist;
                    String trackAlbum = audioItem.album;
                    String trackYear = audioItem.year;
                    boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                    boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                    boolean hasYear = trackYear != null && trackYear.length() > 0;
                    if (hasArtist || hasAlbum || hasYear) {
                        result = trackTitle + " (";
                        if (hasArtist) {
                            result += trackArtist;
                            if (hasAlbum) {
                                result += ", " + trackAlbum;
                            }
                            if (hasYear) {
                                result += ", " + trackYear;
                            }
                        } else if (hasAlbum) {
                            result += trackAlbum;
                            if (hasYear) {
                                result += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            result += trackYear;
                        }
                        result += ")";
                    } else {
                        result = trackTitle;
                    }
                    if (audioItem.isRemote()) {
                        if (result.length() > 0) {
                            result += " ";
                        }
                        result += audioItem.uri;
                    }
                } else {
                    // An empty title falls back to the URI and skips the remote-URI suffix, so the
                    // URI is not repeated.
                    if (audioItem.uri != null && audioItem.uri.length() > 0) {
                        result = audioItem.uri;
                    } else {
                        result = "";
                    }
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second permission step for setting a tone. It records the tone type and position, then
     * either asks for storage write access or, if access is already granted, sets the tone at
     * once. The tone type doubles as the permission request code, so onRequestPermissionsResult
     * can map codes 1, 2 and 3 back to a RingtoneManager type and read pendingPosition.
     */
    private void requestRingtonePermission(int whichTone, int position) {
        pendingRequestType = whichTone;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, the rationale dialog comes first, and only OK leads to the
            // system request; Cancel, any other button or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType still equals whichTone here, because
                                        // the dialog is modal and nothing else writes it in
                                        // between.
                                        ActivityCompat.requestPermissions(
                                                Audio214236.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // With no rationale needed, the request goes straight to the system, and the
                // pending fields stay set until onRequestPermissionsResult uses and clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichTone);
            }
        } else {
            // Maps 1, 2 and 3 to ringtone, notification and alarm; any other value does nothing,
            // which keeps getRingtoneTypeName from throwing.
            switch (whichTone) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done synchronously here, so the pending fields are cleared and a
            // later permission callback cannot repeat it.
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME if it is younger than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second leads to expandPlaylist. Callers pass one day,
     * 86,400,000 ms, or 0 from onCreate.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylist = new Intent("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.LOAD", null,
                this, Audio214236_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylist);
    }

    /**
     * Final step of a track-info request, called from the fetch callbacks. It clears the task
     * fields first, so a late cancel of the progress dialog finds nothing to cancel. It then posts
     * to the UI thread, where it swaps the progress dialog for the info dialog after filling the
     * trackInfo fields that onPrepareDialog renders.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Callers pass ShoutcastInfo.empty() when no stream data exists, so this
                    // branch formats only a fetched result. With title "Radio" and song "Hit", the
                    // title becomes "Radio", two line breaks, then "Hit".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (status 0 means offline), current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = ""
                            + (info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank here unless a file's tags give them, so
                    // onPrepareDialog hides those sections for streams and untagged files.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    if (trackInfo != null) {
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    }
                    // The description always comes from the playlist item, not from the fetched
                    // tags.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist exists, that the
     * position holds an item, that the item is not a live stream and, for the ringtone type only,
     * that the device has telephony. The first failed check shows its toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. ringtoneType must be one
     * of the three RingtoneManager types, because the messages call getRingtoneTypeName, which
     * throws for anything else.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // There is a playlist with the item at position
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without phone hardware still gets notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingTone =
                                    new Intent(this, SetRingtoneService.class);
                            setRingTone.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingTone.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingTone.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingTone);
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
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static with an explicit owner because CacheSyncTask calls it from its background thread. It
     * returns false when the cache service is not bound or the URI is null or empty, and otherwise
     * reports whether the file at the service's path for that URI exists.
     */
    static boolean isCachedFile(Audio214236 owner, String uri) {
        boolean result = false;
        if (owner.audioCacheService != null && uri != null && uri.length() > 0) {
            String path = owner.audioCacheService.getFilePath(uri);
            result = new File(path).exists();
        }
        return result;
    }

    /**
     * True when the URI differs from the last failed stream URL, and false for a null URI, which
     * sends a live item with no URI straight to an empty info dialog.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, repaints the indicator,
     * persists the mode and shows the optional toast. When the service holds the instance just
     * shuffled here, hasSameOrder is expected to be true, so the same list is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newOrder = true;
                if (playlist != null) {
                    newOrder = !servicePlaylist.hasSameOrder(playlist);
                }
                if (newOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after this
                // returns the new mode.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so quick toggles replace the visible text instead of
     * queueing a toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The active mode gets the primary tint and the inactive one the accent tint; the shuffle icon
     * drawable is the same in both states.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon with the accent tint, ONE_TRACK the repeat-one icon with the
     * primary tint, and ALL_TRACKS the repeat icon with the primary tint, so tint and icon
     * together show all three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to our playlist, repaints, persists it under
     * PREF_REPEAT_MODE and shows the optional toast; each step skips a missing service or
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument; Back or an
     * outside touch goes to cancelListener instead.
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
     * Taken from Playlist.isExpandable on the resource arrays. It decides whether onCreate loads
     * or expands through the manager or builds the playlist directly, and whether onStop and
     * onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistView each act on it and clear it, and onCreate starts
     * it false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * The refresh menu item, present only while needRefresh is true and the menu exists;
     * startRefreshAnimation swaps its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and is
     * playing this screen's playlist, so another playlist in the player leaves the play button
     * visible. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying;
        if (!isPlayingPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound service whose playlist matches ours; prev, next, seeking and the
     * service broadcasts all check this before acting on the player.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Defaults to true; it turns false only when a TelephonyManager exists and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Replaces the refresh item's view with a spinning ProgressBar. If the menu is not built yet,
     * it sets startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and the deferred request, so a menu built later does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Path given to every expander for this screen, used for both the built and the expanded
     * playlist.
     */
    private static final String PLAYLIST_EXPAND_ID = "Audio214236/playlist_691273_540217_214236";

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. The
     * expander's playlist is placed in the manager's static slot before the intent is sent,
     * because the service reads it from there. SAVE_AFTER_EXPANDING asks it to write the result to
     * PLAYLIST_FILENAME. The reply is PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio214236_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_EXPAND_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio214236_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214236_track_files);
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214236_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214236_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214236_track_types);
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);
        startRefreshAnimation();
    }

    /**
     * Handles the manager's replies while the activity is started. validServicePlaylist is true
     * when the service has no playlist or a matching one, and only then is the service handed the
     * new playlist, so a different playlist already in the player is left alone.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean validServicePlaylist = false;
            if (audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist == null || aPlaylist.matches(playlist)) {
                    validServicePlaylist = true;
                }
            }
            if ("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not as an intent
                // extra.
                Playlist newPlaylist = Audio214236_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Saved preferences override the modes stored in the loaded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    setPlaylistIfChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Sends the loaded playlist back through SAVE, which also puts it in the
                    // manager's static slot.
                    savePlaylist();
                    if (validServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused player that is on this playlist gets the blinking time label back
                    // after the reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was stored, or it was older than the max age, so the playlist is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio214236_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    setPlaylistIfChanged(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (validServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING changes anything: it stops the spinner.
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

    /**
     * Static entry point that forwards to the instance method for callers holding an owner
     * reference.
     */
    private static void setPlaylistIfChanged(Audio214236 owner, Playlist newPlaylist) {
        owner.setPlaylistIfChanged(newPlaylist);
    }

    /**
     * Hands a playlist to the service while keeping the track it is on. A service playlist that is
     * a different instance and does not match is left untouched. For a matching one, the service
     * playlist's index is kept if its item is the service's current item. Otherwise the current
     * item is looked up in the new list, first as an item, then by URI. Example: the service's
     * list says index 3 but it plays item Y, and Y sits at 5 in the new list, so the new list is
     * set to 5. An index of -1 or out of range is not applied.
     */
    private void setPlaylistIfChanged(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                Playlist.reset();
                if (aPlaylist != newPlaylist) {
                    if (!aPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = aPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(currentIndex),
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also takes over the service's playback state, so rows show playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks it to write
     * PLAYLIST_FILENAME. The order matters because the service reads the slot.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.action.SAVE", null,
                this, Audio214236_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio214236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Reads the repeat mode from SHARED_PREFS, with OFF when nothing is stored; valueOf throws for
     * a stored name that is not a RepeatMode. The playlist, service and OFF fallbacks are used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs
                            .getString(PREF_REPEAT_MODE,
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

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs
                    .getString(PREF_PLAYLIST_MODE,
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
     * Stores the first fully visible row, or 0 when none is, which refreshPlaylistView scrolls
     * back to. It also stores the playlist's state name and current index. The activity-private
     * getPreferences file is used, so this never touches the mode preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when
            // no row fits fully, hence the fallback to 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts and binds the player, then registers the three receivers; onStop reverses each step.
     * Each part is guarded, so a second onStart without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            // bindService's return value marks the binding as requested, so onStop unbinds even if
            // onServiceConnected has not run yet.
            bindingRequested = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // From API 33 (TIRAMISU) the receivers are registered as not exported, so only
                // broadcasts from this app reach them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214236.PlaylistManager.broadcast.ERROR");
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

        // Refreshes the controls for a service that was already connected from an earlier start.
        updateSeekBar();
    }

    /**
     * Saves the playlist only when the manager is not already saving or expanding, so two writes
     * to the same file do not overlap. Receivers are nulled so onStart registers fresh ones.
     * Dropping trackTitleView and seekBar forces a new lookup, and a null trackTitleView lets
     * updateSeekBar rewrite the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio214236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check and skips its
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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

    /**
     * Cancels any metadata fetch so its callback does not post a dialog for a dead activity, and
     * stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves what is needed to rebuild the track-info dialogs and the refresh state after
     * recreation; onCreate restores the same keys. The scroll offset is read from the live dialog
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Preference keys whose values are enum names, parsed back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Contents of the track-info dialog. showTrackInfo fills them or onCreate restores them, and
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play replaces whatever the service holds with our playlist and plays its current index, or 0
     * without a playlist. Prev and next go through the service only when it plays our playlist;
     * otherwise they just move our playlist's cursor and redraw the rows. Shuffle toggles between
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The target class is the running service's own class, and the action comes
                    // from the service, so the intent reaches that instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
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
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id chooses the action and the item id holds the playlist position, as
     * onCreateItemContextMenu adds them. Groups 1 to 3 are the tone types that requestRingtonePermission
     * expects.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        // Items without an id, -1 here, are passed to the base class.
        if (itemId != -1) {
            int position = item.getItemId();
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; requestSettingsPermission brings
                        // the flow back to requestRingtonePermission through onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // An empty text falls back to listening_to with the app name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            StringUtils.getAppName(this, shareFallbackType));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                case 6:
                    // Track info for single track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // showDialog calls onPrepareDialog, which starts the fetch for
                            // pendingInfoItem; that is why the field is set first.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent with the
                        // same URI and autoplay flag starts it.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadPlay = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadPlay.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                downloadPlay.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(downloadPlay);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent download = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play from position
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean serviceMatchesMine =
                                playlist.matches(audioService.getPlaylist());
                        // Pause acts only on the row that is current in a playlist the service is
                        // playing, so a menu opened on another row does nothing.
                        if (serviceMatchesMine && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean serviceMatchesMine =
                                playlist.matches(audioService.getPlaylist());
                        if (serviceMatchesMine && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Go to beginning
                    if (audioService != null && playlist != null) {
                        boolean serviceMatchesMine =
                                playlist.matches(audioService.getPlaylist());
                        boolean resetTime = false;
                        // On the current row the player also seeks to 0. For any row, the cache
                        // record for its URI gets size 0 when the cache service is bound, and the
                        // rows are redrawn to show it.
                        if (serviceMatchesMine && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            resetTime = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            resetTime = true;
                        }
                        if (resetTime) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent when it is not bound.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent clearCacheItem = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                clearCacheItem.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(clearCacheItem);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colors the transport controls and time labels. A color of -1 takes the text color of the
     * toolbar theme and leaves the previous primary color if no theme attribute resolves. The
     * accent, used for the mode indicators when inactive, is the theme's inactive variant of the
     * primary color, or the primary color itself without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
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
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The progress dialog cancels the running fetch when dismissed. The info dialog inflates its
     * content once and keeps it in trackInfoView, where onPrepareDialog and onSaveInstanceState
     * find it. Both of the info dialog's exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // With no task running, because the result already arrived, the cancel
                        // leaves pendingInfoItem and the dialog as they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is either pinned to the action bar with its icon or removed. The refresh item is kept
     * and remembered only when needRefresh is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share text comes from the service when it has a prepared track: listening_to with its
     * now-playing title unless that title is the no_track text, plus the URI for a remote item.
     * Otherwise it comes from the playlist's current item, and finally from the app name. Shuffle
     * items return false, so the base class also sees them; repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to,
                        StringUtils.getAppName(this, shareFallbackType)) : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView return to it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so they
     * follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                int checkedId;
                switch (getSavedRepeatMode()) {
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

    /**
     * For the info dialog, each of the five sections, artist, album, year, stream data and
     * description, shows its heading, divider and text only when the text is non-empty, and hides
     * all three otherwise. For the progress dialog, it starts the fetch that suits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView infoTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.album_heading);
                line =
                        trackInfoView.findViewById(R.id.album_line);
                infoTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                infoTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);
                infoTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet, and
                        // scrolling before layout would be clamped.
                        final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The metadata task is started here, once the progress dialog is about to show.
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URL that failed before skips the network fetch and opens the dialog
                    // with empty stream data.
                    if (isNewHtml(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        HtmlFetchTask.ResultListener callback = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the URL as bad; other errors leave it
                                // eligible for a later retry.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                            }
                        };
                        HtmlFetchTask streamTask = new HtmlFetchTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                    }
                } else {
                    pendingInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, ShoutcastInfo.empty(), info);
                        }
                    };
                    // Asset paths are relative to the playlist folder: "a.mp3" in folder "music"
                    // opens "music/a.mp3". openFd throws IOException for a missing asset, which
                    // lands in the catch below.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            // Posted because this runs before showDialog() returns.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their tags read from
                        // their URI.
                        StreamInfoTask mediaTask = new StreamInfoTask(callback);
                        metadataTask = mediaTask;
                        mediaTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to describe, for example after a recreation that saved none, the
                // progress dialog is removed on the next loop pass instead of hanging.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Makes trackIndex current in our playlist, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. The item is taken from the adapter, so nothing is sent before
     * the list is shown. Clearing trackTitleView lets updateSeekBar rewrite the title, and a
     * service that is not yet bound is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                // OR-ing keeps an earlier successful request recorded even if this bind returns
                // false.
                bindingRequested |= bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache records in line with the playlist and the player on a background thread and
     * returns whether any record changed; `owner` must be set before execute. A downloaded flag is
     * cleared when caching is off or the file is gone. A queued item is downloaded when
     * auto-download is on. A PLAYING or STREAMING record on any item other than the playing one
     * becomes STOPPED, and the playing item gets PLAYING, STREAMING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio214236 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isMyPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem curItem = isMyPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    // isCancelled is checked on every pass, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.isSameAs(curItem);
                            if (owner.audioCacheService.hasItem(key)) {
                                CacheItem cItem = owner.audioCacheService.getItem(key);
                                if (cItem.downloaded) {
                                    if (!autoDelete || !isCachedFile(owner, key)) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status cacheState = cItem.status;
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) {
                                    if (!isMyPlaylist || !current) {
                                        owner.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isMyPlaylist && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only downloaded flags are checked, since no item can be
                    // current.
                    changed = false;
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.hasItem(key)
                                    && owner.audioCacheService.getItem(key).downloaded
                                    && (!autoDelete || !isCachedFile(owner, key))) {
                                owner.audioCacheService.setDownloaded(key, false);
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
        protected final void onPostExecute(Object result) {
            // A cancelled run or one with no changes leaves the list as it is.
            boolean canceled = isCancelled();
            boolean changed = ((Boolean)result).booleanValue();
            if (!canceled && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
     * when the service plays our playlist. When prepared, it sets max to the duration, fills both
     * time labels, sets the title if trackTitleView was cleared and starts progressUpdater while
     * playing. User drags seek the player only when it plays our playlist, but the label follows
     * the drag either way.
     */
    private void updateSeekBar() {
        seekBar =
            (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration, so the labels show 0:00
                    // instead of a formatted time.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                    }
                    seekPos = audioService.getDuration();
                    if (seekPos != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTotalTimeText(DEFAULT_CURRENT_TIME_TEXT);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int seekPos,
                                                  final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(seekPos);
                                }
                                setCurrentTimeText(TimeFormatter.format(seekPos));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Label text used whenever the service has no position or duration to show.
     */
    private static final String DEFAULT_CURRENT_TIME_TEXT = "0:00";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The playlist this screen shows. Loading, expanding, building from resources and adopting the
     * service's matching copy all replace it.
     */
    private Playlist playlist;

    private TextView totalTimeView;

    @Override
    public void onItemClick(final int position) {
        // Negative positions, which the adapter can report for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id for the action and the row position as its item id, which is
     * how onContextItemSelected decodes them. The ringtone entry also needs telephony, matching
     * the check in setRingtoneFromItem.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * First permission step for setting a tone. It records the request and explains it; OK opens
     * the system write-settings screen for this package, and onActivityResult continues to the
     * storage step. Cancel, dismissal or any other button clears the pending request.
     */
    private void requestSettingsPermission(int whichTone, int position) {
        pendingRequestType = whichTone;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                            startActivityForResult(intent, REQUEST_SETTINGS);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * The result code is not used: access is checked again directly, because the system screen
     * gives no result. If access was granted and a request is pending, the storage step runs next;
     * otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingRequestType, pendingPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the tone types passed from requestRingtonePermission, and
     * pendingPosition picks the row. The pending fields are cleared after any result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores the dialog and refresh
     * state. It then chooses the playlist source. If the manager is already loading or expanding,
     * its broadcast will deliver the playlist. An expandable playlist is loaded from its saved
     * file. Any other playlist is built straight from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214236_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady looks up
            // to color the bar.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton =
                (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton =
            (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
            (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem =
                savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        refreshPending = false;
        if (Audio214236_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed, so the refresh entry appears while the
                // manager's work is still under way.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214236_track_types,
                        R.array.Audio214236_track_files);
            }
            if (Audio214236_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214236_track_types,
                    R.array.Audio214236_track_files);
            // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved playlist up to one day old is
            // reused.
            long maxAge = 1000L * 60 * 60 * 24; // ms * sec * min * hour
            if (playlistExpandable) {
                needRefresh = true;
                // A track-info dialog being restored lowers the max age to 0 for this load.
                if (showingTrackInfo || pendingInfoItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_EXPAND_ID;
                expander =
                    expander.fromResources(this,
                                R.array.Audio214236_track_files,
                                R.array.Audio214236_track_titles,
                                R.array.Audio214236_track_descriptions,
                                R.array.Audio214236_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use, passing the activity for its first three arguments, and
     * later only swaps in the current playlist. It then scrolls to the row saved by
     * savePlaybackState. If a first-track start is pending, it plays track 0 when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter appleJacks = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio214236);
                recyclerView.setAdapter(appleJacks);
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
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

            if (refreshPending && playlist != null && audioService != null) {
                boolean servicePlaylistEqualsMine =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistEqualsMine)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED runs a new expansion, and SAVED reloads the file with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio214236_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24); // ms * sec * min * hour
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is. The text color is passed on,
     * and -1 there makes applyThemeColors use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Besides showing the text, it stores it in statusText, which is saved in instance state and
     * compared against the no_track text by the receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private String statusText;

    /**
     * Acts only while the service plays this screen's playlist, so broadcasts about another
     * playlist change nothing here. State changes update the buttons, the seek bar and the
     * blinking label, then redraw the rows. The other actions update the position, the title or
     * show an error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String serviceState = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText(DEFAULT_CURRENT_TIME_TEXT);
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar sets the new duration and starts progressUpdater now
                            // that the service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // Blinking the time label marks the paused state; Preparing, Stopped
                            // and Playing all stop it and leave the label visible.
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }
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
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                        intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track message. A stopped player clears any other
                    // title instead of showing the new text.
                    if (text == null || text.length() == 0) {
                        text =
                            getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
