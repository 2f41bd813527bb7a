/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist comes either straight
 * from resource arrays in onCreate or, when those arrays make it expandable, from
 * Audio214252_PlaylistManager. That manager is started with LOAD, SAVE or EXPAND intents and
 * answers with broadcasts that PlaylistManagerReceiver handles. The service binding and the three
 * receivers are set up in onStart and torn down in onStop. The service's state, position and title
 * broadcasts update the seek bar, time labels and title only while the service is playing a list
 * that matches this one. The item context menu carries the action as the group id and the row as
 * the item id, and leads to track info dialogs filled by background tasks, cache downloads,
 * playback commands, or the write-settings and storage permission steps that come before
 * SetRingtoneService.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which refreshList creates with this passed three
 * times. All playback changes go through audioService, and all list changes go through the
 * playlist field, so most methods below read or replace those two fields.
 */
public class Audio214252 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart for the
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions,
     * and unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Every action, errors included, is dropped when there is no service or no local
            // playlist, or when the service is playing a list that does not match ours. A
            // broadcast about some other list therefore cannot move this screen's seek bar or
            // change its title.
            if ( ! isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
                // A missing extra makes it throw NullPointerException, and an unknown name makes
                // it throw IllegalArgumentException, inside onReceive.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch(newState) {

                    // onStop sets seekBar to null, so the Stopped case looks it up again before
                    // resetting it to 0, keeping the bar in step even after a restart.
                    case Stopped:

                        // Reset the time to 0
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Update the play and pause buttons
                        updatePlayPauseButtons(false);

                        // If we're blinking status text, stop it
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it shows the 'no track' text
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text straight away and shows the pause
                    // button before the track actually plays. The blinking that pausing started is
                    // stopped, and the time is reset to 0:00, because the new track starts at its
                    // beginning.
                    case Preparing:

                        // Update the displayed track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the play and pause buttons
                        updatePlayPauseButtons(true);

                        // If we're blinking status text, stop it
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the time to 0
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        // updateSeekBar reads the duration and position again and, while playing,
                        // schedules progressUpdater. That 1-second loop is what moves the bar from
                        // here on.
                        updateSeekBar();

                        // Update the play/pause button icons
                        updatePlayPauseButtons(true);

                        // If we're blinking status text, stop it
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Pausing swaps the buttons and starts blinkTask, which keeps toggling the
                    // current time's visibility until another state calls stop and makes the time
                    // visible again.
                    case Paused:

                        // Update the play/pause button icons
                        updatePlayPauseButtons(false);

                        // Start blinking the status text
                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so their per-row status reflects the
                // new state. This uses recyclerView without a null check, so it relies on onCreate
                // having found the recycler view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and the time label to the SEEK_POSITION extra,
                // which defaults to 0. While seekBar is null, between onStop and the next lookup,
                // the update is dropped.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }

            } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the 'no track' string. A real title is replaced
                // by an empty string when the service is stopped and the screen is not already
                // showing 'no track', so a stopped player shows no stale title, which matches the
                // Stopped case above.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);

            } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                // An error message from the service is shown in the title slot. A null message
                // leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Runs by means of BlinkTimer between start and stop. Each run flips the current time view
     * between visible and invisible. blinkVisible starts false, so the first run hides the time
     * and sets the flag true, and the second run shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // Toggle the visibility of the current time text
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Listens for the RINGTONE_SET and ERROR results of SetRingtoneService, registered in onStart.
     * Both branches take no action, so the receiver's only effect is to receive those broadcasts
     * while the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do

            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do

            }
        }
    }

    /**
     * Applies the results of Audio214252_PlaylistManager. On LOADED and EXPANDED it takes the
     * manager's static playlist as the new local list. On NOT_LOADED it falls back to
     * expandPlaylist. On ERROR it clears the refresh spinner for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            // wasPlaying, computed before the playlist is replaced, is true when the service has
            // no list or holds one matching the old local list. That decides further down whether
            // the service is forced onto the newly loaded list.
            if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service reports that it has loaded the playlist, so retrieve it.

                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap and written onto the loaded
                // list, so a saved playlist file cannot override the shuffle and repeat choices
                // the user last made.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio214252_PlaylistManager.getPlaylist();

                // When the manager has no playlist to hand over, nothing changes: the list, the
                // indicators and the service all keep their previous state.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Done after the field is assigned, because syncServicePlaylist compares the
                    // service's list with the new one and moves the new list's current index to
                    // the track the service is on.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist immediately
                    savePlaylist();

                    // syncServicePlaylist returns early when the service's list does not match the
                    // loaded one. This block still hands the loaded list to the service when the
                    // service had been following the old local list, so it follows the new one
                    // too.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A list reloaded while paused would otherwise lose the blinking time.
                    // Blinking is restarted only when the service is paused on this same list.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        // Start blinking the status text
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it again.

                expandPlaylist();

            } else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service reports that the playlist has been updated.

                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same as the LOADED branch, except that the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh spinner is
                // also hidden whether or not a playlist came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the updated playlist
                Playlist loadedPlaylist = Audio214252_PlaylistManager.getPlaylist();

                // A null result skips the swap but still reaches hideRefreshAction below, so a
                // spinner started by expandPlaylist does not stay visible.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop showing the 'refreshing list' animation
                hideRefreshAction();

            } else if ("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING changes the UI: it stops the spinner that expandPlaylist
                // started. Other statuses are ignored.
                String errString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (errString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(errString);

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
     * Brings AudioCacheService's per-item records in line with what is on disk and what the player
     * is doing, off the main thread, and returns a Boolean telling onPostExecute whether the list
     * must be redrawn. The activity field has to be set before execute, because doInBackground
     * dereferences it with no check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio214252 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports false, so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // With a player, each item's downloaded flag, queued downloads and playing or
                // streaming status are all corrected. Without a player, only stale downloaded
                // flags can be cleared, as in the else branch below.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, cur is AudioItem.empty(). Every later
                    // use of isCur is combined with playingThis, so in that case the current-item
                    // checks cannot match.
                    AudioItem cur = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = activity.playlist.size();
                    result = false;
                    // isCancelled is checked on each pass, so onStop's cancel(true) ends the scan
                    // at the next item. Null entries are skipped without affecting the result.
                    for (int i = 0; i < totalItems && ! isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCur = item.isSameAs(cur);

                        // Is this item in the cache at all?
                        if (activity.audioCacheService.hasItem(itemUri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                            // Downloaded, but the file can't be reached: say so
                            if (cacheItem.downloaded && ! (storageReady && activity.cachedFileExists(itemUri))) {
                                activity.audioCacheService.setDownloaded(itemUri, false);
                                result = true;
                            }

                            CacheItem.Status state = cacheItem.status;
                            // With automatic download on, a QUEUED item is handed to download with
                            // both flags false, which is the same call the 'download' context
                            // action makes. Live streams and items that are not downloadable stay
                            // queued. A PLAYING or STREAMING item that is not the service's
                            // current track on this list is set to STOPPED.
                            if (autoCache && state == CacheItem.Status.QUEUED) {
                                // Queued for caching, so queue it
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                    && ( ! playingThis || ! isCur)) {
                                // Not playing, so make sure it's not shown as 'playing'
                                activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        // Only the service's current item on this list gets a live status:
                        // STREAMING or PLAYING while it plays, and PAUSED while it is paused. A
                        // current item that is neither playing nor paused keeps whatever status
                        // the checks above left it with.
                        if (playingThis && isCur) {
                            // We are playing it, so update its status
                            if (activity.audioService.isPlaying()) {

                                // Determine if it's streaming or playing a downloaded item
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
                                    result = true;
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
                                    result = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                // Paused
                                activity.audioCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int totalItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < totalItems && ! isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        // Downloaded, but the file can't be reached: say so
                        if (activity.audioCacheService.hasItem(itemUri)
                                && activity.audioCacheService.getItem(itemUri).downloaded
                                && ! (storageReady && activity.cachedFileExists(itemUri))) {
                            activity.audioCacheService.setDownloaded(itemUri, false);
                            result = true;
                        }
                    }
                }
            } else {
                result = false;
            }

            // The result is boxed because AsyncTask is used raw here. onPostExecute unboxes it
            // with a cast, so doInBackground has to return a Boolean on every path.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needsNotify = (Boolean) result;
            // Skips the redraw when the task was cancelled, which onStop does, or when no record
            // changed. This avoids a full notifyDataSetChanged after every scan.
            if ( ! isCancelled() && needsNotify && activity.recyclerView != null) {

                // Notify listeners that something has changed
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
     * Set when serviceConnection connects and cleared in onDestroy. onServiceDisconnected leaves
     * it set, so code that checks for null here may still reach a service whose binding has ended.
     */
    private AudioService audioService;

    /**
     * Binds the activity to AudioService, set up by onStart or playTrackAt. On connect it fetches
     * the service object through the ServiceBinder's serviceRef, brings the seek bar and the
     * blinking up to date, and reconciles the service's playlist with the local one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {

            // Got the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Note that the service is bound
            serviceBound = true;

            // Find and set up the seek bar
            updateSeekBar();

            // If the current track is paused, blink status text
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If the service holds a non-empty list matching ours, the activity adopts the
            // service's object, so both share one current index and shuffle order, and the adapter
            // is pointed at it. If the service has no list or an empty one, it is given ours. A
            // non-empty, non-matching list is left playing untouched. Auto-play is turned off in
            // both hand-overs, so connecting never starts sound by itself.
            if (playlist != null && audioService != null) {
                Playlist ps = audioService.getPlaylist();
                if (ps != null && ps.size() != 0) {
                    if (playlist.matches(ps)) {
                        playlist = ps;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Notify the adapter that something has changed
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ps);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh request that arrived before the service was bound starts the first
                // track once the service exists. The flag is then cleared so this happens only
                // once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Always propagate shuffle and repeat modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. onStop tests serviceBound or serviceStarting before unbinding,
        // and onStart tests both before binding again.
        @Override
        public final void onServiceDisconnected (ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When bound, it stores the AudioCacheService and asks it to load the cache state file named
     * here. On disconnect it drops the bound flag and the playerHolder reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {

            // Got the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Note that the service is bound
            cacheServiceBound = true;

            audioCacheService.requestLoad("Audio214252_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName className) {
            cacheServiceBound = false;

            playerHolder = null;
        }
    };

    /**
     * Refreshes the bar and current time once a second, rescheduling itself through
     * seekBar.postDelayed only while the service is playing. A pause or stop ends the loop, and
     * updateSeekBar restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, up to three of album, artist and year are
     * added in brackets, comma-separated, and a remote item also gets its URI. Example: title
     * "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". Without a title the
     * URI alone is used. An empty result stays empty rather than being wrapped, so callers can
     * fall back to the app name.
     */
    private String buildTrackLabel (AudioItem item) {
        String text = "";
        if (item != null) {
            // Determine the track label
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Request code for the system write-settings screen. It must differ from the storage
     * permission request codes 1 to 3, which requestPermissionAndSet passes as request codes, so
     * onActivityResult can tell the results apart.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog API. onCreateDialog builds the dialog and onPrepareDialog
     * fills it. DLG_GETTING_TRACK_INFO also starts the info fetch, and DLG_TRACK_INFO shows what
     * was fetched.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Decides whether onCreateItemContextMenu offers the notification sound item.
     * onContextItemSelected checks it again, so a disabled type is ignored even if its group id
     * arrives.
     */
    private boolean notificationEnabled = false;

    /**
     * Same gating as notificationEnabled, for the ringtone (group 1) and alarm (group 3) menu
     * items. The ringtone item also needs a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * The request type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer. -1 in either field means nothing is pending. They survive the permission or settings
     * round trip and are cleared once that round trip is answered or cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sets the track as a ringtone, notification or alarm sound once external storage write
     * permission is granted. With the permission already granted it calls setTrackAsSound at once.
     * Otherwise it asks, after an explanation dialog if the platform advises one, passing the type
     * as the request code so onRequestPermissionsResult can pick the matching sound type.
     */
    private void requestPermissionAndSet(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio214252.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // The callback method gets the result of the request.
            }
        } else {

            // Request type to RingtoneManager constant: 1 is TYPE_RINGTONE, 2 is
            // TYPE_NOTIFICATION, 3 is TYPE_ALARM. Any other value does nothing but still clears
            // the pending fields below.
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean sFirstRun = true;

    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog shows them,
     * and onSaveInstanceState and onCreate carry them across recreation, so a rotated dialog comes
     * back with the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info ScrollView. It is saved only while the dialog is
     * showing, reset to 0 for each new track, and applied in onPrepareDialog through a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose statistics fetch failed with code -1 or -3.
     * onPrepareDialog skips fetching that URI again and shows the dialog without statistics. It is
     * volatile, so a write is visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before showing the progress dialog, saved as
     * a Parcelable, and cleared by showTrackInfo, by cancel, by an asset open failure or by
     * onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, whichever of the three kinds. It is kept so the progress dialog's
     * cancel and onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * One Toast reused by showToast, so a new mode message replaces the one still showing instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both buttons share one click listener, which must switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Back or an outside tap goes to cancelListener, so callers clear their
     * pending state in both places.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * serviceStarting becomes true as soon as bindService is called, before the connection
     * arrives. onStart binds only when both flags are false, which stops a second bind while the
     * first is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set by cacheConnection when AudioCacheService connects, cleared when it disconnects.
     */
    private boolean cacheServiceBound;

    /**
     * View references are looked up lazily and cached. onStop sets trackTitleView and seekBar to
     * null so they are found again after the layout may have been rebuilt, and playTrackAt does
     * the same for the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A running CacheSyncTask. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * When set, the first track is played as soon as both a playlist and the service exist,
     * whichever of refreshList or onServiceConnected sees both first. It is cleared in onCreate.
     */
    private boolean refreshPending;

    /**
     * Rotation reported by the default display in onCreate, or -1 if there was no display.
     */
    private int displayRotation = -1;

    /**
     * Asks Audio214252_PlaylistManager to load the saved playlist file. maxAgeMillis goes to the
     * manager as MAX_AGE_MILLISECS. The answer comes back as a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Start the playlist manager service
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.LOAD", null,
                this, Audio214252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214252_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of the track info flow, called from the fetch task callbacks. The task references
     * are cleared first, and the UI work is posted to handler so the dialogs are changed on the
     * handler's thread. The progress dialog is removed, the dialog fields are filled from the
     * item, the stream statistics and the tags, and DLG_TRACK_INFO is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        // Update the dialog
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String eol = System.getProperty("line.separator");

                    // If we got Shoutcast track info
                    if (info != null && info != ShoutcastInfo.empty()) {

                        // Get the best title we can find
                        if (info.getSongTitle().length() > 0) {
                            // The stream's current song goes under the item title after two line
                            // separators. For example, "Radio" with song "Tune" becomes "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Say whether the stream is online or not
                        boolean isLive = info.status != 0;
                        // A status value other than 0 is shown as online and 0 as offline. The
                        // listener counts and the bit rate then follow, one per line.
                        trackInfoShoutcast = isLive ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // Show the audience sizes
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        // Show the bit rate
                        trackInfoShoutcast += eol + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the file's tags. Without tags they are
                    // blank, so onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI returns false, so
     * onPrepareDialog treats it like a known bad one and skips the fetch.
     */
    private boolean isDifferentFromLastBad (String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
     * whether the path AudioCacheService gives for the URI exists on disk.
     */
    private boolean cachedFileExists (String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Points the service at a new playlist while keeping it on the track it is already playing.
     * Callers assign the field playlist to newPlaylist before calling, so the matches check
     * compares the service's list with the new one. If the service's list is neither identical to
     * nor matching the new one, the service is playing some other list and is left alone. When the
     * service has no list, it is simply handed the new one.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Does nothing without a service or a new list. The static Playlist.reset call runs only
        // when the service already has a list.
        if (audioService != null && newPlaylist != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.reset();
                if (ps != newPlaylist) {
                    if ( ! ps.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is on as the current one
                    int pos = ps.getCurrentIndex();
                    // Re-aligns the current index when the service's list has no current index or
                    // its current item differs from what the player reports. Example: the player
                    // is on a track that sits at index 5 of the new list, so indexOf finds 5, or
                    // indexOfUri finds it by URI if identity fails, and setCurrentIndex(5) keeps
                    // the highlight on the playing track.
                    if (pos == -1 || ! AudioItem.areSame(ps.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            pos = newPlaylist.indexOf(current);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A track missing from the new list leaves pos at -1, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the player's current state, so savePlaylistState records the
                // real state under playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The write-settings grant exists from API 23 (M) on. Earlier versions report true, so the
     * ringtone flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Remembers the request, then offers the system write-settings screen for the package named in
     * the URI. onActivityResult checks the grant under REQ_CODE_WRITE_SETTINGS and re-runs
     * requestPermissionAndSet with the remembered type and row. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission (int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel (DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. The single Toast is created with empty text on first use
     * and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors for the controls and indicators. applyThemeColors, run from onCreate and
     * onToolbarSwatchReady, replaces them from the theme or from a given color. Until it does, the
     * indicators use these starting values.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * themeColor -1 means no explicit color, so primary comes from the toolbar_theme text color
     * when that attribute resolves, and otherwise keeps its previous value. Secondary starts equal
     * to primary and becomes the theme's inactive variant of it when the attribute resolves.
     * Buttons and time labels take primary. The shuffle and repeat indicators take secondary here,
     * but updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
     */
    private void applyThemeColors (int themeColor) {

        // Without a given color, take it from the toolbar theme
        if (themeColor == -1) {

            // See if we have a color style
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            // If we do have one, get its primary color
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        themeResId));
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary color defaults to the primary color
        secondaryColor = primaryColor;

        // See if we have a color style
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
                    themeResId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The next overrides give MivorioActivity this screen's analytics title and type, window color
     * and toolbar choices, parent class names and reachability.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214252_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One helper shared by every instance, because the field is static. isParentReachable asks it
     * with this activity and the "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    /**
     * Order of checks: external storage must be mounted, a playlist must exist, the index must be
     * valid with a non-null item, the item must not be a live stream, and ringtones also need a
     * phone radio. Each failed check shows a long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and later broadcasts its result to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound (int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Make sure we have a playlist to copy the item out of
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {

                    // Live streams can't be set as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio214252.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {

                        // Only permit ringtone setting on devices with phone radios
                        boolean enabled = true;
                        if ( ! hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio214252.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            enabled = false;
                        }

                        if (enabled) {
                            // Launch the ringtone setter in the background
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio214252.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio214252.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-visible name used in the error toasts. Only the three RingtoneManager types
     * are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName (int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Looks up the total time view only until it is found once. A layout without R.id.time_total
     * makes this do nothing.
     */
    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Player type read from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;


    /**
     * Plays a row. It marks the row current in the local list, hands the whole list to the service
     * with start position 0 and auto-play off, and sends the play action with TRACK_INDEX set to
     * the row. Nothing is sent when the adapter has no item at that row or the service is not
     * bound yet. If the binding is gone, the same intent is used to bind again. Otherwise the seek
     * bar is refreshed at once.
     */
    private void playTrackAt (int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Run the new playlist
        if (item != null && audioService != null) {

            // Set the new playlist
            audioService.setPlaylist(playlist);

            // Force the current position to zero.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected item
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio214252.this, audioService.getClass());

            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
            startService(intent);

            // Look the track title view up again
            trackTitleView = null;

            // Bind to the service if we're not bound yet
            if ( ! serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved with the instance state, and the receivers
     * compare it with the 'no track' string to decide whether to clear the title.
     */
    private String statusText;
    private boolean blinkVisible = false;

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": the type name lower-cased plus a suffix.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored, so playTrackAt only receives real indices.
     */
    @Override
    public final void onItemClick (int position) {

        if (position >= 0) {

            playTrackAt(position);

            // Analytics lookups
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title is still saved and
     * restored on recreation.
     */
    private void setTrackTitle (String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Passed to StringUtils.getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingInstance;
    /**
     * The playlist reaches the manager through its static setPlaylist, not the intent, so it must
     * be staged before startService. The intent carries only the target file name. The manager
     * answers with PLAYLIST_SAVED, which the receiver accepts without further action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.SAVE", null,
                this, Audio214252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214252_playlist.json");
        Audio214252_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The list this screen shows and controls. It may be the same object the service plays, after
     * onServiceConnected adopts the service's copy, and it is replaced when the manager loads or
     * expands a list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playerHolder;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager. It is restored
     * from saved state, and controls whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Rebuilds the playlist from the resource arrays through the manager. An expander carrying the
     * path, automatic mode, current modes and owner class is staged in the manager's static slot,
     * and the intent passes the ids of the four track arrays plus the file to save to afterwards.
     * The spinner shown here is cleared when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist () {

        // Create the new playlist
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio214252_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214252/playlist_691273_540217_214252";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214252_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214252_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214252_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214252_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214252_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214252_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored value that names no ShuffleMode
     * makes valueOf throw. The fallback to the playlist, then the service, then SEQUENTIAL applies
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Same pattern for REPEAT_MODE with default OFF. This preference wins over the playlist's own
     * mode, so a reloaded list takes the user's last choice.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Creates the adapter on the first call and afterwards only points it at the current playlist,
     * then scrolls to the row saved under listIndex by savePlaylistState. With a refresh pending
     * and both a playlist and the service present, the first track starts if the player is
     * stopped, or paused on some other list, and the flag is then cleared.
     */
    private void refreshList() {

        if (recyclerView != null) {

            // If there is no adapter yet,
            if (recyclerView.getAdapter() == null) {

                // Create a new one and attach it
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio214252));
            } else {

              // Update the adapter
              PlaylistAdapter adapter =
                      (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the most recent scroll position, if any
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }

            if (refreshPending) {
                if (playlist != null && audioService != null) {

                    boolean playingThis = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && ! playingThis)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {

            // Save the current list position and player state
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list. That is stored as 0 so refreshList scrolls to the top.
            if (listPos == -1) {
                listPos = 0;
            }

            // Uses the activity's own preferences, separate from the shared mode file. commit
            // writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listPos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, there is a local list, and the service's list matches
     * it. Most controls and broadcasts use it to decide between driving the service and moving the
     * local list.
     */
    private boolean isPlaylistPlaying () {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each menu item's group id is the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and its item id is the row. onContextItemSelected reads both back. Track info is
     * offered only when the row's item exists, and a null item gets the generic header.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, counts as having no radio.
     */
    private boolean hasPhoneRadio() {

        // Wi-Fi-only tablets report no phone type
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * shareMenuVisible decides whether the toolbar share item stays. shareEnabled decides whether
     * the per-row share action is offered and run.
     */
    private boolean shareMenuVisible = true;
    private boolean shareEnabled = true;

    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the info error paths use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Applies the mode to the service, the local list and the indicator, and stores it under
     * REPEAT_MODE so getRepeatMode returns it next time. The options menu passes null text, so
     * only the toolbar button shows a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {

        // Change the modes
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local list when shuffle is turned on. The service's list is shuffled separately
     * only when there is no local list or the two orders differ. When both refer to the same
     * object, as after onServiceConnected adopts the service's list, it has already been shuffled
     * once above. Turning shuffle off only changes the mode field.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode of the service's playlist too
        Playlist ps = null;
        if (audioService != null) {
            ps = audioService.getPlaylist();
        }
        if (ps != null) {
            ps.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! ps.hasSameOrder(playlist)) {
                    ps.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode to preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        // Notify the user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this list. Otherwise play is shown, even if some other list is
     * playing.
     */
    private void updatePlayPauseButtons (boolean playing) {

        // Show the pause button only if the service is playing our list
        boolean playingThis = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the bar again on every call. It is enabled only while the service plays this list.
     * With a prepared player it takes the duration as its maximum, shows the current and total
     * times with -1 shown as 0:00, and starts progressUpdater if audio is playing. Without a
     * matching list it is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekTo = audioService.getCurrentPosition();
                    if (seekTo != -1) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is playing. The time label
                // follows the thumb even when there is nothing to seek, and changes made by code
                // do not come back here as seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch (SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Before that the request is
     * kept in startProgressWhenReady, which onCreateOptionsMenu checks, and which is also saved
     * across recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a spinner for work
     * that is already done.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps its current drawable. SEQUENTIAL and any
     * other mode set the shuffle icon in secondaryColor, so the brighter tint means shuffle is on.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        // Set or clear the shuffle mode indicator
        if (indicator != null) {

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat icon in secondaryColor, ONE_TRACK uses the repeat-one
     * icon in primaryColor, and ALL_TRACKS uses the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order matters: super runs first, then the control stub is inflated so the buttons below can
     * be found and wired. The recycler view is set up before any path that calls refreshList.
     * Saved state is restored before choosing how to get the playlist, because the track info
     * flags decide the load's max age.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        ViewStub viewStub;
        ImageButton btn;

        super.onCreate(savedInstanceState);

        // Set the activity title
        setToolbarTitle(R.string.Audio214252_activity_title);

        // Find the place holder and inflate the play controls into it
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from the music_controls
            // layout, which onToolbarSwatchReady and the button lookups rely on.
            viewStub.setInflatedId(-1);

            // Inflate the resource.
            View result = viewStub.inflate();
            if (result == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Turn on the play and pause buttons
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
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get access to the recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the Activity is being recreated, restore its state
        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote. trackInfoPending is true when a fetch was
        // running or the info dialog was open, and it decides the max age passed to loadPlaylist
        // below.
        if (savedInstanceState != null) {

            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh spinner
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;

        // Unless the playlist manager is already loading or expanding the playlist
        if ( ! Audio214252_PlaylistManager.isLoadingOrExpanding(this)) {

            // Reached when the manager is neither loading nor expanding. If the resource arrays
            // describe an expandable list, the saved copy is loaded through the manager and the
            // refresh item is enabled. Otherwise the list is built in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214252_track_types,
                    R.array.Audio214252_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // Max age is 86400000 ms, which is 24 hours, when no track info is showing or
                // pending. With track info showing or pending, 0 is passed instead.
                loadPlaylist( ! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
            } else {
                // Create a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A simple list is built straight from the four track arrays with the saved modes.
                // The manager is not involved, so refreshList can show it immediately.
                expander.path = "Audio214252/playlist_691273_540217_214252";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio214252_track_files, R.array.Audio214252_track_titles,
                        R.array.Audio214252_track_descriptions, R.array.Audio214252_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // For simple playlists, the manager service is not involved, so set up the
                // list immediately.
                refreshList();
            }
        } else {
            // The manager is busy, so its result will arrive as a broadcast once the receiver is
            // registered in onStart. A fresh launch works out the expandable flags again, and a
            // recreated activity keeps the ones it restored.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio214252_track_types,
                                R.array.Audio214252_track_files);
            }

            // Show the spinner if we were expanding when we went away
            if (Audio214252_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow volume to be controlled using the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the advertisement
        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display can be missing, in which case displayRotation stays -1.
        Display disp = windowMgr.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when shareMenuVisible is
     * false. The refresh item is kept only for expandable lists, and any spinner deferred by
     * showRefreshAction is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }

        // Get access to the refresh menu item
        if (needRefreshAction) {
          refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Key names must match the reads in onCreate, including the "LastBad7Html" key. The scroll
     * offset is saved only while the track info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            // Save the track info scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh spinner state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground,
     * before it can be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds to AudioService with the START action unless a binding exists
     * or is on its way, and registers the three receivers. From API 33 (TIRAMISU) on they are
     * registered as not exported. Each receiver field is non-null exactly while it is registered,
     * which keeps onStop's unregister calls balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we're not bound or binding yet
        if ( ! serviceBound && ! serviceStarting) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null,
                    Audio214252.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            // bindService returns false when the service cannot be bound, so serviceStarting stays
            // false and the next onStart tries again.
            serviceStarting = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // If we are not receiving broadcasts,
        if (audioServiceReceiver == null) {

            // Set up to receive broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        // If we are not monitoring our ringtone status, set the receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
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

        // Set up to receive playlist manager status
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214252.PlaylistManager.broadcast.ERROR");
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

        // Shows the seek bar state right away if the service was already bound. Otherwise
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves the expandable list unless the manager is saving or expanding it. Then it cancels the
     * cache sync, unbinds, and unregisters each receiver while setting its field to null so
     * onStart can register again. It also drops the cached title and seek bar views and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is saving or expanding it
        if (playlistExpandable &&
                ! Audio214252_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop listening for audio service messages
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Not monitoring ringtone status
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Not monitoring playlist manager status
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and stops blinking, so neither touches the activity after it
     * is destroyed. It also drops the service reference, which onServiceDisconnected does not.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the remembered
     * request through requestPermissionAndSet, which then asks for storage permission if needed. A
     * refusal clears the pending request.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // If there was a request and track number waiting, respond to it again
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // No longer waiting
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row, as built by onCreateItemContextMenu. Groups 1 to 3 set a sound after
     * the write-settings and storage steps. 4 shares, 6 fetches track info, 11 and 12 download
     * with and without auto-play, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
     * restarts the track and resets its cached size, and 19 deletes the cached item. An item id of
     * -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean ok = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {

                        // Write-settings comes first. Only with it granted does
                        // requestPermissionAndSet check storage permission and set the sound.
                        if (canWriteSettings()) {
                            requestPermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {

                        if (canWriteSettings()) {
                            requestPermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {

                        if (canWriteSettings()) {
                            requestPermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // If the user wants a share
                    if (shareEnabled) {
                        String msg = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // An item without title or URI gives an empty label, so the share
                                // falls back to "listening to" plus the app name.
                                msg = buildTrackLabel(selectedItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            StringUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio214252.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio214252.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // If we got an intent, share it
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            // Get the track info on a background thread
                            gettingTrackInfoItem = selectedItem;
                            // Showing the progress dialog is what starts the fetch:
                            // onPrepareDialog reads gettingTrackInfoItem and launches the matching
                            // task.
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:

                    // Download the track, and play it when done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // With the cache service bound, the download request is made directly.
                        // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying
                        // the URI and AUTOPLAY true. Live streams and items that are not
                        // downloadable are skipped.
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics lookups
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        // If not a live stream, download the file
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);

                    // Analytics lookups
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pausing from a row acts only when that row is the current track of the list
                    // the service is playing, so pausing any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio214252.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio214252.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {

                        boolean changed;
                        // On the current track of the playing list it seeks back to 0. In both
                        // that case and the case of any other row with the cache service bound,
                        // the row's cached size is reset to 0. The list is redrawn at once because
                        // the service may send no broadcast for these changes.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            // Go back to the beginning of this track
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // (We may get no broadcast from the service, so refresh now)
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    ok = super.onContextItemSelected(item);
                    break;
            }
        } else {  // Unknown position
            ok = super.onContextItemSelected(item);
        }

        return ok;
    }

    // Make sure the shuffle and repeat menu items are checked correctly
    // every time the menu is opened.
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the 'on' item.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unknown repeat mode checks 'off', the same as OFF.
                switch (repeatMode) {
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
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here. The shuffle items, repeat items without a playlist,
     * and unknown ids set ok to false, so they also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean ok = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";
                // With a prepared player, the share text is the now-playing text, unless that is
                // the 'no track' string, followed by the link of a remote current item. Otherwise
                // it is the label of the list's current item, and an empty result becomes
                // "listening to" plus the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {

                        // Add the item's link
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StringUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ok = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ok = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.goto_current_track:

                // Show a toast: no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio214252.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The list position and state are saved before expanding, so refreshList can scroll
            // back to the same row when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                // Analytics lookups
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                ok = false;
                break;
        }
        if (ok) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The request codes 1 to 3 are the request types passed by requestPermissionAndSet, so each
     * maps back to its sound type and uses the remembered row. An empty result array means the
     * request was cancelled, and nothing is set. The pending fields are cleared after every
     * result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission has been granted
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * When the activity comes back from stopped, an expandable list is brought up to date from the
     * manager's stored status: EXPANDED expands again, SAVED loads with the 24-hour max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            // Get the current playlist status
            PlaylistStatus status = Audio214252_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * -1 means no suggested color, which leaves the toolbar and control box alone. Otherwise the
     * control box takes the toolbar color. The text and icon colors are updated either way from
     * bodyTextColor, which may itself be -1 and then resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int suggestedColor, int bodyTextColor) {

        // If we're not just going with the default toolbar settings,
        if (suggestedColor != -1) {

            // Set our toolbar color to the suggestion
            toolbarColor = suggestedColor;

            // Also set the control box color to the same color
            LinearLayout controlBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBox != null) {
                controlBox.setBackgroundColor(toolbarColor);
            }
        }

        // Set up our text colors
        applyThemeColors(bodyTextColor);
    }

    /**
     * Runs before each display of a managed dialog. For DLG_TRACK_INFO it copies the trackInfo
     * fields into the view built by onCreateDialog, hiding each heading, rule and text whose value
     * is null or empty. For DLG_GETTING_TRACK_INFO it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // Update the title text
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // A null or empty title shows the 'no title' text instead of leaving the
                    // heading blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show or hide the Artist section
                View subtitleView = trackInfoView.findViewById(R.id.artist_heading);
                View subtitleLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView subtitleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setText(trackInfoArtist);
                        subtitleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.GONE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.GONE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the Album section
                subtitleView = trackInfoView.findViewById(R.id.album_heading);
                subtitleLineView = trackInfoView.findViewById(R.id.album_line);
                subtitleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setText(trackInfoAlbum);
                        subtitleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.GONE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.GONE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the Year section
                subtitleView = trackInfoView.findViewById(R.id.year_heading);
                subtitleLineView = trackInfoView.findViewById(R.id.year_line);
                subtitleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setText(trackInfoYear);
                        subtitleTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.GONE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.GONE);
                    }
                    if (subtitleTextView != null) {
                        subtitleTextView.setVisibility(View.GONE);
                    }
                }

                // Fill in the streaming statistics, if any
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show or hide the description section
                subtitleView = trackInfoView.findViewById(R.id.description_heading);
                subtitleLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.VISIBLE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position if any
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out. Scrolling right away would be limited by the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0,  trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (subtitleView != null) {
                        subtitleView.setVisibility(View.GONE);
                    }
                    if (subtitleLineView != null) {
                        subtitleLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DLG_GETTING_TRACK_INFO) {

            // Start fetching the track info on a background task
            final AudioItem item = gettingTrackInfoItem;
            // A live stream gets its statistics from HtmlFetchTask unless its URI is the last bad
            // one. An asset file is read by AssetInfoTask, and any other file by StreamInfoTask.
            // Every success and handled error path ends in showTrackInfo, which closes the
            // progress dialog.
            if (item != null) {

                if (item.type.isLiveStream()) {

                    // If the address is not the last bad one,
                    if (isDifferentFromLastBad(item.uri)) {

                        // Create the task that will provide the streaming statistics
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.ResultListener li = new HtmlFetchTask.ResultListener() {
                            public final void onResult (ShoutcastInfo info) {
                                showTrackInfo(item, info, null);
                            }

                            public final void onError (String url, int code) {
                                // Only codes -1 and -3 mark the URI as bad. Other errors still
                                // show the dialog without statistics, but the next request for the
                                // same URI tries the fetch again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty(), null);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(li);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {

                        // It's a bad one.
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {

                    // Not a live stream so ignore the streaming statistics
                    gettingTrackInfoItem = item;
                    TrackInfoListener li =
                            new TrackInfoListener() {
                        public final void onTrackInfo (TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }
                    };

                    // If the file is an asset, read its info from the asset
                    if (item.isAsset()) {
                        AssetInfoTask infoTask =
                                new AssetInfoTask(li);
                        trackInfoTask = infoTask;

                        // Add the given path to the path in the playlist
                        try {

                            // The URI is taken as relative to the playlist folder inside the
                            // assets. For example, folder "music" and URI "a.mp3" open
                            // "music/a.mp3". A null or empty folder leaves the URI as it is.
                            String pathName = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && ! "".equals(playlistFolder)) {
                                pathName = playlistFolder + "/" + pathName;
                            }
                            infoTask.execute(getAssets().openFd(pathName));

                        } catch (IOException e) {
                            // If openFd fails, the task and item references are cleared and a
                            // toast naming the URI is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // Post it if we have a handler
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        // Tell the user we have failed to read the asset
                                        Toast.makeText(Audio214252.this,
                                                getString(R.string.error_getting_asset_track_info,
                                                        item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {

                        // Otherwise read the track info from the stream
                        StreamInfoTask streamTask = new StreamInfoTask(li);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {

                // Post it if we have a handler
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            // Tell user we have an unexpected error
                            Toast.makeText(Audio214252.this,
                                    getString(R.string.could_not_find_selected_track_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets the layout that holds the music_controls stub, the recycler view and the ad container
     * that onCreate looks up.
     */
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * The track info layout is inflated when the dialog is created and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the
     * dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dlg;

        switch (id) {
            case DLG_TRACK_INFO:

                // Inflate the track info screen content
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                // Build the track info dialog
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {

                                // Clear the track info request
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {

                            // Clear the track info request
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;
                break;

            case DLG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a fresh one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // Remove this dialog so it's created fresh next time
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the control buttons. Play, pause and stop become service intents. Previous and next
     * go to the service while it plays this list, and otherwise move the local current index and
     * redraw the rows. The shuffle button toggles the mode, and the repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                  if (audioService != null) {

                      // Set the new playlist
                      audioService.setPlaylist(playlist);

                      // Force the current position to zero.
                      audioService.startPosition = 0;

                      final Intent intent = new Intent(audioService.getPlayAction(),
                              null, Audio214252.this, audioService.getClass());
                      // Plays from the local list's current index, or index 0 when there is no
                      // local list. The list itself is given to the service first, so the index
                      // refers to it.
                      int trackIndex = 0;
                      if (playlist != null) {
                          trackIndex = playlist.getCurrentIndex();
                      }
                      intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                              trackIndex);
                      intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE",
                              0);
                      startService(intent);

                      // Analytics lookups
                      getAudioEventName();
                      getActivityTitleForAnalytics();
                  }
                  break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio214252.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio214252.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // If the service is playing this list, the service picks the previous track.
                    // Otherwise only the local highlight moves, and no playback starts.
                    if (isPlaylistPlaying()) {

                        // Let the service move to the previous track
                        final Intent intent = new Intent(audioService.getPreviousAction(),
                                null, Audio214252.this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio214252.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {

                        // Let the service move to the next track
                        final Intent intent = new Intent(audioService.getNextAction(),
                                null, Audio214252.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio214252.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode =
                            getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {

                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =
                            getRepeatMode();
                    switch(repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheConnection. CacheSyncTask and the cache context actions use it directly when
     * present. Otherwise the download and delete actions start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Non-null only while registered, from onStart to onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

}
