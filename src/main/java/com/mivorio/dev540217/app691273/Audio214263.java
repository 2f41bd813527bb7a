/*
 * Drives an audio playlist screen: a list of tracks plus play, pause, previous, next, shuffle and
 * repeat controls, with playback done by a bound AudioService and downloads by AudioCacheService.
 * The playlist is built from resource arrays here, or loaded, expanded and saved by
 * Audio214263_PlaylistManager, which replies through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds to the audio service and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so every receiver reference is null outside that
 * window. The service reports state, position and titles by broadcast to AudioServiceReceiver,
 * which acts only while the service holds a playlist matching this one. Shuffle and repeat modes
 * are kept in shared preferences and applied to both the activity's and the service's playlist.
 * Context menu actions are chosen by group id, and the track info flow shows progress dialog 3,
 * fetches data in a task, then shows dialog 2.
 */
package com.mivorio.dev540217.app691273;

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
 * The activity is its own click, item click and context menu listener, and refreshList passes it
 * three times to PlaylistAdapter for those roles.
 */
public class Audio214263 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  // Track information
  String trackTitle;
  /**
   * The track info fields are filled by showTrackInfo, written to and read from the saved instance
   * state, and read by onPrepareDialog when dialog 2 is shown; a null or empty value hides that
   * section of the dialog.
   */
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState
   * only while the dialog is shown, reset to 0 for each new info result, and reapplied by a posted
   * scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;

  // Stream URL compared against before resolving track info
  volatile String lastBadHtml;

  // List and playlist
  protected RecyclerView recyclerView;
  /**
   * Used by refreshList to scroll to the listIndex preference and by savePlaylistState to store
   * the first fully visible row.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's playlist. It is replaced by the service's instance when the two match on
   * connect, and by the manager's current playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED. It is
   * null until one of those happens or onCreate builds it from resources.
   */
  private Playlist playlist;

  // Cache service
  private AudioCacheService cacheService;
  /**
   * cacheBound follows the cache connection's callbacks; cacheService stays null until that
   * connection reports in, and most cache actions below fall back to intents when it is null.
   */
  private boolean cacheBound;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader cacheLoader;

  // Service connection and receiver
  private AudioService audioService;
  /**
   * serviceBound turns true in onServiceConnected. serviceBinding marks a bind request in flight,
   * so onStart does not bind twice and onStop still unbinds a connection that has not reported in
   * yet.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it and
   * sets it to null.
   */
  private AudioServiceReceiver audioServiceReceiver;

  // Playlist manager receiver
  private PlaylistManagerReceiver playlistReceiver;

  // Ringtone service receiver
  private SetRingtoneReceiver ringtoneReceiver;

  // Cache sync task
  private CacheSyncTask cacheSyncTask;

  // Text shown as track title
  private String statusText;

  // Player type
  private PlayerType playerType = PlayerType.STREAM;

  // Menu item for refreshing the playlist
  private MenuItem refreshMenuItem;

  // Where to auto-save playlist
  private static final String PLAYLIST_FILENAME = "Audio214263_playlist.json";

  // Playlist name in assets
  private static final String PLAYLIST_ASSET = "playlist_691273_540217_214263";

  // Refresh action visibility
  private boolean needRefreshAction;

  // Show refresh progress when the menu item is ready
  private boolean startProgressWhenReady;

  // Single toast
  private Toast toast = null;

  // Theme colors
  int themeColorIndex = -1;
  /**
   * Both theme colors start at the same constant and are overwritten by applyThemeColors, called
   * from onCreate with -1 and from onToolbarSwatchReady with the body text color.
   */
  private int themeColor = -536870913;
  private int themeAccentColor = -536870913;

  // UI
  private ImageButton playButton;
  /**
   * Play and pause buttons are looked up lazily and shown one at a time by updatePlayPauseButtons.
   */
  private ImageButton pauseButton;

  // Views for currently played track
  private TextView trackTitleView;
  /**
   * The time views and seek bar are found lazily by their setters; onStop nulls trackTitleView and
   * seekBar so later calls look them up again.
   */
  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  // Track info dialog views
  private View trackInfoView;
  /**
   * True while dialog 2 is meant to be on screen. The dialog's OK and cancel listeners clear it,
   * and it is saved so a recreated activity refills the restored dialog.
   */
  boolean showingTrackInfo;

  // Track info task
  TrackInfoTask infoTask;
  /**
   * pendingItem is the item whose info is being fetched and infoTask the task doing it. Both are
   * non-null while dialog 3 waits and both are cleared by showTrackInfo; pendingItem is also saved
   * as a parcelable across recreation.
   */
  AudioItem pendingItem;

  // Playlist can be expanded
  private boolean playlistExpandable;

  // Leaving activity flag
  private boolean leavingActivity;

  // Play first track once the service is connected
  private boolean refreshPending;

  // Context menu and share options
  private boolean ringtoneAllowed = false;
  /**
   * These flags gate the context menu: ringtone, notification and alarm options start off and
   * share starts on. onCreateItemContextMenu and onContextItemSelected both test them, and
   * shareInMenu decides whether the toolbar keeps its share item.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareInMenu = true;

  // Blinking state of the current time view
  private boolean blinkVisible = false;

  /**
   * Created on the main thread with the activity, so runnables posted from task callbacks run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  private static boolean enabled = true;
  /**
   * Shared by every instance; used only by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  // Orientation
  @SuppressWarnings("FieldCanBeLocal")
  private int rotation = -1;

  // Pending ringtone request
  private int pendingRequestCode = -1;
  /**
   * pendingRequestCode holds the action (1 ringtone, 2 notification, 3 alarm), which is also the
   * storage permission request code; pendingRequestType holds the playlist index. Both are -1 when
   * no request is pending and are reset after every outcome.
   */
  private int pendingRequestType = -1;

  // Syncs the cache states of the playlist items with the cached files and the player
  private final class CacheSyncTask extends AsyncTask {
    /**
     * Holds the activity for the task's lifetime; all reads of playlist, cacheService and
     * audioService go through it.
     */
    Audio214263 activity;

    /**
     * Runs off the main thread and returns a Boolean telling whether any cache entry's status or
     * downloaded flag was changed. With a service, each playlist item with a cache entry has a
     * stale downloaded flag cleared, is queued for download, or has a leftover PLAYING or
     * STREAMING state dropped to STOPPED; the service's current track then gets STREAMING, PLAYING
     * or PAUSED. Without a service only the downloaded flags are checked.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed;
      if (this.activity.playlist != null && this.activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        AudioService as = this.activity.audioService;
        if (as != null) {
          // Update current status, if any
          boolean currentPlaylist = this.activity.playlist.matches(as.getPlaylist());
          AudioItem currentItem;
          // When the service holds another playlist, currentItem is AudioItem.empty(); the status
          // update below also requires currentPlaylist, so no item gets a playing state in that
          // case.
          if (currentPlaylist) {
            currentItem = as.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each pass, so cancel(true) from onStop stops it between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              if (this.activity.cacheService.hasItem(fileName)) {
                CacheItem ci = this.activity.cacheService.getItem(fileName);
                // A downloaded flag survives only when caching is enabled and the cached file
                // exists. Example: caching switched off with the file still on disk clears the
                // flag and sets changed.
                if (ci.downloaded && !(cacheEnabled && this.activity.isCachedFileAvailable(fileName))) {
                  // Cached file is not usable
                  this.activity.cacheService.setDownloaded(fileName, false);
                  changed = true;
                }
                CacheItem.Status state = ci.status;
                // Only QUEUED entries start downloading, and only with auto download on, a
                // downloadable item and a non-live type. A queued entry never reaches the else
                // branch while auto download is on, so its status is not reset there.
                if (downloadQueued && state == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // Start downloading
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                    && (!currentPlaylist || !currentTrack)) {
                  // Not the track the service is playing
                  this.activity.cacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // This step runs whether or not the item had a cache entry above, so the service's
              // current track always gets its status written.
              if (currentPlaylist && currentTrack) {
                // A current track that is neither playing nor paused keeps its status, and changed
                // stays as it was.
                if (as.isPlaying()) {
                  if (as.isStreaming()) {
                    // Streaming
                    this.activity.cacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                    changed = true;
                  } else {
                    // Playing
                    this.activity.cacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                    changed = true;
                  }
                } else if (as.isPaused()) {
                  // Paused
                  this.activity.cacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No service, only check the cached files
          int count = this.activity.playlist.size();
          changed = false;
          // Same cancellable loop as above, but only the downloaded check applies because there is
          // no playback state to copy.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              if (this.activity.cacheService.hasItem(fileName)
                  && this.activity.cacheService.getItem(fileName).downloaded
                  && !(cacheEnabled && this.activity.isCachedFileAvailable(fileName))) {
                this.activity.cacheService.setDownloaded(fileName, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return changed;
    }

    /**
     * Runs on the main thread. A cancelled task or an unchanged result leaves the list alone;
     * otherwise every row is rebound by notifyDataSetChanged.
     */
    @Override
    protected void onPostExecute(Object result) {
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        if (this.activity.recyclerView != null) {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Each task instance needs its own activity reference, since AsyncTask can execute only once.
     */
    CacheSyncTask(Audio214263 activity) {
      this.activity = activity;
    }
  }

  // Service connection between activity and service
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs on the main thread once bindService succeeds. It takes the service out of the binder
    // wrapper, syncs the seek bar, resolves whose playlist to keep, runs any pending first-track
    // play and redraws the mode indicators.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Pull a reference to the service out of the wrapper
      Audio214263.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      // serviceBinding is left set; onStop clears both flags when it unbinds.
      Audio214263.this.serviceBound = true;

      // Sync seekbar with service state
      Audio214263.this.updateSeekBar();

      // If service is paused, start the blinking current time view
      if (Audio214263.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        // Matches the Paused broadcast, which also starts the blinker, so a screen opened on a
        // paused player blinks at once.
        if (Audio214263.this.blinker != null) {
          Audio214263.this.blinker.start();
        }
      }

      // Update service's playlist
      if (Audio214263.this.playlist != null && Audio214263.this.audioService != null) {
        // Get service's playlist
        Playlist servicePlaylist = Audio214263.this.audioService.getPlaylist();
        // A service with no playlist or an empty one gets this activity's list, with startPosition
        // 0 and autoplay off.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          Audio214263.this.audioService.setPlaylist(Audio214263.this.playlist);
          Audio214263.this.audioService.startPosition = 0;
          Audio214263.this.audioService.setAutoPlay(false);
        } else {
          // Use the service's playlist if it is the same one
          if (Audio214263.this.playlist.matches(servicePlaylist)) {
            // When both describe the same playlist, the activity adopts the service's instance and
            // the adapter is switched to it, so the rows show the service's copy; a different
            // playlist in the service is left untouched.
            Audio214263.this.playlist = servicePlaylist;
            Audio214263.this.audioService.startPosition = 0;
            Audio214263.this.audioService.setAutoPlay(false);
            // Get the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) Audio214263.this.recyclerView.getAdapter();
            // The cast assumes refreshList set a PlaylistAdapter; recyclerView itself is set in
            // onCreate, before onStart starts any bind.
            if (adapter != null) {
              // Update adapter with new playlist
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Check for pending refresh
        if (Audio214263.this.refreshPending) {
          // A pending refresh plays the first track now that the service exists, then clears the
          // flag so it runs once.
          Audio214263.this.playTrackAt(0);
          Audio214263.this.refreshPending = false;
        }
      }

      // Update indicators
      Audio214263.this.updateShuffleIndicator(Audio214263.this.getShuffleMode());
      Audio214263.this.updateRepeatIndicator(Audio214263.this.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy nulls it.
      Audio214263.this.serviceBound = false;
    }
  };  // service connection

  // Cache service connection
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Pull a reference to the service out of the wrapper
      Audio214263.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      // cacheService is set before requestLoad is called, so the load request goes to the service
      // just connected.
      Audio214263.this.cacheBound = true;
      // The service is asked to load this activity's cache file as soon as it connects.
      Audio214263.this.cacheService.requestLoad("Audio214263_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Audio214263.this.cacheBound = false;
      // The loader is dropped with the binding.
      Audio214263.this.cacheLoader = null;
    }
  };

  // Blinker
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // Each tick applies blinkVisible and then flips it, so the current time view alternates
    // between visible and invisible; the tick rate comes from BlinkTimer.
    @Override
    public void run() {
      // Without a time view nothing changes, not even the flag, so the phase resumes where it was
      // once the view exists.
      if (Audio214263.this.currentTimeView != null) {
        if (Audio214263.this.blinkVisible) {
          Audio214263.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio214263.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The Stopped, Playing and Preparing branches stop the blinker and force the view visible,
        // so it never stays hidden after a pause ends.
        Audio214263.this.blinkVisible = !Audio214263.this.blinkVisible;
      }
    }
  });

  // Seek runnable
  private Runnable seekRunnable = new Runnable() {
    // Refreshes the seek bar and time text from the service, then reschedules itself on the seek
    // bar every 1000 ms while the service reports playing. It ends on its own once playback stops,
    // the service reference is gone, or onStop has nulled seekBar.
    @Override
    public void run() {
      if (Audio214263.this.audioService != null) {
        if (Audio214263.this.seekBar != null) {
          // Set progress and current time
          int pos = Audio214263.this.audioService.getCurrentPosition();
          // A position of -1 is treated as unknown.
          if (pos != -1) {
            Audio214263.this.seekBar.setProgress(pos);
            Audio214263.this.setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            // SeekBar clamps a progress of -1 to its minimum, and the time shows 0:00.
            Audio214263.this.seekBar.setProgress(pos);
            Audio214263.this.setCurrentTimeText("0:00");
          }

          // Repeat until service stops playing
          if (Audio214263.this.audioService.isPlaying()) {
            // postDelayed on the seek bar ties the repeat to that view's message queue.
            Audio214263.this.seekBar.postDelayed(Audio214263.this.seekRunnable, 1000L);
          }
        }
      }
    }
  };

  // Receiver for local audio service messages
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Runs on the main thread for each broadcast matched by the filter registered in onStart.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every action is ignored unless the service's playlist matches this one; TRACK_CHANGED is
      // in the filter but has no branch below, so it is dropped too.
      if (Audio214263.this.isServicePlayingThisPlaylist()) {
        if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
          // Update state and UI
          String stateStr = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws IllegalArgumentException for a state name that is not a
          // PlaybackState and NullPointerException when the STATE extra is missing.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
          switch (state) {
            // Stopped resets the position to 0:00, shows the play button, stops the blinker and
            // clears the title.
            case Stopped:
              // Update time view and seekbar
              if (Audio214263.this.seekBar == null) {
                // The seek bar may have been nulled by onStop, so it is found again before use.
                Audio214263.this.seekBar = (SeekBar) Audio214263.this.findViewById(R.id.seekbar);
              }
              if (Audio214263.this.seekBar != null) {
                Audio214263.this.seekBar.setProgress(0);
              }
              Audio214263.this.setCurrentTimeText("0:00");

              // Update the UI
              Audio214263.this.updatePlayPauseButtons(false);

              // Stop the blinker
              if (Audio214263.this.blinker != null && Audio214263.this.currentTimeView != null) {
                Audio214263.this.blinker.stop();
                Audio214263.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              // Clear the title unless it is the "no track" text
              if (Audio214263.this.statusText != null &&
                  !Audio214263.this.statusText.equals(Audio214263.this.getString(R.string.no_track))) {
                // The title is cleared only when it is not already the no_track text, so a "no
                // track" message stays visible after a stop.
                Audio214263.this.setTitleText("");
              }
              break;
            // Playing resyncs the seek bar, which also restarts the once-a-second refresh, and
            // shows the pause button.
            case Playing:
              // Sync seekbar
              Audio214263.this.updateSeekBar();

              // Update the UI
              Audio214263.this.updatePlayPauseButtons(true);

              // Stop the blinker
              if (Audio214263.this.blinker != null && Audio214263.this.currentTimeView != null) {
                Audio214263.this.blinker.stop();
                Audio214263.this.currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Preparing shows the service's title straight away and puts the position back to 0:00
            // until the track starts.
            case Preparing:
              // Show the title from the service
              if (Audio214263.this.audioService != null) {
                Audio214263.this.setTitleText(Audio214263.this.audioService.getNowPlayingText());
              }

              // Update the UI
              Audio214263.this.updatePlayPauseButtons(true);

              // Stop the blinker
              if (Audio214263.this.blinker != null && Audio214263.this.currentTimeView != null) {
                Audio214263.this.blinker.stop();
                Audio214263.this.currentTimeView.setVisibility(View.VISIBLE);
              }

              // Set seekbar and time view to beginning
              if (Audio214263.this.seekBar != null) {
                Audio214263.this.seekBar.setProgress(0);
              }
              Audio214263.this.setCurrentTimeText("0:00");
              break;
            // Paused keeps the last position on screen and makes it blink.
            case Paused:
              // Update the UI
              Audio214263.this.updatePlayPauseButtons(false);

              // Start the blinker
              if (Audio214263.this.blinker != null) {
                Audio214263.this.blinker.start();
              }
              break;
            default:
              break;
          }

          // Update text in list
          RecyclerView.Adapter adapter = Audio214263.this.recyclerView.getAdapter();
          // Every state change rebinds all rows so their status markers follow the service.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
          // Set seek position
          if (Audio214263.this.seekBar != null) {
            // The position extra defaults to 0 when absent.
            int pos = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
            Audio214263.this.seekBar.setProgress(pos);
            Audio214263.this.setCurrentTimeText(TimeFormatter.format(pos));
          }
        } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Set text directly from service
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
          // An empty or missing title falls back to the no_track text.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = Audio214263.this.getString(R.string.no_track);
          } else {
            // Keep the title cleared while stopped
            if (Audio214263.this.audioService != null &&
                Audio214263.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                Audio214263.this.statusText != null &&
                !Audio214263.this.statusText.equals(Audio214263.this.getString(R.string.no_track))) {
              // While stopped, incoming text is blanked unless the current title is the no_track
              // text. Example: stopped with title "Song A" and incoming "Song B" leaves the title
              // empty, keeping the Stopped branch's cleared title.
              nowPlayingText = "";
            }
          }
          Audio214263.this.setTitleText(nowPlayingText);
        } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
          // Show the error message
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
          // A null message leaves the title as it was.
          if (errorMessage != null) {
            Audio214263.this.setTitleText(errorMessage);
          }
        }
      }
    }

  }  // AudioServiceReceiver


  // Receiver for the playlist manager service
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles the manager's results: LOADED and EXPANDED replace the playlist with the manager's
     * current one, NOT_LOADED starts an expand, SAVED needs nothing, and an ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The manager holds the result in its static current playlist; the broadcast only signals
      // that it is ready.
      if ("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Playlist load complete
        boolean updateService = Audio214263.this.audioService != null &&
                                (Audio214263.this.audioService.getPlaylist() == null ||
                                 Audio214263.this.audioService.getPlaylist().matches(Audio214263.this.playlist));

        // Load playlist, using current modes
        Playlist.RepeatMode repeatMode = Audio214263.this.getRepeatMode();
        // updateService is computed before this.playlist is replaced, so it compares the service's
        // list with the old activity list: true when the service has none or holds that same
        // playlist. The modes come from preferences, so the user's last choice overrides whatever
        // the file held.
        Playlist.ShuffleMode shuffleMode = Audio214263.this.getShuffleMode();
        // A null result leaves the current playlist and list unchanged.
        Playlist newPlaylist = Audio214263_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio214263.this.playlist = newPlaylist;
          Audio214263.this.playlist.repeatMode = repeatMode;
          Audio214263.this.playlist.shuffleMode = shuffleMode;

          // Update the service's playlist
          Audio214263.this.syncServicePlaylist(Audio214263.this.playlist);

          // Update the UI
          Audio214263.this.refreshList();
          Audio214263.this.updateShuffleIndicator(Audio214263.this.getShuffleMode());
          Audio214263.this.updateRepeatIndicator(Audio214263.this.getRepeatMode());

          // Save in case something changed
          Audio214263.this.savePlaylist();

          // syncServicePlaylist has already carried the service's current index over; this block
          // sets the list again with startPosition 0 whenever the service had none or held the old
          // one. The save just before stores any changes from the load.
          if (updateService) {
            Audio214263.this.audioService.setPlaylist(Audio214263.this.playlist);
            Audio214263.this.audioService.startPosition = 0;
          }

          // Update seekbar and blinker
          Audio214263.this.updateSeekBar();
          // The blinker is restarted only for a paused service that holds this playlist.
          if (Audio214263.this.audioService != null &&
              Audio214263.this.isServicePlayingThisPlaylist()) {
            if (Audio214263.this.audioService.getState() == AudioService.PlaybackState.Paused) {
              if (Audio214263.this.blinker != null) {
                Audio214263.this.blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the manager is asked to build one; expandPlaylist
        // also starts the refresh spinner.
        Audio214263.this.expandPlaylist();
      } else if ("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same updateService test as for a load, again taken before the playlist is swapped. No
        // save follows here because the expand request already asks the manager to save after
        // expanding.
        boolean updateService = Audio214263.this.audioService != null &&
                                (Audio214263.this.audioService.getPlaylist() == null ||
                                 Audio214263.this.audioService.getPlaylist().matches(Audio214263.this.playlist));

        // Playlist expand complete
        Playlist.RepeatMode repeatMode = Audio214263.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio214263.this.getShuffleMode();
        Playlist newPlaylist = Audio214263_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio214263.this.playlist = newPlaylist;
          Audio214263.this.playlist.repeatMode = repeatMode;
          Audio214263.this.playlist.shuffleMode = shuffleMode;

          // Update the service's playlist
          Audio214263.this.syncServicePlaylist(Audio214263.this.playlist);

          // Update the UI
          Audio214263.this.refreshList();
          Audio214263.this.updateShuffleIndicator(Audio214263.this.getShuffleMode());
          Audio214263.this.updateRepeatIndicator(Audio214263.this.getRepeatMode());

          // Update service
          if (updateService) {
            Audio214263.this.audioService.setPlaylist(Audio214263.this.playlist);
            Audio214263.this.audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager had no playlist to offer.
        Audio214263.this.hideRefreshAction();
      } else if ("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Playlist save complete, nothing to do
      } else if ("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Process error status
        String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws for a status string that is not a PlaylistStatus; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              Audio214263.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }  // PlaylistManagerReceiver

  // Receiver for the audio cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }  // AudioCacheServiceReceiver

  /**
   * Registered in onStart alongside the other receivers; both of the ringtone service's actions
   * are accepted and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Set ringtone - nothing needed here
      } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
        // Error - nothing needed here
      }
    }
  }

  // Show info on an item
  private void showTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
    // Clear handles
    this.infoTask = null;
    // Both handles are cleared first, so the progress dialog's cancel listener finds no task to
    // cancel once a result has arrived.
    this.pendingItem = null;

    // Show the dialog on the main thread
    if (this.handler != null) {
      final AudioItem localItem = item;
      final ShoutcastInfo localInfo = info;
      final TrackInfo localTags = tags;
      // Posting to the handler makes the dialog work run on the main thread whichever thread
      // delivered the result.
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          // Progress dialog 3 is removed rather than dismissed, so the next request builds it
          // again through onCreateDialog.
          Audio214263.this.removeDialog(3);
          // The identity check against ShoutcastInfo.empty() treats that value as no server data,
          // giving a plain title and no shoutcast section.
          if (localInfo != null && localInfo != ShoutcastInfo.empty()) {
            // String items
            String endl = System.getProperty("line.separator");
            // Example: item title "Radio X" with song title "Tune" gives "Radio X", two line
            // separators, then "Tune"; an empty song title leaves just "Radio X".
            if (localInfo.getSongTitle().length() > 0) {
              Audio214263.this.trackTitle = localItem.title + endl + endl +
                  localInfo.getSongTitle();
            } else {
              Audio214263.this.trackTitle = localItem.title;
            }
            // A status of 0 reads as offline and any other value as online; the listener counts,
            // peak, maximum and bitrate then fill the format strings, one per line.
            Audio214263.this.trackShoutcast = (localInfo.status != 0 ?
                Audio214263.this.getString(R.string.metadata_status_online) :
                Audio214263.this.getString(R.string.metadata_status_offline)) + endl +
                Audio214263.this.getString(R.string.metadata_current_listeners, localInfo.currentListeners, localInfo.uniqueListeners) + endl +
                Audio214263.this.getString(R.string.metadata_peak_listeners, localInfo.peakListeners) + endl +
                Audio214263.this.getString(R.string.metadata_max_listeners, localInfo.maxListeners) + endl +
                Audio214263.this.getString(R.string.metadata_bitrate, localInfo.bitrate);
          } else {
            Audio214263.this.trackTitle = localItem.title;
            Audio214263.this.trackShoutcast = "";
          }
          // Artist, album and year come from the file's tags. Without tags they stay empty, so
          // onPrepareDialog hides those sections.
          Audio214263.this.trackArtist = localTags != null ? localTags.artist : "";
          Audio214263.this.trackAlbum = localTags != null ? localTags.album : "";
          Audio214263.this.trackYear = localTags != null ? localTags.year : "";
          Audio214263.this.trackDescription = localItem.description;
          // Each new result starts the dialog at the top.
          Audio214263.this.trackInfoScrollY = 0;

          // Show the dialog
          Audio214263.this.showingTrackInfo = true;
          // showingTrackInfo is set before showDialog, because onPrepareDialog fills the view only
          // while it is true.
          Audio214263.this.showDialog(2);

          Audio214263.this.isDifferentFromLastHtml(localItem.uri);
        }
      });
    }
  }

  /* ContextMenuListener methods */

  // Build context menu for item
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int idx) {
    // Validate playlist and index
    if (this.playlist == null || !this.playlist.isValidIndex(idx)) {
      // An invalid index or a missing playlist adds nothing, so no menu options appear.
      return;
    }
    // Group ids here must match the cases in onContextItemSelected (6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share), and the item id carries the playlist index so the handler
    // knows which track was chosen.
    AudioItem item = this.playlist.getItem(idx);
    if (item != null) {
      // Set header title
      menu.setHeaderTitle(item.title);

      // Option to get track info
      menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Set as ringtone
    if (this.ringtoneAllowed && hasTelephony()) {
      // The ringtone option also needs telephony, as reported by hasTelephony.
      menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
    }

    // Set as notification
    if (this.notificationAllowed) {
      menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
    }

    // Set as alarm
    if (this.alarmAllowed) {
      menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
    }

    // Share now playing text
    if (this.shareAllowed) {
      menu.add(4, idx, 0, R.string.audio_context_menu_share);
    }
  }

  // On play selected
  @Override
  public void onItemClick(int idx) {
    // A negative index is ignored. playTrackAt sets the current index and starts the service; the
    // two analytics calls below only compute values.
    if (idx >= 0) {
      // Play audio
      playTrackAt(idx);

      // Analytics
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Get a name for this event, used for analytics events.
   */
  private static String getEventName() {
    // Gives "audio_event": "Audio" lower-cased, then "_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Indicate this is detail activity
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Query parent reachability
   */
  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper whether the parent is reachable for the "material" key.
    return Audio214263.activityHelper.isReachable(this, "material");
  }

  /**
   * Toolbar enabled
   * @return True if toolbar enabled
   */
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Get the activity title for analytics
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio214263_activity_title);
  }

  /**
   * Get the activity name for analytics
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Get the layout for this activity
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchTextColor, int bodyTextColor) {
    // A swatch color of -1 leaves the controls' background as it is; the body text color still
    // goes to applyThemeColors, where -1 picks the toolbar theme's text color.
    if (swatchTextColor != -1) {
      // Find the controls holder and recolor its background
      this.toolbarColor = swatchTextColor;
      // The controls holder is found by id each time; a missing view is skipped.
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(this.toolbarColor);
      }
    }

    // Set theme colors
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Last swatch color applied to the controls' background.
   */
  private int toolbarColor;

  /**
   * Create this activity.
   * @param savedInstanceState Saved instance state or null
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set when the saved state held an info request or a visible info dialog; that case passes a
    // max age of 0 to the playlist load instead of one day.
    boolean needTrackInfo = false;

    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio214263_activity_title);

    // Controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls are inflated into the stub only when the layout has one.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With an inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own layout.
      stub.setInflatedId(-1);
      View view = stub.inflate();
      // If inflation gives no view, the stub is hidden.
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play button
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    // Pause button
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

   // Previous button
    ImageButton ib = (ImageButton)findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    // Next button
    ib = (ImageButton)findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    // Shuffle indicator
    ib = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    // Repeat indicator
    ib = (ImageButton)findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    // Initialize the list
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that content changes do not alter its own size, so it
    // skips relayout on item changes.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // If saved instance, restore items
    if (savedInstanceState != null) {
      // Restores what onSaveInstanceState wrote; the keys here must match that method exactly.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // lastBadHtml comes back from the saved state, so a stream uri remembered before recreation
      // still skips the server fetch.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // Either an info request in flight or a visible info dialog counts as needing track info.
      needTrackInfo = this.pendingItem != null || this.showingTrackInfo;
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the title also restores statusText through setTitleText.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Reset playlist pending
    this.refreshPending = false;

    // Check if there's an existing playlist file
    if (!Audio214263_PlaylistManager.isLoadingOrExpanding(this)) {
      // Playlist file doesn't exist, do we need to expand it?
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio214263_track_types,
          R.array.Audio214263_track_files);
      // An expandable playlist is handled by the manager and gets the refresh action in the menu.
      if (this.playlistExpandable) {
        this.needRefreshAction = true;

        // Accept a saved playlist up to a day old, unless a track info dialog is being restored
        boolean saveAfterExpand = true;
        if (this.showingTrackInfo || needTrackInfo) {
          saveAfterExpand = false;
        }

        // Ask manager to load the playlist
        loadPlaylist(saveAfterExpand ? 86400000L : 0L);
      } else {
        // Create playlist manually
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // A non-expandable playlist is built here from the four resource arrays, with no manager
        // involved, and shown at once by refreshList.
        expander.path = "Audio214263/" + PLAYLIST_ASSET;
        expander = expander.fromResources(this,
            R.array.Audio214263_track_files,
            R.array.Audio214263_track_titles,
            R.array.Audio214263_track_descriptions,
            R.array.Audio214263_track_types);

        // Set behaviour parameters
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The modes built in come from the preferences, so the list opens in the user's last
        // shuffle and repeat state.
        this.playlist = expander.build();

        // Create (or recreate) list view
        refreshList();
      }
    } else {
      // Playlist file exists
      if (savedInstanceState == null) {
        // Only a fresh start recomputes expandability; a restored activity keeps the flags from
        // its saved state.
        this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio214263_track_types,
                R.array.Audio214263_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // A manager still expanding shows the spinner; its PLAYLIST_EXPANDED or ERROR broadcast
      // hides it again.
      if (Audio214263_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads go into the contentAdLayout container of this layout.
    AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Rotation
    final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }

    // Set default theme colors
    applyThemeColors(-1);
  }

  /**
   * Start this  activity.
   */
  @Override
  protected void onStart() {
    // Each start rebinds to the audio service, registers the three receivers and resyncs the seek
    // bar; onStop undoes all of it.
    super.onStart();

    // Get player type
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!this.serviceBound && !this.serviceBinding) {
      // The binding flag is set before bindService, so a second onStart or a playTrackAt while
      // waiting does not start another bind.
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // A receiver is created and registered only when none exists, which keeps each one registered
    // at most once between onStart and onStop.
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          this.registerReceiver(this.audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
      }
    }

    if (this.ringtoneReceiver == null) {
      // Create set ringtone intent filter and receiver
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          this.registerReceiver(this.ringtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          this.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
      }
    }

    // Create the playlist receiver
    if (this.playlistReceiver == null) {
      // Create filter
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          this.registerReceiver(this.playlistReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          this.registerReceiver(this.playlistReceiver, intentFilter);
        }
      }
    }

    // With no service connected yet this only disables the seek bar; onServiceConnected syncs it
    // again.
    updateSeekBar();
  }

  /**
   * Stop this activity.
   */
  @Override
  protected void onStop() {
    // Runs in reverse of onStart: saves the playlist, cancels the sync task, unbinds and
    // unregisters, then drops cached views.
    super.onStop();

    // Save the playlist unless the manager is still busy with it
    if (this.playlistExpandable) {
      if (!Audio214263_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Stop sync task
    if (this.cacheSyncTask != null) {
      // cancel(true) makes the sync loop stop at its next isCancelled check, and onPostExecute
      // will not run.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbind from the service
    if (this.serviceBound || this.serviceBinding) {
      // unbindService is only called when bound or binding, since unbinding a connection that is not
      // registered throws IllegalArgumentException.
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    // Tear down the receivers
    if (this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Drop view references
    this.trackTitleView = null;
    // Cleared so the setters find the views again later; a seekRunnable already queued exits once
    // it finds seekBar null.
    this.seekBar = null;

    // Hide refresh progress
    hideRefreshAction();
  }

  /**
   * Resume this activity.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Pause this activity.
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list position and playback state in the activity's own preferences on every
    // pause.
    savePlaylistState();
    this.leavingActivity = false;
  }

  /**
   * Destroy this activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancel track info task
    if (this.infoTask != null) {
      // An info task still running is cancelled so its callback does not show a dialog on a
      // finished activity.
      this.infoTask.cancel(true);
      this.infoTask = null;
    }

    // Clear remaining handles
    this.pendingItem = null;
    if (this.blinker != null) {
      this.blinker.stop();
    }
    // The service reference is dropped last, after the blinker stops.
    this.audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is being recreated for a configuration change; onPause resets it to
    // false.
    this.leavingActivity = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();

      // Expand or reload the playlist depending on its state
      PlaylistStatus status = Audio214263_PlaylistManager.readStatus(this);
      // An expanded playlist is expanded again; a saved one is reloaded if at most 86400000 ms
      // old, that is 24 × 60 × 60 × 1000, one day.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Save the instance state of this activity.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Store info of item being resolved, if any
    if (this.pendingItem != null) {
      // Stored only when non-null; onCreate reads null otherwise and no request counts as pending.
      savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    // The key must match the one read in onCreate.
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

    // Store track info state
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is stored only while the dialog is visible; otherwise no key is written
    // and onCreate reads the default 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      // Dialog is visible, save scroll position
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

    // Store refresh progress state
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    // Restoring this flag keeps onCreate from recomputing expandability after recreation.
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    // Status text
    savedInstanceState.putString("StatusText", this.statusText);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Create the options menu.
   * @param menu the Menu to inflate
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share
    if (this.shareInMenu) {
      // The share item is pinned to the toolbar with its icon; with shareInMenu false it is
      // removed from the menu.
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh item
    if (this.needRefreshAction) {
      // The refresh item is kept only when needed. If an expand began before the menu existed,
      // startProgressWhenReady makes showRefreshAction attach the spinner now.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Completes the menu through the base class helper with the same inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Respond to menu item selection.
   * @param item The menu item selected.
   * @return true if item was processed
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = false;
    switch (item.getItemId()) {
      case R.id.share:
        String shareText = "";
        // With a prepared service, the text is the service's now-playing title in listening_to,
        // plus the uri for a remote track. Example: title "Song" and remote uri "U" give the
        // listening_to text for "Song", then a space and "U".
        if (this.audioService != null && this.audioService.isPrepared()) {
          // Build text from the service's current track
          String trackTitle = this.audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null) {
            // Only remote items add their uri; a local track shares just its title.
            if (currentItem.isRemote()) {
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += currentItem.uri;
            }
          }
        } else {
          // Without a prepared service, the playlist's current item is described by
          // buildNowPlayingText.
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = buildNowPlayingText(this.playlist.getCurrentItem());
          }
        }
        // Nothing to share falls back to the listening_to text with the app name.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              StringUtils.getAppName(this, this.themeColorIndex));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(share);
        retVal = true;
        break;
      case R.id.stop:
        // Stop the service without unbinding from it
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        retVal = true;
        break;
      case R.id.refresh:
        // The list position is saved first, then the manager rebuilds the playlist; its EXPANDED
        // broadcast swaps the new list in.
        savePlaylistState();
        expandPlaylist();

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();

        retVal = true;
        break;
      case R.id.shuffle_mode_on:
        // The shuffle cases leave retVal false, so the item also goes to the superclass.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          retVal = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          retVal = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          retVal = true;
        }
        break;
      case R.id.goto_current_track:
        // Only a toast is shown for this item.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retVal = true;
        break;
    }
     return retVal || super.onOptionsItemSelected(item);
  }

  // On context menu selected
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean retVal;
    AudioItem audioItem;
    // The item id is the playlist index set in onCreateItemContextMenu; -1 goes to the superclass.
    // The group id picks the action, and every handled group returns true.
    int index = item.getItemId();
    if (index != -1) {
      switch(item.getGroupId()) {
        // Resets the item's cached size to 0. If it is the service's current track, playback is
        // also rewound to 0 with autoplay off; the list is redrawn whenever something was reset.
        case 18:
          // Reset the cached item
          if (this.audioService != null && this.playlist != null) {
            boolean playlistChanged;
            // A track counts as current only when the service holds this playlist and the index is
            // its current one.
            if (this.playlist.matches(this.audioService.getPlaylist()) &&
                this.playlist.isCurrentIndex(index)) {
              // Reset playback
              this.audioService.startPosition = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);

              if (this.cacheService != null) {
                this.cacheService.setItemSize(this.playlist.getUri(index), 0);
              }
              playlistChanged = true;
            } else if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.getUri(index), 0);
              playlistChanged = true;
            } else {
              playlistChanged = false;
            }

            // Update UI
            if (playlistChanged) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Remove downloaded item
          if (this.playlist != null) {
            // The item is deleted through the bound cache service, or through a DELETE intent
            // carrying its uri when none is bound.
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              // With a bound service the call is direct; otherwise startService starts the service
              // if needed and hands it the request.
              if (this.cacheService != null) {
                this.cacheService.deleteItem(audioItem.uri);
              } else {
                // Ask cache service to delete this item
                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
              }
            }
          }
          break;
        case 12:
          // Download
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable()) {
              // Live streams cannot be downloaded, so group 12 does nothing for them; the last
              // download argument (false here) matches the AUTOPLAY extra sent when no service is
              // bound.
              if (!audioItem.type.isLiveStream()) {
                if (this.cacheService != null) {
                  this.cacheService.download(audioItem.uri, false, false);
                } else {
                  Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                  this.startService(intent);
                }
              }
            }
          }
          break;
        case 11:
          // Download and play
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable()) {
              if (!audioItem.type.isLiveStream()) {
                if (this.cacheService != null) {
                  // Group 11 is the same download with the last argument true, so the track plays
                  // when it finishes; the intent path carries that as AUTOPLAY true.
                  this.cacheService.download(audioItem.uri, false, true);
                } else {
                  Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                  this.startService(intent);
                }

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case 13:
          // Cancel download
          if (this.playlist != null && this.cacheService != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              // Cancelling needs a bound cache service; without one the group does nothing.
              this.cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          // Play local track now
          this.playTrackAt(index);

          // Analytics
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          // Play stream track now
          this.playTrackAt(index);

          // Analytics
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 17:
          // Stop if playing this track
          if (this.audioService != null && this.playlist != null &&
              this.playlist.matches(this.audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(index)) {
            // Stopping applies only to the service's current track of this playlist, with the
            // position reset and autoplay off first.
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            // Stop the service
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 16:
          // Pause if playing this track
          if (this.audioService != null && this.playlist != null &&
              this.playlist.matches(this.audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(index)) {
            // Pausing follows the same current-track check as stopping.
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            // Pause the service
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 6:
          // Show track info
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is stored before showDialog, because onPrepareDialog for dialog 3 reads
              // pendingItem to start the lookup.
              this.pendingItem = audioItem;
              this.showDialog(3);
            }
          }
          break;
        case 3:
          // Alarm
          if (this.alarmAllowed) {
            // Setting a sound needs the write-settings right first. With it, the storage check
            // runs; without it, the user is sent to the system screen and onActivityResult resumes
            // the request.
            if (canWriteSettings()) {
              checkPermissionAndSetRingtone(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 2:
          // Notification
          if (this.notificationAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetRingtone(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 1:
          // Ringtone
          if (this.ringtoneAllowed) {
            if (canWriteSettings()) {
              checkPermissionAndSetRingtone(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 4:
          // Share
          Intent intentToLaunch = null;
          if (this.shareAllowed) {
            if (this.playlist != null) {
              audioItem = this.playlist.getItem(index);
              if (audioItem != null) {
                String subject = buildNowPlayingText(audioItem);
                String body;
                // An item with no title and no uri yields an empty subject, so the body falls back
                // to the app name.
                if (subject.length() == 0) {
                  body = getString(R.string.listening_to,
                      StringUtils.getAppName(this, this.themeColorIndex));
                } else {
                  body = subject;
                }
                intentToLaunch = new Intent(Intent.ACTION_SEND);
                intentToLaunch.setType("text/plain");
                intentToLaunch.putExtra(Intent.EXTRA_TEXT, body);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intentToLaunch != null) {
              startActivity(intentToLaunch);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      retVal = true;
    } else {
      retVal = super.onContextItemSelected(item);
    }
    return retVal;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows the track info and dialog 3 is the progress dialog while it is fetched; any
    // other id goes to the superclass.
    Dialog dialog;
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its child
        // views.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo so a later recreation does not bring
                // the dialog back.
                Audio214263.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Audio214263.this.showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The guard means a cancel after showTrackInfo has cleared infoTask does nothing.
            if (Audio214263.this.infoTask != null) {
              Audio214263.this.infoTask.cancel(true);
              Audio214263.this.infoTask = null;
              Audio214263.this.pendingItem = null;
              Audio214263.this.removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Dialog 2 is filled on every show from the track fields; each of artist, album, year,
    // shoutcast and description hides its heading, line and text together when empty.
    if (dialogId == 2) {
      // Set the track info content
      if (this.showingTrackInfo && this.trackInfoView != null) {
        // Set title
        TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty or null title shows the track_has_no_title text.
          if (this.trackTitle != null && this.trackTitle.length() > 0) {
            tv.setText(this.trackTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        // Set artist information and hide if empty
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // A section is shown only with non-empty text; otherwise its three views are set GONE so
        // no empty heading remains.
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(this.trackArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Set album information and hide if empty
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(this.trackAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Set year information and hide if empty
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(this.trackYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Set shoutcast information
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(this.trackShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Set track description
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackDescription != null && this.trackDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(this.trackDescription);
            tv.setVisibility(View.VISIBLE);

            // Scroll to last known position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The saved scroll is applied only when a description is shown, and posted so it runs
            // after the dialog has laid out its content.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio214263.this.trackInfoScrollY);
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
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == 3) {
      // Dialog 3 starts the lookup for pendingItem. The local final copy lets callbacks use the
      // item after pendingItem is cleared, and a null item just removes the dialog.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Live streams ask the stream server for status and listeners unless this uri equals
          // lastBadHtml; a match shows the dialog at once with empty server data.
          if (isDifferentFromLastHtml(item.uri)) {
            // Resolve track info from the stream server, then show
            this.pendingItem = item;
            HtmlFetchTask.ResultListener loadCb = new HtmlFetchTask.ResultListener() {
              @Override
              public void onResult(ShoutcastInfo info) {
                Audio214263.this.showTrackInfo(item, info, null);
              }

              @Override
              public void onError(String url, int code) {
                // Only error codes -3 and -1 keep the URL; any other code is dropped.
                if (code == -3 || code == -1) {
                  // Storing the url makes the next request for the same stream skip the server
                  // fetch; other error codes leave it free to retry.
                  Audio214263.this.lastBadHtml = url;
                }
                Audio214263.this.showTrackInfo(item, ShoutcastInfo.empty(), null);
              }
            };
            HtmlFetchTask task = new HtmlFetchTask(loadCb);
            // infoTask is set so cancelling dialog 3 can cancel this fetch.
            this.infoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            // Show track info without server data
            showTrackInfo(item, ShoutcastInfo.empty(), null);
          }
        } else {
          // Files that are not live streams are read for their tags; the callback passes empty
          // server data with the tags.
          this.pendingItem = item;
          TrackInfoListener infoCb = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              Audio214263.this.showTrackInfo(item, ShoutcastInfo.empty(), info);
            }
          };
          // Assets are opened by file descriptor and read in a task; other items are read from
          // their url.
          if (item.isAsset()) {
            // Read the tags of the asset file
            AssetInfoTask assetTask = new AssetInfoTask(infoCb);
            this.infoTask = assetTask;
            try {
              String fileName = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Example: folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty
              // folder leaves "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              // openFd throws IOException for a missing asset or one stored compressed; the catch
              // then shows the dialog without tags.
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();

              // Clear the task
              this.infoTask = null;
              this.pendingItem = null;

              // Fill in defaults
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Audio214263.this.showTrackInfo(item, ShoutcastInfo.empty(), null);
                  }
                });
              }
            }
          } else {
            // Resolve track info for streaming audio from URL
            StreamInfoTask streamTask = new StreamInfoTask(infoCb);
            // The stream task's result reaches the same callback as the asset task's.
            this.infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
        }
      } else {
        // Without a pending item nothing is fetched and the progress dialog is removed in a later
        // message.
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              Audio214263.this.removeDialog(3);
            }
          });
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      // Play hands the whole playlist to the service and starts it at the playlist's current
      // index, or 0 with no playlist.
      if (viewId == R.id.play) {
        if (this.audioService != null) {
          // Put the list into the service, set track index
          this.audioService.setPlaylist(this.playlist);
          // startPosition 0 plays the track from the beginning.
          this.audioService.startPosition = 0;

          // Start the service
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
              this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          // Analytics
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (this.audioService != null) {
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // With the service on this playlist, previous and next go to the service; otherwise only
        // the local current index moves and the list is redrawn.
        if (isServicePlayingThisPlaylist()) {
          // Jump to previous track in service
          this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else {
          if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isServicePlayingThisPlaylist()) {
          // Jump to next track in service
          this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else {
          if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // The shuffle button toggles between sequential and shuffle, with a toast naming the new
        // mode.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
        // toast.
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
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Set the right shuffle mode indicator
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // The submenus mark the radio item for the current modes each time the menu is prepared.
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int viewId = -1;
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          viewId = R.id.shuffle_mode_off;
        } else {
          viewId = R.id.shuffle_mode_on;
        }
        item = subMenu.findItem(viewId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int viewId = -1;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            viewId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            viewId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            viewId = R.id.repeat_mode_all;
            break;
          // Any other repeat mode marks the off item.
          default:
            viewId = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(viewId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 come from checkPermissionAndSetRingtone and pick the sound type;
    // pendingRequestType holds the playlist index. Other codes go to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
      break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Clear pending
    this.pendingRequestCode = -1;
    // Pending values are cleared after every result, granted or not.
    this.pendingRequestType = -1;
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen in
    // requestWriteSettingsPermission.
    if (requestCode == 50) {
      // resultCode is not consulted; the permission is read directly, and a request is resumed
      // only if both pending values survived.
      if (canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
          checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRequestType);
        }
      } else {
        // The user didn't grant the permission
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Build the "listening to" text for an item
  private String buildNowPlayingText(AudioItem item) {
    String text;
    // Example: title "T", artist "A" and year "Y" give "T (A, Y)". A remote item adds a space and
    // its uri. Without a title, the uri alone is used, or empty text if there is none. A non-empty
    // result is wrapped in listening_to.
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: no artist, album "B" and year "Y" give "T (B, Y)"; only a year gives "T (Y)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // Remote items add a space and their uri after the title text.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    // A non-empty result is wrapped in listening_to; empty stays empty so callers can test its
    // length.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  // Check storage permission, then set the item as ringtone, notification or alarm
  private void checkPermissionAndSetRingtone(int requestCode, int index) {
    // The request is stored first so the permission callbacks can finish it; the storage
    // permission uses requestCode itself as the system request code.
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the dialog's OK asks for the permission; its cancel button or
      // dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio214263.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio214263.this.pendingRequestCode);
                    break;
                  default:
                    Audio214263.this.pendingRequestCode = -1;
                    Audio214263.this.pendingRequestType = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                Audio214263.this.pendingRequestCode = -1;
                Audio214263.this.pendingRequestType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // With permission already held the sound is set at once and the pending values are cleared.
      switch (requestCode) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
    }
  }

  // Ask the playlist manager to load the saved playlist
  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds: onCreate passes one day or 0, onRestart one day. The manager
    // replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.LOAD", null,
        this, Audio214263_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    // SHUFFLE keeps the current icon and applies the theme color; sequential and any other mode
    // set the shuffle icon with the inactive accent tint.
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // Applies the mode to both playlists. The service's copy is shuffled only when hasSameOrder
    // reports a different order from the local one or there is no local playlist.
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // Without a service playlist only the local list and the preference change.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes synchronously.
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      // ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the theme color and OFF the
      // inactive accent.
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service is told first, then the local playlist; the preference under REPEAT_MODE is what
    // getRepeatMode returns later.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    // commit writes the preference synchronously before the toast.
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same click listener handles OK and Cancel; callers tell them apart by the which
    // argument, where only BUTTON_POSITIVE proceeds.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only while playing with the service on this playlist; the other button is set
    // GONE so one control shows at a time.
    boolean showPause = playing && isServicePlayingThisPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // True if the item's file is in the cache directory
  private boolean isCachedFileAvailable(String uri) {
    // No bound cache service, or a null or empty uri, counts as unavailable; otherwise the path
    // from the cache service must exist on disk.
    return this.cacheService != null && uri != null && uri.length() > 0
        && new File(this.cacheService.getFilePath(uri)).exists();
  }

  private boolean isDifferentFromLastHtml(String uri) {
    // A null uri gives false; while lastBadHtml is null any non-null uri counts as different.
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  // Ask for the permission to modify system settings
  private void requestWriteSettingsPermission(int requestCode, int index) {
    // The request is stored before the dialog so onActivityResult can resume it after the settings
    // screen.
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Opens the system write-settings screen for this package; the result comes back
                // to onActivityResult with code 50.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                Audio214263.this.startActivityForResult(intent, 50);
                break;
              }
              default:
                Audio214263.this.pendingRequestCode = -1;
                Audio214263.this.pendingRequestType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            Audio214263.this.pendingRequestCode = -1;
            Audio214263.this.pendingRequestType = -1;
          }
        });
  }

  // Give the service the new playlist, keeping the current track if it is the same playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A service with no playlist just receives the new one. A different playlist in the service is
    // left as is and the method returns. For the same playlist in another instance, the playing
    // item is located in the new list.
    if (this.audioService != null && newPlaylist != null) {
      // A service that already holds this very list needs no index carry-over.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service already holds this very instance, no index needs carrying over.
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Same playlist, just updated, pick correct index
          int currentIndex = servicePlaylist.getCurrentIndex();
          // Example: service index 4 still holding the playing item keeps 4. If it does not,
          // indexOf finds the item in the new list, then indexOfUri matches by uri; a result of -1
          // leaves the new list's index unchanged.
          if (currentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                // Find by file name
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // Only a valid index is applied.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The playback state is copied from the service whenever it had a playlist.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick mode changes replace its text instead of queueing toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void applyThemeColors(int color) {
    // -1 means use the toolbar theme's text color; if the theme attribute does not resolve,
    // themeColor keeps its previous value.
    if (color == -1) {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    } else {
      this.themeColor = color;
    }
    // The accent starts as the theme color and becomes the theme's inactive variant of it when the
    // theme resolves; the main controls get themeColor, the shuffle and repeat indicators the
    // accent.
    this.themeAccentColor = this.themeColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      this.themeAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.themeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.themeColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.themeColor);
    }
  }

  // Ask the ringtone service to set the item at index as the given ringtone type
  private void setRingtone(int index, int ringtoneType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage a toast names
    // the sound type.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          // Live streams and ringtones on devices without telephony are refused with a toast;
          // anything else goes to SetRingtoneService with the item, folder and type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The service does the work; its RINGTONE_SET or ERROR broadcast reaches
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  // Start playing the track at index in the service
  private void playTrackAt(int index) {
    // The local current index is set even when no track or service is found below.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    // The service is started only when the adapter has an item at that index and a service
    // reference exists.
    if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
      startService(intent);
      // trackTitleView is nulled so the next updateSeekBar rewrites the title from the service.
      this.trackTitleView = null;
      // If the binding is gone, the play intent is bound again; otherwise the seek bar is resynced
      // at once.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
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
        // Only the three RingtoneManager types are passed in by setRingtone; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  private void setTitleText(String text) {
    // statusText is what onSaveInstanceState stores and what the service receiver compares with
    // the no_track text.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  // Ask the playlist manager to expand the playlist from the resources
  private void expandPlaylist() {
    // Sets a freshly built playlist, with the asset path and current modes, as the manager's
    // current one, then sends the four resource array ids and the file name.
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio214263_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio214263/" + PLAYLIST_ASSET;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager reads its static current playlist, so it is set before the intent is sent.
    Audio214263_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio214263_track_files);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio214263_track_titles);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio214263_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio214263_track_types);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves after expanding, so the EXPANDED branch of the receiver does not save
    // again.
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Refresh the main list.
   */
  private void refreshList() {
    if (this.recyclerView != null) {
      // The adapter is created once, with this activity as its three listeners, and later only
      // given the new playlist.
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
            R.layout.audio_list_row_audio214263));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        // listIndex is the row stored by savePlaylistState; 0 when none was saved.
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (this.refreshPending && this.playlist != null && this.audioService != null) {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        // && binds tighter than ||: a stopped service always plays track 0, a paused one only when
        // it holds another playlist. The flag is cleared either way.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
        this.refreshPending = false;
      }
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      // The preference wins. valueOf throws for a stored name that is not a RepeatMode.
      mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // The fallbacks below apply only when getSharedPreferences returned null.
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      // Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL.
      mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // Save list position and player state
  private void savePlaylistState() {
    if (this.layoutManager != null) {
      // -1 means no row is fully visible, stored as 0.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            // The playback state and current index are stored only with a playlist.
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isServicePlayingThisPlaylist() {
    // Tests only that the playlists match, not the playback state.
    return this.audioService != null && this.playlist != null
        && this.playlist.matches(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Below API 23 writing settings needs no runtime grant, so this is true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // With no manager, the device is assumed to have telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshAction() {
    // Without a menu item yet, the flag defers the spinner to onCreateOptionsMenu.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    // Clearing the flag keeps a later menu creation from showing a spinner.
    this.startProgressWhenReady = false;
  }

  // Sync the seekbar and time views with the service
  private void updateSeekBar() {
    // Looked up on every call, since onStop nulls the field.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && isServicePlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          // The maximum is the service's duration, so progress and seekTo use the same units as
          // getCurrentPosition.
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int pos = this.audioService.getCurrentPosition();
          if (pos != -1) {
            this.seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            // Starts the once-a-second refresh only while playing.
            this.seekBar.postDelayed(this.seekRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek; programmatic setProgress calls also reach this listener, but
            // with fromUser false.
            if (fromUser && Audio214263.this.audioService != null) {
              if (Audio214263.this.isServicePlayingThisPlaylist()) {
                Audio214263.this.audioService.seekTo(progress);
              }
              Audio214263.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        // Buttons follow the service's playing state whenever it holds this playlist.
        updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        // A service on another playlist, or none, disables the seek bar.
        this.seekBar.setEnabled(false);
      }
    }
  }

  // Ask the playlist manager to save the playlist
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214263.PlaylistManager.action.SAVE", null,
        this, Audio214263_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves its static current playlist, so this list is set there before the intent
    // is sent.
    Audio214263_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
}
