/*
 * Shows a playlist of audio tracks, controls playback through a bound AudioService and keeps the
 * transport controls in step with that service's broadcasts. The playlist is either built directly
 * from resource arrays or, when expandable, obtained from Audio214265_PlaylistManager, which
 * loads, expands and saves a JSON copy and answers through PlaylistManagerReceiver; the result is
 * handed to the service only when the service is idle or already holds a matching playlist.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so the receivers and the binding exist only between those two calls. Shuffle
 * and repeat modes are kept in shared preferences and applied to both the local playlist and the
 * service's playlist. Row context menus open a track info flow (progress dialog, background fetch,
 * then info dialog) and a ringtone flow that chains write-settings access, storage permission and
 * SetRingtoneService.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the click listener for the transport and indicator buttons wired in onCreate, and as the
 * row-click and context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter. Most UI
 * state lives in fields shared by lifecycle callbacks, broadcast receivers and service-connection
 * callbacks, so call order matters: views and the playlist are set up in onCreate, the service and
 * receivers are attached in onStart and detached in onStop.
 */
public class Audio214265 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; a null value means it is not currently
     * registered, which is what stops onStart from registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the replies of Audio214265_PlaylistManager to the LOAD, EXPAND and SAVE requests
     * sent by startPlaylistLoad, expandPlaylist and savePlaylistFile. The resulting playlist is
     * not carried in the intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Must be computed before playlist is replaced below, because matches compares
                // against the list this activity had. It is true when the service has no playlist
                // or holds one that matches ours, so the service is switched to the loaded list
                // only when it was not playing some other playlist.
                boolean equal = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                // Shuffle and repeat come from the preferences rather than from the loaded file,
                // so the user's last choice wins over whatever was stored with the playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio214265_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updatePlaylist passes the new list to the service and carries over the index
                    // of the track it is playing; the adapter then shows the new list and the
                    // indicators are refreshed from the same preferences.
                    updatePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the playlist back so the saved file carries the modes just applied;
                    // the manager answers with PLAYLIST_SAVED, which needs no handling.
                    savePlaylistFile();

                    if (equal) {
                        audioService.setPlaylist(Audio214265.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service has no ticking seek bar, so the current time label blinks
                    // as the paused cue, as in the Paused case of AudioServiceReceiver.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (progressRunnableHolder != null)) {
                        progressRunnableHolder.start();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays, and a
                // PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED but without a save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean equal = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio214265_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (equal) {
                        audioService.setPlaylist(Audio214265.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was produced, so the refresh spinner started by
                // expandPlaylist stops here in either case.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other text. Only an expansion failure changes
                // the UI, by stopping the refresh spinner.
                String s = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the audio service's broadcasts into the transport controls. Every broadcast is
     * dropped unless the service's playlist matches this activity's, so playback started from
     * another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");

                // The STATE extra must name an AudioService.PlaybackState constant; if it is
                // missing or unknown, valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here instead of
                        // being skipped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A new track is being prepared: its text comes straight from the service, the
                    // pause button is shown and progress restarts from zero.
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

                    // Playing restarts the once-a-second seek bar updates through updateSeekBar
                    // and shows the pause button.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and makes the current time blink until
                    // stopBlinking runs on the next state change or in onStop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressRunnableHolder != null) {
                            progressRunnableHolder.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so each one can show whether it is
                // playing. recyclerView is set in onCreate and is used here without a null check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the duration that updateSeekBar sets as
                    // the bar's maximum, and TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is still blanked while the service
                // is stopped unless the title already reads no_track, matching what the Stopped
                // case leaves on screen.
                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the track title; with no message the title
                // stays as it was.
                String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one helper serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new ActivityHelper();

    /**
     * These flags gate the row context menu: onCreateItemContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its flag is set, so with these values only track
     * info and share are offered.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean showShareAction = true;

    /**
     * The refresh menu item, or null while the menu is not built or has no refresh entry;
     * showRefreshAction and hideRefreshAction put a spinner on it and take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * replay it. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist is expandable; keeps the refresh item in the menu. Saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshPlaylistAdapter or service connection may start track 0 and then
     * clears it. onCreate resets it to false.
     */
    private boolean playlistRefreshPending;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It chooses between
     * loading through the playlist manager and building the list directly in onCreate, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with the playlist and the playback state off the main
     * thread. It returns a Boolean that is true when any record changed, and onPostExecute then
     * redraws the rows. The activity field must be set before execute, since doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio214265 activity;

        @Override protected final void onCancelled() {}

        @Override protected final Object doInBackground(Object... ignored) {
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean miniCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // A row can be the current track only when the service plays this playlist;
                    // otherwise the current track is AudioItem.empty(), and every isCurrent test
                    // below is also guarded by isCurrentPlaylist.
                    boolean isCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int i = 0;
                    // n is read once, and the loop stops early once the task is cancelled, so a
                    // cancelled pass reports only the changes made so far.
                    for (int n = activity.playlist.size(); ((i < n) && (!isCancelled())); i++) {
                        AudioItem audio = activity.playlist.getItem(i);

                        if (audio != null) {
                            String uri = audio.uri;
                            boolean isCurrent = audio.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    // A downloaded flag is cleared when caching is off or when the
                                    // file at the cache path is gone, which keeps the flag in step
                                    // with the disk.
                                    if ((!keepCache) || (!Audio214265.isCachedFile(activity, uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status cacheState = ci.status;
                                // With auto-download on, queued items are downloaded, except those
                                // that are not downloadable or are live streams.
                                if (miniCache && (cacheState == CacheItem.Status.QUEUED)) {
                                    if (audio.isDownloadable() && (!audio.type.isLiveStream())) {
                                        activity.audioCacheService
                                                .download(audio.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.Status.PLAYING)
                                        || (cacheState == CacheItem.Status.STREAMING))
                                        && ((!isCurrentPlaylist) || (!isCurrent))) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED, so marks left over from earlier playback disappear.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, untouched when stopped.
                            // This runs whether or not hasItem found a record for the uri.
                            if (isCurrentPlaylist && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service no track can be current, so only the downloaded
                    // flags are checked.
                    int i = 0;
                    for (int n = activity.playlist.size(); ((i < n) && (!isCancelled())); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if ((!keepCache) || (!Audio214265.isCachedFile(activity, uri))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list alone, and a null
            // recyclerView is skipped.
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * URL of the last live stream whose status page fetch reported an error. isNewStatusHtml
     * rejects it, so asking again for that stream's info shows empty stream info instead of
     * fetching again. Saved under LastBad7Html and read back in onCreate.
     */
    private volatile String lastBadHtml;

    /**
     * Builds share text for one track. With a title, the text is the title, then album, artist and
     * year in that order, comma-separated inside parentheses and leaving out empty ones, then the
     * uri after a space for remote items: title Song, empty album, artist Band and year 1999 give
     * Song (Band, 1999). With no title the uri alone is used, remote or not.
     */
    private String describeNowPlaying(AudioItem audio) {
        String s = "";

        if (audio != null) {
            String title = audio.title;
            if ((title == null) || (title.length() <= 0)) {
                String source = audio.uri;
                if ((source != null) && (source.length() > 0)) {
                    s = audio.uri;
                }
            }
            else {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;

                boolean containsAlbum = (album != null) && (album.length() > 0);
                boolean containsArtist = (artist != null) && (artist.length() > 0);
                boolean containsYear = (year != null) && (year.length() > 0);

                s = title;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; with none of them the title stands alone.
                if (containsAlbum || containsArtist || containsYear) {
                    s = s + " (";
                    if (containsAlbum) {
                        s = s + album;
                        if (containsArtist) {
                            s = s + ", " + artist;
                        }
                        if (containsYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (containsArtist) {
                        s = s + artist;
                        if (containsYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (containsYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }

                if (audio.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audio.uri;
                }
            }
        }
        // Only a non-empty s is wrapped in the listening_to format string; otherwise, as for a
        // null item, the result is empty.
        return (s.length() > 0) ? getString(R.string.listening_to, new Object[]{s}) : "";
    }

    /**
     * State of the track info dialog (id 2). showTrackInfo fills it, onSaveInstanceState saves it
     * and onCreate reads it back; trackInfoScrollY restores the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context menu choice until a
     * result or failure arrives; onPrepareDialog for id 3 reads it to start the fetch, and
     * onCreate restores it from saved state.
     */
    AudioItem gettingTrackItem;

    /**
     * The running fetch task, cancelled by onDestroy or by cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;

    private boolean blinkVisible;

    /**
     * Used to post dialog changes from task callbacks back to the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time label between visible and invisible, with blinkVisible as
     * the toggle; a null label leaves the toggle unchanged. Started while playback is paused and
     * stopped by stopBlinking.
     */
    private BlinkTimer progressRunnableHolder = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible after stopping, so a blink interrupted in its hidden half does not
     * keep the time hidden. If the label was never looked up, the timer is not stopped either.
     */
    private void stopBlinking() {
        if ((progressRunnableHolder != null) && (currentTimeView != null)) {
            progressRunnableHolder.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS: onCreate sends 0 while track info is shown or being fetched and one day
     * otherwise, and onRestart always sends one day. The answer arrives as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.LOAD", null,
                this, Audio214265_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214265_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the fetch listeners once info is available. The task references are cleared at
     * once, and the dialog work is posted to the handler, where the progress dialog (id 3) is
     * removed and the info dialog (id 2) is shown with the fields set below.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Local tracks and empty stream info use the track title alone. Artist, album
                    // and year come from the file's tags, and are reset to empty without them.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // For a stream with info, the current song title follows the track title
                        // after a blank line, and the stream text lists status, listeners (current
                        // and unique), peak, maximum and bitrate on separate lines.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }

                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + nl +

                                        getString(R.string.metadata_current_listeners,
                                                new Object[]{Integer.valueOf(info
                                                        .currentListeners), Integer.valueOf(info.uniqueListeners)})
                                        + nl +

                                        getString(R.string.metadata_peak_listeners,
                                                new Object[]{Integer.valueOf(info.peakListeners)}) + nl +

                                        getString(R.string.metadata_max_listeners,
                                                new Object[]{Integer.valueOf(info.maxListeners)}) + nl +

                                        getString(R.string.metadata_bitrate, new Object[]{Integer
                                                .valueOf(info.bitrate)});
                    }
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the one that last failed: after onError for a stream,
     * that stream's URL gives false, and onPrepareDialog shows empty info without fetching.
     */
    private boolean isNewStatusHtml(String url) {
        boolean success = (url != null) && (!url.equals(lastBadHtml));
        return success;
    }

    /**
     * SHUFFLE only retints the button with the primary color and keeps its current image; every
     * other mode resets the shuffle image and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, then updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the toast if one is given.
     * Choosing SHUFFLE reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;

            // The service's list is shuffled too unless hasSameOrder says it already has the local
            // list's order; with no local list it is always shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
                    (!p.hasSameOrder(playlist)))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // The same file and key are read by loadShuffleMode, which the click handler, the
                // menu and the receivers use as the source of the current mode.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat image in the secondary color. ONE_TRACK switches
     * to the repeat-one image and ALL_TRACKS to the plain one, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);

                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator and stores the
     * name under REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private static boolean keepScreenFlag = true;

    /**
     * Passed to StringUtils.getAppName when share text falls back to the app name.
     */
    int iconColorIndex = -1;

    /**
     * Request code of a ringtone flow waiting for a permission: 1, 2 and 3 select ringtone,
     * notification sound and alarm in requestStoragePermission and onRequestPermissionsResult; -1
     * means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track, since callers pass trackIndex here, and is
     * later handed to setRingtoneFromTrack as its trackIndex; -1 means none is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Second step of the ringtone flow, after write-settings access. If storage permission is
     * already granted, it calls setRingtoneFromTrack for the type matching code and clears the
     * pending values. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first through an explanation
     * dialog when the platform says one should be shown, and the answer comes back to
     * onRequestPermissionsResult with the same code. A granted code outside 1 to 3 only clears the
     * pending values.
     */
    private void requestStoragePermission(int code, int ringtoneType) {
        pendingRequestCode = code;
        pendingRingtoneType = ringtoneType;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both dialog buttons share this listener. Only the positive one
                                // requests the permission, using the pending code saved above; any
                                // other choice, like cancelling, drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214265.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            switch (code) {
                case 1:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons go to the same listener, which tells them apart by
     * its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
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
     * The playlist shown by this activity. When the service already holds a matching playlist, the
     * service's object replaces it on connection so both sides share one current index.
     */
    private Playlist playlist;

    private PlaylistLoader playlistManagerTask;

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214265_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared helper with the material key.
     */
    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True while the track info dialog is shown, cleared by its OK button or by cancelling it.
     * Saved across recreation, and when restored as true it makes onCreate load the playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Stops any info fetch still running. The service is unbound in onStop, so only the reference
     * is dropped here.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * The parameter is true while playing: callers pass true for Preparing and Playing, and
     * updateSeekBar passes audioService.isPlaying(). The pause button replaces the play button
     * only if the service also holds this activity's playlist, so while the service plays another
     * list, play stays visible.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean visible = (paused) && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * built from an expander carrying the stored modes and this class name is registered as the
     * manager's current playlist before an EXPAND request names the resource arrays and asks for
     * the result to be saved to the JSON file. The refresh spinner runs until a PLAYLIST_EXPANDED
     * or expansion ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio214265_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214265/playlist_691273_540217_214265";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Audio214265_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio214265_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio214265_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio214265_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio214265_track_types);

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214265_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Registers this activity's playlist as the manager's current playlist, then asks the manager
     * to write it to the same JSON file that startPlaylistLoad reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.action.SAVE", null,
                this, Audio214265_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214265_playlist.json");
        Audio214265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. A service with no playlist simply
     * receives the new one. If it holds a different object that matches, the new list takes over
     * the current index and playback state. If it holds a playlist that does not match, the method
     * returns and the service keeps that playlist.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only while it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first with indexOf
                    // and then by uri. Example: old index 3 now names a different item and the
                    // playing item sits at 5 in the new list, so 5 is used; if neither lookup
                    // finds it, -1 fails isValidIndex and the index is left alone.
                    int index = current.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then scrolls to the row that savePlaybackPosition stored under
     * listIndex, or to 0 by default.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214265));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int startIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            if ((playlistRefreshPending) && (playlist != null) &&
                    (audioService != null)) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on a different playlist; a service that is playing anything, or is
                // paused on this playlist, is left alone. The pending flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused()) && (!isCurrent)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Starts the track at index. The local current index is set first, then the item is taken from
     * the adapter; without an item or a connected service nothing else happens. The service
     * receives this playlist with start position 0 and autoplay off, and a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audio = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audio = adapter.getItem(index);
        }

        if ((audio != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio214265.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the now-playing
            // text from the service.
            trackTitleView = null;

            // Binds if the connection is not up yet, and the connection callback then updates the
            // seek bar; a service that is already bound gets the update directly.
            if (!serviceBound) {
                bindRequested = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when unset; valueOf throws
     * if the stored text is not a constant name. The fallbacks to the playlist, the service and
     * OFF are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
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
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when unset.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves, in the activity's own preferences rather than the shared mode file, the first fully
     * visible row (0 when no row is fully visible) along with the playlist's playback state and
     * current index. refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Creates the two managed dialogs. Id 2 is the track info dialog, whose inflated view is kept
     * in trackInfoView for onPrepareDialog to fill; closing it either way clears showingTrackInfo.
     * Id 3 is the indeterminate progress dialog shown while info is fetched, and cancelling it
     * cancels the fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no task running leaves the dialog to close on its own.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing. For id 2 it fills the info view when showingTrackInfo is set. For
     * id 3 it starts the info fetch for gettingTrackItem, whose listener later calls showTrackInfo
     * to swap the progress dialog for the info dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream info and description each have a heading, a line and
                // a text view; all three are shown when the value is non-empty and hidden with
                // GONE otherwise.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view is laid out with the new
                            // text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch the stream's status page with HtmlFetchTask unless that URL
            // failed before, in which case empty info is shown at once. Other tracks read their
            // tags with AssetInfoTask for assets or StreamInfoTask otherwise, and show them with
            // empty stream info.
            final AudioItem track = gettingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewStatusHtml(track.uri)) {
                        gettingTrackItem = track;
                        HtmlFetchTask.ResultListener listener =
                                new HtmlFetchTask.ResultListener() {
                                    @Override public void onResult(ShoutcastInfo info) {
                                        showTrackInfo(track, info, null);
                                    }

                                    @Override public void onError(
                                            String url, int code) {
                                        // Remembering the URL makes later requests for this stream
                                        // skip the fetch; the error dialog replaces the progress
                                        // dialog on the handler.
                                        lastBadHtml = url;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    trackInfoTask = null;
                                                    gettingTrackItem = null;
                                                    removeDialog(3);

                                                    new android.support.v7.app.AlertDialog.Builder(Audio214265.this)
                                                            .setTitle(R.string.cant_get_track_info_title)
                                                            .setMessage(R.string.cant_get_track_info_message)
                                                            .create()
                                                            .show();
                                                }
                                            });
                                        }
                                    }
                                };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        // The stream's own uri is what gets fetched.
                        fetchTask.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, ShoutcastInfo.empty(), null);
                    }
                }
                else {
                    gettingTrackItem = track;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(track, ShoutcastInfo.empty(), info);
                                }
                            };
                    // Assets are opened through the AssetManager, using their folder prefix.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFilename = track.uri;
                            // Asset names are relative to the playlist folder when it is set:
                            // folder music and uri a.mp3 open music/a.mp3.
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog gives way to an error dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        new android.support.v7.app.AlertDialog.Builder(Audio214265.this)
                                                .setTitle(R.string.cant_get_track_info_title)
                                                .setMessage(R.string.cant_get_track_info_message)
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other tracks are read from their uri.
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no track to fetch, the progress dialog is removed through the handler after
                // this preparation returns.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cached view lookups. seekBar is dropped in onStop and looked up again by updateSeekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Brings the seek bar, time labels and buttons in line with the service. The bar is disabled
     * unless the service holds this playlist. Once the track is prepared, the bar's maximum is the
     * duration and its progress the current position, with a -1 position or duration shown as
     * 0:00, and while playing, seekBarUpdater is scheduled one second later. The change listener
     * is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only a cleared title view, as after playTrackAt, pulls the now-playing text
                    // here.
                    if (trackTitleView == null) {
                        String s = audioService.getNowPlayingText();
                        setTrackTitle(s);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if ((fromTouch) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The pause button is shown while the service plays.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * Moves the bar and the time label to the service's position and reposts itself after 1000 ms
     * for as long as the service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the options menu. The share item is pinned as an always-shown action or removed, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Taken from the menu just built; a spinner requested before the menu existed is
            // started on it now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Stores the cache service once bound and asks it to load the cache data file; until then
     * audioCacheService is null and CacheSyncTask does nothing. A disconnect clears the bound flag
     * and playlistManagerTask.
     */
    private ServiceConnection audioCacheServiceConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.requestLoad("Audio214265_cache.dat");
                }

                public void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    playlistManagerTask = null;
                }
            };

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Puts a progress bar on the refresh item. If the menu is not built yet, the request is kept
     * in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Removes the spinner and drops any request not yet replayed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 with no playlist. Pause and stop send the service's actions. Previous and next
     * go through the service when it holds this playlist; otherwise they only move the local
     * current index and redraw the rows, or show a toast when there is no playlist. The shuffle
     * button toggles the stored mode and the repeat button cycles it.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio214265.this, audioService.getClass());
                    // The playlist's current index is played, so a track reached with previous or
                    // next while idle is the one that starts.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio214265.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio214265.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio214265.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With the service idle or on another playlist, previous only moves this
                    // list's current index, and play later starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio214265.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Same as previous, moving forward as a manual advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, not the playlist field, so it agrees
                // with the menu's checked entry.
                boolean isSequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                if (isSequential) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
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
                }
            }
        }
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        String result = "Audio";
        return result.toLowerCase() + "_event";
    }

    /**
     * Once bound, the seek bar is brought up to date and a paused service starts the time blink.
     * The playlists are then reconciled: a service with no playlist or an empty one receives this
     * one, a matching one is adopted as this activity's playlist and shown by the adapter, and a
     * different one is left playing.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updateSeekBar();

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressRunnableHolder != null) {
                            progressRunnableHolder.start();
                        }
                    }

                    if ((playlist != null) && (audioService != null)) {
                        Playlist p = audioService.getPlaylist();
                        // An empty or missing service playlist is replaced by this one without
                        // starting playback.
                        if ((p == null) || (p.size() == 0)) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.matches(p)) {
                            // Adopting the service's object keeps the index and order the service
                            // is using.
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }

                        // A refresh pending from before the bind starts track 0 here, whatever
                        // state the service is in.
                        if (playlistRefreshPending) {
                            playTrackAt(0);
                            playlistRefreshPending = false;
                        }
                    }

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                }

                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * True only when there is a cache service, the uri is non-empty and a file exists at the path
     * the cache service gives for it.
     */
    private static boolean isCachedFile(Audio214265 activity, String uri) {
        return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * From API 23, writing system settings needs a separate grant, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    @SuppressLint("NewApi") private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. After an explanation
     * dialog, OK opens the system screen for this package with request code 50, and
     * onActivityResult continues with the storage permission; Cancel drops the pending request.
     */
    @SuppressLint("NewApi") private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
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
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; the ringtone entry and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * stored modes.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem itemToCheck;

                Playlist.ShuffleMode s = loadShuffleMode();
                if (s == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                int resId;

                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(resId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and rebuilds the playlist. Share builds the text described
     * below. Stop sends the service's stop action. The repeat items act only when there is a
     * playlist. The shuffle items apply the mode but leave handled false, so they also reach the
     * superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String title = "";
                // With a prepared track, the text comes from the service: listening_to wraps the
                // now-playing text unless it is empty or no_track, and the uri of a remote track
                // is appended. Otherwise the local current item is described.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.isRemote())) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    title = describeNowPlaying(track);
                }

                // An empty text falls back to listening_to with the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{StringUtils
                            .getAppName(this, iconColorIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio214265.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the failed stream URL, the spinner flags and the title text.
     * onCreate reads them back, since onRestoreInstanceState only calls the superclass. The scroll
     * offset is read from the live dialog view only while the dialog is shown.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        // This key must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Completes requestStoragePermission: on a grant for code 1, 2 or 3, the track at
     * pendingRingtoneType becomes the ringtone, notification sound or alarm. The pending values
     * are cleared for every code, whether granted or not.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the view, restores saved state and then obtains the playlist; the service and
     * receivers are attached later, in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214265_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id, which
            // onToolbarSwatchReady looks up as music_controls.
            vs.setInflatedId(-1);

            View v = vs.inflate();

            if (v == null) {
                vs.setVisibility(View.GONE);
            }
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

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was in progress before recreation.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back at once, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playlistRefreshPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from the saved file with max age 0 while track info is involved, otherwise 24 × 60 × 60
        // × 1000 = 86,400,000 ms, one day; a fixed playlist is built here from the resource
        // arrays. When the manager is busy, its answer arrives through the receiver registered in
        // onStart.
        if (!Audio214265_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214265_track_types,
                    R.array.Audio214265_track_files);

            if (playlistExpandable) {
                long interval = ((showingTrackInfo) || (getTrackInfo) ? 0L : 24L *
                        60L * 60L * 1000L);

                needRefreshAction = true;

                startPlaylistLoad(interval);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214265/playlist_691273_540217_214265";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio214265_track_files,
                        R.array.Audio214265_track_titles,
                        R.array.Audio214265_track_descriptions,
                        R.array.Audio214265_track_types);
                loaded.expandMode =
                        Playlist.ExpandMode.AUTOMATIC;

                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation these flags already came from the saved state, so only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214265_track_types,
                        R.array.Audio214265_track_files);

                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back; the spinner stops on the
            // PLAYLIST_EXPANDED or ERROR broadcast.
            if (Audio214265_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch; otherwise the swatch color also becomes the controls' background. The
     * controls are then recolored with the title color, or with theme colors when it is -1.
     */
    @Override protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchTitleColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColors(swatchTitleColor);
    }

    private int toolbarSwatchColor;
    /**
     * Defaults kept until applyToolbarColors sets the colors from the theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The primary color is the swatch title color, or with -1 the text color of the toolbar theme
     * when that attribute resolves. The secondary color is the theme's inactive version of
     * primary, or primary itself when the theme does not resolve. Play, pause, previous, next,
     * title and times use primary; shuffle and repeat start with secondary and are retinted by
     * their indicator updates.
     */
    private void applyToolbarColors(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int swatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatch != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatch));
            }
        }
        else {
            primaryColor = swatchTitleColor;
        }
        secondaryColor = primaryColor;
        int swatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatch != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, swatch), primaryColor);
        }

        ImageView playImage =
                (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage =
                (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevImage =
                (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage =
                (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the playback index every time the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override protected void onUserLeaveHint() {}

    /**
     * For an expandable playlist, returning to the screen refreshes ads and resyncs with the
     * manager: an EXPANDED status expands again, and a SAVED status reloads the file with a
     * one-day (86,400,000 ms) max age; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214265_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and a request is pending, the flow
     * continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of the ringtone flow. It refuses with a toast when external storage is not
     * mounted, there is no playlist, the index is invalid, the track is a live stream, or a
     * ringtone is wanted on a device without telephony; otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String s = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{s}),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem audio = null;
            // An invalid index leaves audio null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                audio = playlist.getItem(trackIndex);
            }
            if (audio != null) {
                if (audio.type.isLiveStream()) {
                    String s = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{s}),
                            Toast.LENGTH_LONG).show();
                }
                else if ((!hasTelephony()) && (ringtoneType == 1)) {
                    // Only type 1, RingtoneManager.TYPE_RINGTONE, is refused without telephony;
                    // notification and alarm sounds are not.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's group id picks the action and its item id carries the track index, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * and 4 share. An invalid index gets no entries.
     */
    @Override public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audio = playlist.getItem(trackIndex);

            if (audio != null) {
                contextMenu.setHeaderTitle(audio.title);

                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, which setRingtoneFromTrack checks again.
            if ((ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 start the ringtone
     * flow, asking for write-settings access first when it is missing; 4 shares, 6 opens track
     * info, 11 and 12 download (11 with AUTOPLAY true), 13 cancels a download, 14 and 15 play, 16
     * and 17 pause or stop the current track, 18 restarts it and resets its cache size, and 19
     * deletes its cache entry. Other groups go to the superclass, and handled ones return true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // Items without an index are not row entries and go to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    String title = null;
                    if (playlist != null) {
                        AudioItem audio = null;
                        audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            title = describeNowPlaying(audio);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // title stays null after a missing playlist or item, so nothing is shared; an
                    // empty description is replaced by the app-name text.
                    if (title != null) {
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, new Object[]{StringUtils
                                    .getAppName(this, iconColorIndex)});
                        }

                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", title);
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        audio.type.isLiveStream();
                        // Set before showDialog so onPrepareDialog for id 3 finds the track to
                        // fetch.
                        gettingTrackItem = audio;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audio;
                    audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        if ((audio.isDownloadable()) && (!audio.type.isLiveStream())) {
                            // Without a bound cache service, the same download is requested
                            // through an intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, true);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        audio.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audio;
                    audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        if ((audio.isDownloadable()) && (!audio.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, false);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        audio.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if (audioService != null) {
                    if ((playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        // Start position 0 and autoplay off are set on the service before the
                        // pause or stop is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio214265.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if ((playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio214265.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean cacheChanged;
                    // For the current track, playback jumps back to 0. With a cache service, the
                    // item's cached size is reset to 0 and the rows are redrawn; without one, a
                    // track that is not current is left unchanged.
                    if ((playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }
                    else {
                        cacheChanged = false;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audio;
                    audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audio.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override public void onItemClick(int position) {
        int index = position;
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or a bind is pending, and
     * registers the three receivers. From API 33 they are registered as not exported, so only this
     * app's broadcasts reach them, and null receiver fields guard against registering twice.
     */
    @Override protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 identifies the service for binding, and
        // BIND_AUTO_CREATE creates it if needed.
        if ((!serviceBound) && (!bindRequested)) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null,
                    Audio214265.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

            bindRequested = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, intentFilter);
                }
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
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
                    "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214265.PlaylistManager.broadcast.ERROR");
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

        updateSeekBar();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is busy, cancels the
     * cache sync, unbinds, stops the blink, unregisters the receivers and drops cached views.
     */
    @Override protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if ((playlistExpandable) &&
                (!Audio214265_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind that has not connected yet; that connection must still be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        stopBlinking();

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

        // Cleared so onStart and updateSeekBar look these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * True from a successful bindService call until onStop; it stops onStart from binding twice.
     */
    private boolean bindRequested = false;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set by the connection callbacks.
     */
    private boolean serviceBound = false;

    /**
     * Null until the connection reports and again after onDestroy; every use checks it.
     */
    private AudioService audioService;
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * Mirrors the track title text. It is saved across recreation and compared with no_track by
     * the receiver.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the saved state and the
     * receiver's no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True whenever the service's playlist matches this one, whatever the playback state,
     * including stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }
}
