/*
 * Drives a playlist screen that lists tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors that service's state in the seek bar, track title, time labels and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the Audio214223_PlaylistManager service, which hands the
 * result back through its static current-playlist slot plus a broadcast handled by
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local and the service playlist. Context menu actions set ringtones after write-settings
 * and storage permission checks, share text, fetch track info with background tasks and dialogs,
 * and drive the cache service. Receivers and the service binding are set up in onStart and
 * released in onStop.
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
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * row-click and context-menu callback, so all of these arrive in onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio214223 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();
    /**
     * Holds the last toolbar color that onToolbarSwatchReady received when that color was not -1.
     */
    private int toolbarColor;

    // Audio service
    private AudioService audioService;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set true by cacheConnection when the cache service connects and false when it disconnects.
     */
    private boolean cacheBound = false;
    private PlaylistLoader dialogHelper;
    /**
     * Held so onStop can cancel it; cancelling makes its loop stop between items and its
     * onPostExecute skip the adapter refresh.
     */
    private CacheStateTask cacheTask;

    /**
     * Passed to StringUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int themeIndex = -1;
    /**
     * Last text passed to setTrackTitle; it is saved in onSaveInstanceState, re-shown in onCreate,
     * and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;

    /**
     * Reconciles every playlist item's cache entry with the playback state off the main thread and
     * reports whether any entry changed. All access goes through the activity field, so it must be
     * set before execute. Downloaded entries lose their downloaded flag unless keep-after-play is
     * on and the cached file exists; queued entries start downloading when auto-download is on;
     * and play status markers are moved onto the service's current item. A TRUE result makes
     * onPostExecute redraw the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audio214223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is modified; it alone decides whether the list is redrawn
            // afterwards.
            boolean changed = false;

            // Without a playlist or a cache service nothing is examined and the result is FALSE,
            // so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {

                // Both settings are read once per run, so a change while the loop is running only
                // takes effect on the next run.
                boolean keepAfterPlay = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the loop also maintains play status markers; the else
                // branch further down only reconciles the downloaded flag.
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, AudioItem.empty() is
                    // compared instead of the service's current item, so the matches test below
                    // follows only this playlist's playback.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested on each iteration, so cancel(true) from onStop stops
                    // the walk after the current item instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // True when this row is the item the service reports as current,
                            // compared through isSameAs rather than by index.
                            boolean matches = item.isSameAs(playingItem);

                            // Auto-delete if needed
                            if (activity.cacheService.hasItem(uri)) {
                                // The entry is looked up once and its downloaded flag and status
                                // are both read from this object below.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Only check downloaded items
                                if (cacheItem.downloaded) {

                                    // Delete unless keep after play is enabled and the
                                    // cached file still exists
                                    boolean autoDelete = keepAfterPlay && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!autoDelete) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Status is taken from the entry fetched above, so a flag cleared
                                // just before does not change which branch runs next.
                                CacheItem.Status state = cacheItem.status;
                                // A queued entry is downloaded only while auto-download is on and
                                // the item is downloadable and not a live stream; both boolean
                                // arguments to download are false here, unlike the context-menu
                                // path.
                                if (downloadQueued && state == CacheItem.Status.QUEUED) {
                                    // Start the download of the queued item
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // so only one row can carry a live marker.
                                    if (!playingCurrentPlaylist || !matches) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mark the current item as playing/paused
                            if (playingCurrentPlaylist && matches) {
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
                    // Without an audio service only the downloaded-flag check runs; statuses are
                    // left untouched because there is no playback state to compare with.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Auto-delete if needed
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Only check downloaded items
                                if (cacheItem.downloaded) {

                                    // Delete unless keep after play is enabled and the
                                    // cached file still exists
                                    boolean autoDelete = keepAfterPlay && (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!autoDelete) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean because the raw AsyncTask works with Object;
            // onPostExecute casts it back.
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the UI alone, which matters after onStop has dropped the
            // receivers and cached views.
            if (isCancelled())
                return;

            // The cast is sound because doInBackground returns Boolean on every path; recyclerView
            // is checked since the task may finish after the views are gone.
            if (((Boolean)result) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Background task used to get info about the selected item.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info was being loaded when the screen was rotated.
     */
    AudioItem trackInfoItem;

    // Views used when showing track info dialog
    int infoScrollY;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    View infoView;
    /**
     * The info strings are filled by showTrackInfo, saved and restored across recreation, and
     * rendered by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * ID of the pending permission request or -1
     */
    private int pendingRequestType = -1;

    /**
     * Index of the pending track item or -1
     */
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast used for short in-app notifications
     */
    private Toast toast = null;

    /**
     * Playlist populated with the tracks to play.
     */
    private Playlist playlist;

    /**
     * Url of the last live stream whose metadata fetch failed with code -1 or -3; isNewHtml
     * refuses to fetch that url again, and the value survives recreation through the saved state.
     * It is volatile because the fetch callback writes it.
     */
    volatile String lastBadHtml;

    // Colors used when setting the theme colors
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColor; the shuffle
     * and repeat indicators pick between them to show on and off.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Set to true when service is bound
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
     * onStart does not bind twice and onStop still unbinds a connection that has not completed.
     */
    private boolean bindRequested = false;

    /**
     * True if 'set ringtone' is allowed
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if 'set notification' is allowed
     */
    private boolean notificationAllowed = false;

    /**
     * True if 'set alarm sound' is allowed
     */
    private boolean alarmAllowed = false;

    /**
     * True if 'share' is allowed
     */
    private boolean shareAllowed = true;

    /**
     * True if sharing is enabled
     */
    private boolean shareEnabled = true;


    /**
     * True if playlist is expandable and must be refreshed.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, the next updateListAdapter or service connection starts
     * playback at track 0 and then clears it again.
     */
    private boolean refreshPending;

    /**
     * True while the info dialog is up; its OK and cancel handlers clear it. It is saved across
     * rotation so onPrepareDialog refills the dialog, and while it is set onCreate loads the saved
     * playlist with a zero maximum age instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu has not been built or the refresh action was
     * removed; startRefreshAnimation uses null to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu starts
     * the spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Display rotation captured in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting it only up to
     * the given age in milliseconds. The outcome comes back later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.LOAD",
            null,
            this,
            Audio214223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214223_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a track-info request: the three fetch paths in onPrepareDialog call it with either
     * ShoutCast data or file tags. The pending task and item are dropped at once, so
     * onSaveInstanceState stops saving the item and a rotation afterwards does not refetch; the
     * dialog work is posted to the handler, created on the activity's thread, because the
     * callbacks may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // With no ShoutCast data only the item title is shown and the station section
                    // stays empty, which hides it in the dialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        String delimiter = System.getProperty("line.separator");

                        // Set formatted station and song info
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        int status = info.status;
                        // Any nonzero status counts as online; zero counts as offline.
                        String statusMessage = status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Builds the station block as five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // formatted string resource.
                        trackInfoShoutcast = statusMessage + delimiter +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Tag fields are reset first so values from an earlier item do not carry over
                    // when trackInfo is null, which is the case for live streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    if (trackInfo != null) {
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    }
                    trackInfoDescription = item.description;

                    // A freshly opened dialog starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the inflated view.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shared-preferences file holding the shuffle and repeat mode names; the list position is kept
     * apart in the activity's own getPreferences store.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev540217.app691273.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies a shuffle mode everywhere it matters: the local playlist, the service playlist, the
     * indicator icon and the stored preference, then shows the optional toast. The local playlist
     * is shuffled first so the service playlist can be compared with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // Set internal playlist shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Get service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // Update service playlist state to the same mode
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports that the two orders differ, so a playlist that already matches
            // the local order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Get preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {

            // Write mode to preferences
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Write mode
                editor.putString(PREF_PLAYLIST_MODE, mode.name());

                // Update preferences
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows the shuffle mode on the indicator button: SHUFFLE only switches the tint to the active
     * color and keeps the current drawable, while SEQUENTIAL and any other value reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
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

    /**
     * Shows the repeat mode on its indicator: ONE_TRACK swaps in the repeat-one drawable, and
     * ONE_TRACK and ALL_TRACKS end tinted with the active color, while OFF and any other value use
     * the plain repeat drawable with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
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

    /**
     * Applies a repeat mode to the service through its setter, then to the local playlist field,
     * then the indicator and the stored preference, and finally shows the optional toast; null or
     * empty messages show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {

        // Update service playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        // Update local playlist
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Update indicator
        updateRepeatIndicator(repeat);

        // Get preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {

            // Write mode to preferences
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Write mode
                editor.putString(PREF_REPEAT_MODE, repeat.name());

                // Update preferences
                editor.commit();
            }
        }

        // Show toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * On API 23 and later the write-settings grant is a runtime check; older versions grant it
     * with the install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we can set settings
            return Settings.System.canWrite(this);
        } else {

            // The WRITE_SETTINGS permission is enabled during installation, so it always works
            return true;
        }
    }

    /**
     * Remembers which sound type and track were requested, then asks the user to open the system
     * write-settings page for this package. The result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with the storage check; declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int selectedIndex) {

        // Store which request was denied and the selected index
        pendingRequestType = requestType;
        pendingTrackIndex = selectedIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app's own
                                // package instead of the generic list.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                // User denied, so reset status
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User cancelled, so reset status
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Second step of setting a sound: records the request, then either shows a rationale dialog,
     * asks for the storage permission directly, or performs the action at once when the permission
     * is already granted. The request type doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void checkStoragePermission(int requestType, int selectedIndex) {

        // Store the request
        pendingRequestType = requestType;
        pendingTrackIndex = selectedIndex;

        // Check if storage permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show a rationale for granting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // User wants to proceed
                                        ActivityCompat.requestPermissions(Audio214223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    default:

                                        // User denied, so reset status
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User cancelled, so reset status
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // Simply launch a permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Perform action right away
            switch (requestType) {
                case MENU_SET_RINGTONE:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset status
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Validates and then delegates setting a sound: external storage must be mounted, the index
	 * must point at a playlist item, live streams are refused, and ringtones are refused on
	 * devices without telephony. Valid requests go to SetRingtoneService with the item, the
	 * playlist folder and the sound type; each failure shows a long toast instead.
	 */
	private void setRingtone(int index, int type) {

		// Get the Media storage state
		String state = android.os.Environment.getExternalStorageState();

		// If it isn't mounted, we can't write into it
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {

			// Inform the user
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {

			// External storage is available

			// Check if we have a playlist
			AudioItem item = null;
			if (playlist != null) {

				// Check if we have a selected item
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				// Make sure we got an item
				if (item != null) {

					// Live streams can't be used as sounds
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the new ringtone in a background service
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);

						startService(serviceIntent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);

            getAudioEventName();
            getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		// Make sure we have a playlist with selectable items
		if (playlist != null && playlist.isValidIndex(index)) {

			// Set the title so we know which item to operate on
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

                // Add track info menu item
                menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add other menu items
			if (ringtoneAllowed && isCellularDevice()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
			if (notificationAllowed)
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
                menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Returns the fixed string "audio_event", built from the lower-cased type name.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types used in setRingtone.
	 */
	private String getSoundTypeName(int type) {

		String name;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {

                if (audioService != null) {
                    // Play hands the local playlist to the service, starts at position zero, and
                    // asks for the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the service
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio214223.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio214223.this, audioService.getClass());
                    startService(playIntent);
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Audio214223.this, audioService.getClass());
                    startService(playIntent);
                }
			} else if (id == R.id.prev) {

                // Check if current playlist is playing
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio214223.this, audioService.getClass());
                    startService(prevIntent);
                } else {

                    // Check we have a playlist
                    if (playlist != null) {

                        // Go back to the previous item
                        playlist.previous();

                        // Update the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.next) {

                // Check if current playlist is playing
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio214223.this, audioService.getClass());
                    startService(nextIntent);
                } else {

                    // Check we have a playlist
                    if (playlist != null) {

                        // Advance to next item
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Get current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {

                // Get current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each step with its own toast.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // For any non-null item, live stream or not, the item is remembered and the progress
            // dialog shown; onPrepareDialog then chooses the fetch method by item type.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.type.isLiveStream()) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    } else if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_RINGTONE: {

                // Check if ringtone is allowed
                if (ringtoneAllowed) {
                    // Write-settings access is checked first and storage permission second; either
                    // missing step turns the action into an asynchronous request that finishes
                    // later.
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, index);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION:

                // Check if notification sound is allowed
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:

                // Check if alarm sound is allowed
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENU_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM, index);
                    }
                }
                break;

            // Shares the item's formatted now-playing text, falling back to a generic line with
            // the app name when the item yields no text; nothing is sent when sharing is off or
            // the item is missing.
            case MENU_GROUP_SHARE: {

                // Send share intent
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StringUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null)
                    startActivity(intent);
                break;
            }

            // Both groups download the item; only MENU_GROUP_CACHE passes true for the last
            // argument and the AUTOPLAY extra. Without a bound cache service the same request goes
            // to AudioCacheService as an intent.
            case MENU_GROUP_CACHE:
            case MENU_GROUP_CACHE_DOWNLOAD_DEFERRED:
                // Check we have a playlist
                if (playlist != null) {

                    // Get the audio item
                    AudioItem audioItem = playlist.getItem(index);

                    // Ignore if not found, not cacheable or a live stream
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, item.getGroupId() == MENU_GROUP_CACHE);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", item.getGroupId() == MENU_GROUP_CACHE);
                            startService(intent);
                        }

                        // Record play commands
                        if (item.getGroupId() == MENU_GROUP_CACHE) {
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Dequeuing needs a bound cache service; unlike download and delete there is no intent
            // fallback here.
            case MENU_GROUP_CACHE_DEQUEUE:
                // Check we have a playlist and a cache service
                if (playlist != null && cacheService != null) {

                    // Get the audio item
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy through the bound service or, when not bound, through a
            // DELETE intent to AudioCacheService.
            case MENU_GROUP_CACHE_DELETE:

                // Check we have a playlist
                if (playlist != null) {

                    // Get the audio item
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both play entries behave the same: playTrack switches playback to the chosen index.
            case MENU_GROUP_PLAY:
                playTrack(index);

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_ENQUEUE:
                playTrack(index);

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE_RESUME:

                // Pause/resume only if the track is the current one of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio214223.this, audioService.getClass());
                    startService(playIntent);
                }

                break;

            case MENU_GROUP_STOP_FORGET:

                // Stop only if the track is the current one of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio214223.this, audioService.getClass());
                    startService(intent);
                }

                break;

            case MENU_GROUP_FORGET_PROGRESS: {

                // Make sure we have a playlist and AudioService
                if (audioService != null && playlist != null) {
                    boolean progressChanged;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Also forget progress stored in the cache service
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);

                        progressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        progressChanged = true;
                    } else {
                        progressChanged = false;
                    }

                    // Update the view
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the rest wires the controls and list, restores rotated state,
        // chooses how to obtain the playlist, and applies colors.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214223_activity_title);

        final int controlsStubId = R.id.music_controls;
        ViewStub vs = (ViewStub)findViewById(controlsStubId);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls layout keeps the id from its own XML;
            // onToolbarSwatchReady later looks it up by that id.
            vs.setInflatedId(-1);
            View inflated = vs.inflate();
            if (inflated == null)
                vs.setVisibility(View.GONE);
        }

        // Set up click handlers for the control buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setOnClickListener(this);

        // Get list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track-info fetch was in progress before recreation; it changes the
        // playlist loading age below.
        boolean newTrackInfo = false;

        // Restore instance state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			newTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The restored title is shown at once so the controls do not flash empty until the
            // service reports its text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Always starts cleared, whatever happened before recreation.
        refreshPending = false;

        boolean loadOnline = true;
        // When the manager is idle this screen chooses the source; when it is busy, its pending
        // broadcast will deliver the playlist and only the spinner is handled here.
        if (!Audio214223_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio214223_track_types, R.array.Audio214223_track_files);

            if (playlistExpandable) {

                // Activate refresh button (not yet clickable)
                needRefreshAction = true;

                // Load the saved playlist, accepting any age while track info is pending
                loadOnline = !showingTrackInfo && !newTrackInfo;
                // 86400000 ms is one day; while track info is pending the zero age is used
                // instead.
                loadPlaylist(loadOnline ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // takes the stored shuffle and repeat modes, and goes straight into the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214223/playlist_691273_540217_214223";
                Playlist.PlaylistExpander tracks = expander
                        .fromResources(
                                this,
                                R.array.Audio214223_track_files,
                                R.array.Audio214223_track_titles,
                                R.array.Audio214223_track_descriptions,
                                R.array.Audio214223_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateListAdapter();
            }
        } else {

            // On a fresh launch the expandable flag must be computed here; after recreation it
            // came from the saved state.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214223_track_types, R.array.Audio214223_track_files);

                // Activate refresh button (not yet clickable)
                needRefreshAction = playlistExpandable;
            }

            // Check if manager is busy and we need to show refresh animation
            if (Audio214223_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation defers the spinner through startProgressWhenReady because
                // the options menu does not exist yet.
                startRefreshAnimation();
            }
        }

		// Set the volume controls to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev540217.app691273.R.id.contentAdLayout);
		AdManager.setupAds(this, layout);

        // Save the current orientation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the highlight color comes from the toolbar theme's
        // text color.
        applyThemeColor(-1);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in one place must
     * change in the other.
     */
    private static final String SAVED_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Managed dialog ids; the progress dialog id is derived as one more than the info dialog id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each value must stay
     * distinct.
     */
    private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = MENU_GROUP_SET_RINGTONE + 1;
    private static final int MENU_GROUP_SET_ALARM = MENU_GROUP_SET_NOTIFICATION + 1;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_DEFERRED = 12;
    private static final int MENU_GROUP_CACHE_DEQUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ENQUEUE = 15;
    private static final int MENU_GROUP_PAUSE_RESUME = 16;
    private static final int MENU_GROUP_STOP_FORGET = 17;
    private static final int MENU_GROUP_FORGET_PROGRESS = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
	// Permission request types:
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * These request types are also passed as permission request codes, and
	 * REQUEST_WRITE_SETTINGS_PERMISSION identifies the settings activity result.
	 */
	private static final int MENU_SET_NOTIFICATION = MENU_SET_RINGTONE + 1;
	private static final int MENU_SET_ALARM = MENU_SET_NOTIFICATION + 1;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task there is nothing to abort; with one, the task and item
                        // are dropped and the dialog removed so the next request creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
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

        // Keep or remove the refresh action button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and the blink timer and drops the service reference, so
        // late callbacks find no service to use.
        super.onDestroy();

        // Cancel the trackInfoTask
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Release the pending track info item
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

	/**
	 * Builds "title (album, artist, year)", leaving out the missing parts, and appends the URI
	 * when it is shareable. A non-empty result is wrapped in the listening_to string. For example,
	 * title "Song" with only artist "Band" gives "Song (Band)". Without a title only the URI is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {

			if (item.title != null && item.title.length() > 0) {
				text = item.title;

				// Append label info:
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With title "Song" plus album "A" and artist "B" the text becomes "Song (A, B)";
				// the album leads when present, otherwise the artist.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				// Only remote items get their URI appended, separated by a space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        boolean handled = true;

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, Audio214223.this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.refresh) {

            // Save the playlist position
            savePlaylistPosition();

            // Expand the playlist again
            expandPlaylist();

            getAudioEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String text = "";

            // Check if service has a track
            if (audioService != null && audioService.isPrepared()) {

                // Get track title
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }

                // Check if the link should be shared as well
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StringUtils.getAppName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.goto_current_track) {
            // This entry only tells the user there is no current track; the list is not scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first visible row, playback state and current index so the list position can
        // be restored later.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Show description dialog
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is being restored without its flag or before the view
            // exists.
            if (showingTrackInfo && infoView != null) {

				TextView view = (TextView)infoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty title still shows a placeholder because the title row has no
					// heading to hide.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				// Get optional artist heading, artist line and text
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if (hasArtist) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Get optional album heading, album line and text
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if (hasAlbum) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Get optional year heading, year line and text
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
				if (hasYear) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Get optional shoutcast heading, shoutcast line and text
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if (hasShoutcast) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Get optional description heading, description line and text
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if (hasDescription) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll view to pre-rotation position when dialog
						// preparation is finished (and layout is finished
						// too)
                        final ScrollView scrollView = (ScrollView) infoView
                                .findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; scrolling before the
							// text is measured would clamp the offset to zero.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {

			// Ignore if we don't have an item
			final AudioItem item = trackInfoItem;
			// Chooses a fetch by item type: live streams query the station page unless that url
			// last failed, assets are read through AssetInfoTask, and other files through
			// StreamInfoTask. Each path ends in showTrackInfo, which removes this progress dialog.
			if (item != null) {
				// Get stream metadata for live streams, file info otherwise
				if (item.type.isLiveStream()) {
					// Skip getting html if it has been bad already
					if (isNewHtml(item.uri)) {

						// Save the item for subsequent retrieval
						this.trackInfoItem = item;

						// Get ShoutCast info
						HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo result) {
								showTrackInfo(item, result, null);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the url as bad; other failures let a
								// later request try the same url again.
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
								showTrackInfo(item, ShoutcastInfo.empty(), null);
							}
						};

						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A url that failed before is not fetched again; the dialog shows the
						// item's own title and description only.
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				} else {
					// Save the item for subsequent retrieval
					this.trackInfoItem = item;

					// Load asset info
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, ShoutcastInfo.empty(), info);
						}
					};

					if (item.isAsset()) {
						// Create and launch task
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Get asset manager and open the asset
							String trackPath = item.uri;
							String audioFolder = (playlist != null ? playlist.folder : null);
							// A non-empty playlist folder is prefixed: folder "music" and uri
							// "a.mp3" open "music/a.mp3" from the assets.
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackPath = audioFolder + "/" + trackPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(
									trackPath);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;

							// Forget the pending item
							trackInfoItem = null;

							// Remove progress dialog
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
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
				// No item to load, so just remove the dialog
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem itemToCheck = subMenu
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        // Check if repeat mode is off, one track or all tracks
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                }
                MenuItem itemToCheck = subMenu.findItem(menuItemId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set ringtone
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_NOTIFICATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set notification
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_ALARM:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set alarm
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset status
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
		// Only expandable playlists are refreshed: an EXPANDED status expands again from resources
		// and a SAVED status reloads the file up to one day old; other statuses leave the list as
		// it is.
		super.onRestart();

		// Reload the playlist if needed
		if (playlistExpandable) {

			AdManager.refresh();

			// Check playlist status
			PlaylistStatus status = Audio214223_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				// Reload the saved playlist
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending info item is saved only while a fetch is running, and the dialog's scroll
        // offset is read from the live view so rotation returns to the same place.
        super.onSaveInstanceState(outState);

		// Save the current showing track info dialog information
		if (trackInfoItem != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SAVED_TRACK_INFO_SHOWING, showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds to the audio service, registers the three broadcast
        // receivers, and syncs the seek bar; onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startService = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, Audio214223.this, AudioService.class);
            startService.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then syncs the
            // playlists.
            bindService(startService, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// Create and register receiver for playback updates
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");

			// Ensure we get default actions as well
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioServiceReceiver = new AudioServiceReceiver();

			// Register receiver
            if (audioServiceReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the receiver is registered as not exported so broadcasts from
                    // other apps are not delivered; older versions use the two-argument form.
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
        }

		// Create and register receiver for ringtone setting
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");

			// Ensure we get default actions as well
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            ringtoneReceiver = new SetRingtoneReceiver();

			// Register receiver
            if (ringtoneReceiver != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(ringtoneReceiver, filter);
                }
        }

		// Create and register receiver for playlist updates
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.ERROR");

			// Ensure we get default actions as well
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            playlistReceiver = new PlaylistManagerReceiver();

			// Register receiver
            if (playlistReceiver != null)
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			    	registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			    } else {
			    	registerReceiver(playlistReceiver, filter);
			    }
		}

        // Update seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Avoid saving invalid playlists while the expansion is in progress
        if (playlistExpandable && !Audio214223_PlaylistManager.isExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

		// Unregister receiver for playback updates
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		// Unregister receiver for ringtone setting
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		// Unregister receiver for playlist updates
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on the next start, since the layout may have been recreated.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        int toolbarColor = mainColor;

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set the background color of the music controls
            LinearLayout containerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (containerLayout != null) {
                containerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColor(int bodyColor) {

        if (bodyColor == -1) {

            // Set "highlight" icons to the default text color
            int colorId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app691273.R.attr.toolbar_theme);
            if (colorId != 0) {
                Context lightText = ThemeUtils.getThemedContext(this, colorId);
                activeColor = ThemeUtils.getTextColor(lightText);
            }
        }
        else{
            activeColor = bodyColor;
        }

        // Without a toolbar theme attribute the inactive color falls back to the active one.
        inactiveColor = activeColor;
        int colorId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app691273.R.attr.toolbar_theme);
        if (colorId != 0) {
            Context lightText = ThemeUtils.getThemedContext(this, colorId);
            inactiveColor = ThemeUtils.getInactiveColor(lightText, activeColor);
        }

        // Set colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Sets the track title.
	 */
	private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title still survives
        // recreation.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String totalTime) {
        // The view is looked up lazily and cached; onStop does not clear this field.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Updates the current time
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void showToast(String message) {
        // One Toast instance is reused and only its text replaced, so repeated toggles update a
        // single toast.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Start blinking the current time, used while paused
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    // Stop blinking and leave the current time visible
    private void stopBlinking() {
        // The time view is left visible after stopping, whatever phase of the blink it was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time label is reset along with the bar even when the bar is missing.
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Refreshes the seek bar from the service. The bar is enabled only while the service plays
        // this playlist; for a prepared track it takes the duration as maximum, the current
        // position and both time labels, and while playing it schedules progressUpdater one second
        // later. It also installs the drag listener and syncs the play and pause buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title was reset, for example by playTrack or
                    // onStop, so the title is taken again from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is not known, which is shown as 0:00.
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist is playing;
                                // the time label follows the thumb either way.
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

    private boolean isPlayingCurrentPlaylist() {
        // Compares through Playlist.matches, so a reloaded copy of the same playlist still counts
        // as playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }


    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.SAVE",
                null,
                this,
                Audio214223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214223_playlist.json");
        // The playlist travels through the manager's static slot, not the intent, so it is set
        // before the service is started.
        Audio214223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        // Save the item index and player state under a key valid for this activity
        if (layoutManager != null) {

            // When no row is fully visible, -1 is replaced by 0 so the list restores to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // the list index is written regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateListAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                		new PlaylistAdapter(
                				this,
                				this,
                				this,
                				playlist,
                                R.layout.audio_list_row_audio214223));
            }
            else{
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore item index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {

                boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());

                // Start from the first track if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrent) {
                    playTrack(0);
                }

                // Clear flag
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Get the repeat mode from shared preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {

            // Read mode
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the playlist or service state
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Get the shuffle mode from shared preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {

            // Read mode
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the playlist or service state
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

	private void startRefreshAnimation() {
        // Replaces the refresh action with a progress bar; before the menu exists it only sets the
        // flag that onCreateOptionsMenu checks.
        if (refreshMenuItem != null) {

            // Action button already exists
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {

            // We have to wait for the action to be created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the plain refresh icon and cancels any deferred spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

	private void expandPlaylist() {
		// Starts a rebuild of the playlist from the four resource arrays. A playlist with the
		// stored modes and this class as owner is placed in the manager's static slot before the
		// service starts, and the manager is told to save after expanding; the result arrives as
		// PLAYLIST_EXPANDED and the spinner runs until then.
		Intent intent = new Intent(
				"com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio214223_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214223/playlist_691273_540217_214223";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Hand over the to-be-expanded playlist
		Audio214223_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio214223_track_files);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio214223_track_titles);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio214223_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio214223_track_types);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
				"Audio214223_playlist.json");
		intent.putExtra(
                "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as cellular; only PHONE_TYPE_NONE reports a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands a new playlist over to the service, keeping the current track and state when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // Check if index should be kept in the new playlist
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index 3 holds another item than the service
                    // plays, and the playing item sits at 5 in the new playlist, so index 5
                    // becomes current there.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {

                        // Use current item if possible
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {

                            // Try by equality first
                            trackIndex = newPlaylist.indexOf(serviceItem);

                            // If not present, try by URI
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Set the item in the new playlist if found
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Keep the playback state
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

	/**
	 * Receives playlist manager results. The playlist itself comes from
	 * Audio214223_PlaylistManager.getCurrentPlaylist(), not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if the local playlist is the one being played in the service
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

				// Sync playlists
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio214223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override whatever the delivered playlist carried.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Update UI
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back; the expanded branch omits this because
                    // the expand request already asks the manager to save.
                    savePlaylist();

                    // Update service playlist if needed
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Sync the play button states
                    updateSeekBar();

                    // Blink the current time if we are paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
			} else if ("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if the local playlist is the one being played in the service
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

				// Sync playlists
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio214223_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Update UI
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update service playlist if needed
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214223.PlaylistManager.broadcast.ERROR".equals(action)) {

                // See if refresh animation should be stopped
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and rewinds the bar
                        // and time label before position updates arrive.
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
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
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

                    // Update the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // While stopped, a real title is replaced by an empty one; an empty or
                        // missing text becomes the no-track placeholder.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

	private void playTrack(int selected) {
        // Update the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(selected);
        }

		// Check we have a selected item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selected) : null;
        if (item != null && audioService != null) {

            // Update the playlist for the AudioService and tell it to start
            // playback of the selected item
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio214223.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", selected);
            startService(intent);

            // Reset track title view
            trackTitleView = null;

            // Rebind to service if needed
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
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
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev540217.app691273.R.string.Audio214223_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    private boolean isNewHtml(String url) {

        // Check that the url is non-null
        if (url == null)
            return false;

        return !url.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // See if this is the result we're looking for
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            // Check if permission was granted
            if (canWriteSettings()) {

                // Check storage permission and continue the operation
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
            } else {

                // Reset status
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Let base class at it
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePlayPauseButtons(boolean play) {
		// The pause button shows only when playing was requested and the service plays this
		// playlist; in every case exactly one of the two buttons, when present, is visible.
		boolean showPause = false;
		if (play && isPlayingCurrentPlaylist()) {
			showPause = true;
		}

        /*
         * Set image buttons if layout contains the corresponding elements
         */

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

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for playlist manager broadcasts
     */
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Handler used to post UI updates
     */
    private final Handler handler = new Handler();

    /**
     * Links the bound service to this screen. A non-empty service playlist that matches the local
     * one replaces it, so both share one object; an empty or absent service playlist is replaced
     * by the local one. A pending refresh then starts track 0, and the indicators are redrawn from
     * the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync the play button states
            updateSeekBar();

            // Blink the current time if we are paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                // Get service playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {

                        // Update the local playlist to reflect the service one
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Update the AudioService's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Refresh if needed
                if (refreshPending) {

                    // Start new iteration
                    playTrack(0);

                    // Clear flag
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, which shows a paused track.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time every second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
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
                    // The updater reposts itself only while playing, so pausing or stopping ends
                    // the loop until updateSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio214223.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * When the cache service connects it is kept and its cache file is loaded at once; a
     * disconnect clears the bound flag and the dialog helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio214223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            dialogHelper = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SeekBar seekBar;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
