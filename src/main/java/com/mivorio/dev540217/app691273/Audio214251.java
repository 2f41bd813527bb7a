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
import android.text.format.DateUtils;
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

public class Audio214251 extends com.mivorio.dev540217.app691273.MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Named preference file holding only the shuffle and repeat modes; list scroll position and
   * playback state go to getPreferences instead, a separate activity-private store.
   */
  private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.AudioActivity";

  /**
   * These two hold enum names read back with valueOf, so renaming a ShuffleMode or RepeatMode
   * constant makes an old saved value throw on read.
   */
  private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT = "REPEAT_MODE";
  /**
   * Written by savePreferences into the activity's own preferences, not into PREFS_NAME.
   */
  private static final String PREF_STATE = "playerState";
  private static final String PREF_CURRENT_INDEX = "currentTrack";

  /**
   * One file name is passed with every load, save and expand request, so all three act on the same
   * saved list.
   */
  private static final String PLAYLIST_FILENAME = "Audio214251_playlist.json";

  /**
   * EXTRA_LIST_INDEX is a preference key for the first fully visible row; the other keys here name
   * Bundle entries written in onSaveInstanceState and read back in onCreate.
   */
  private static final String EXTRA_LIST_INDEX = "listIndex";
  private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String EXTRA_STATUS_TEXT = "StatusText";

  /**
   * When true, the next updateList or player connection starts track 0 and clears the flag;
   * onCreate sets it false.
   */
  private boolean pendingRefresh;
  private boolean retainingInstance;

  /**
   * Created and registered in onStart, unregistered and nulled in onStop; the null checks in
   * onStart keep a receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set when the player service connects and cleared in onDestroy; almost every playback action is
   * skipped while it is null.
   */
  private AudioService audioService;
  /**
   * Bound cache service; several context-menu actions fall back to starting AudioCacheService with
   * an intent while this is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;

  /**
   * True when the playlist is produced by the playlist manager rather than built directly from
   * resource arrays; it decides whether the refresh item appears, whether onStop saves and whether
   * onRestart reloads.
   */
  private boolean expandable;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown in the recycler; once the service connects holding a matching list, this field
   * is replaced by the service's own instance so both share one object.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * Held only while needRefreshAction is set; showRefreshAction puts a ProgressBar into its action
   * view.
   */
  private MenuItem refreshMenuItem;

  /**
   * Set when a spinner is requested before the options menu exists; onCreateOptionsMenu starts the
   * spinner once it finds the refresh item.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is open; restored after recreation so onCreate loads the
   * playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * Request code and track index of a ringtone request that is waiting for a dialog, a permission
   * result or the settings screen; -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Tints for active controls and inactive indicators; they keep this starting value until
   * applyThemeColors finds a swatch or a toolbar theme.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  private int toolbarColor;

  /**
   * serviceBound is set in onServiceConnected, serviceBindRequested when bindService is called, so
   * onStart does not bind again while a connection is still on its way; onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Gate which context-menu entries are added and acted on; with these declared defaults, share is
   * the only one enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  private SeekBar seekBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Flipped on every blink tick; the current-time view is shown on ticks where it was true and
   * hidden where it was false.
   */
  private boolean blinkOn = false;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Inflated content of the track-info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Track-info texts filled by setTrackInfo and saved in onSaveInstanceState, so a recreated
   * dialog shows the same content at the same scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null after recreation means a fetch was running, and
   * onCreate then loads the playlist with a zero maximum age.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Last live-stream URL whose info fetch failed with code -1 or -3; isNewBadHtml uses it to skip
   * refetching that URL. Being volatile, a write from any thread is seen by later reads on
   * another.
   */
  volatile String lastBadHtml;

  private static boolean defaultEnabled = true;
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Passed to StringUtils.getAppName when building fallback share text.
   */
  int fallbackTextId = -1;

  /**
   * Last text put on the title view; the receivers compare it with the no_track string and
   * onSaveInstanceState keeps it.
   */
  private String statusText;

  /**
   * Built with the activity on the main thread, so runnables posted here run there; track-info
   * results go through it before touching dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Blink loop used while paused; startBlinking and stopBlinking drive it, and stopBlinking leaves
   * the time view visible.
   */
  private BlinkTimer blinkTask = new BlinkTimer(
    new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (blinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          // Toggle, so across two ticks the view goes visible and then invisible, which makes the
          // blink.
          blinkOn = !blinkOn ? true : false;
        }
      }
    }
  );

  /**
   * Polls the service once a second while it plays; it reschedules itself only while isPlaying is
   * true, so the loop ends by itself after pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the bar gets that value and the text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }


  /**
   * Background pass that lines up the cache entries for this playlist with the files on disk and
   * the player's current state. It reads activity fields from the worker thread, so activity must
   * be assigned before execute; the Boolean result says whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio214251 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Set whenever an entry is modified; onPostExecute redraws the list only when it ends up
      // true.
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // With the cache disabled the isCachedFile test is skipped, so the check below clears the
        // downloaded flag of every downloaded entry, not just those whose file is gone.
        boolean deleteEnabled = com.mivorio.dev540217.app691273.CacheSettings.isCacheEnabled();
        boolean autoEnabled = com.mivorio.dev540217.app691273.CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When this screen's list is not the one playing, AudioItem.empty() is used as current;
          // since isCurrent is only read together with playingPlaylist, its result then changes
          // nothing.
          boolean playingPlaylist = activity.isPlayingPlaylist();
          AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // isCancelled is checked each step, so the cancel in onStop ends the loop early.
          for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // a downloaded entry whose file is gone is no longer downloaded
                if (cacheItem.downloaded && !(deleteEnabled && activity.isCachedFile(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.Status state = cacheItem.status;
                // A queued entry starts downloading only with auto-download on and only for a
                // downloadable, non-live item. Otherwise an entry still marked PLAYING or
                // STREAMING is set to STOPPED unless it is the item now playing from this list.
                if (autoEnabled && state == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                    && (!playingPlaylist || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current item's status is rewritten on every pass while playing or paused, so
              // changed is true and the list redraws on each run during playback.
              if (playingPlaylist && isCurrent) {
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
          // Without the player service only stale downloaded flags are cleared; statuses are left
          // as they are.
          for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                  && !(deleteEnabled && activity.isCachedFile(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Skips the redraw after cancellation or without a recycler; notifyDataSetChanged redraws
      // every row since the pass does not record which ones changed.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


  /**
   * Turns player broadcasts into UI updates; all of them are ignored unless the service is playing
   * this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          // valueOf throws if the state extra is null or is not a PlaybackState name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already reads no_track, so a now-playing line
            // disappears while the no-track text stays; a null statusText leaves the title alone.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Preparing:
            // Preparing shows the pause button and resets progress to 0:00 before a duration is
            // known.
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // updateSeekBar sets the bar's range and restarts the one-second progress poller.
            updateSeekBar();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
          }
          // Rows are redrawn after any state change so they reflect the new state; recycler is
          // assumed set by onCreate.
          RecyclerView.Adapter adapter = recycler.getAdapter();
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
          String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track string; other text is blanked while the service is
          // stopped and the title does not already read no_track, matching the Stopped case above.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
          setTitleText(text);
        } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else {
        "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * Handles playlist manager results; a loaded or expanded list replaces the current one, keeps
   * the saved modes and is handed to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service with the old list; it
        // is also true when the service holds no playlist at all.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        // Saved modes override whatever the loaded list carries.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // The result is read from the manager's static current playlist; null leaves the current
        // list untouched.
        Playlist loadedPlaylist = Audio214251_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          updateList();
          refreshIndicators();
          // Writes the freshly loaded list back through the manager.
          savePlaylistFile();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // Resumes the blinking time display when the service is paused on this list.
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved list was loaded, so the list is rebuilt from resources with an expand request.
        expandPlaylist();
      } else if ("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handover as for a loaded list, but nothing is saved here because the expand request
        // already asked the manager to save afterwards.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio214251_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          updateList();
          refreshIndicators();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no list came back.
        hideRefreshAction();
      } else if ("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for an unknown status name; of the statuses only ERROR_EXPANDING has an
          // effect, stopping the refresh spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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
   * Player connection. On connect it adopts the service's list when it matches this one, so both
   * share one object and the adapter shows it; a service with no or an empty list gets this list
   * without autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      // Resumes the blinking time display when connecting to a player that is already paused.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // A non-matching list already in the service is left playing as it is.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A refresh that waited for the connection starts track 0 now.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Cache connection; once bound, the service is asked to load its saved cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder rawBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) rawBinder.serviceRef.get();
      cacheBound = true;
      cacheService.requestLoad("Audio214251_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  /**
   * Storage step of a ringtone request, reached after write-settings is granted. Code and index
   * are stored in fields because the rationale dialog and the permission result arrive later; if
   * storage writing is already granted the sound is set at once and the fields cleared.
   */
  private void ensureStoragePermission(int receiverRequestCode, int itemIndex) {
    permissionRequestCode = receiverRequestCode;
    pendingItemIndex = itemIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // showConfirmDialog gives this listener both buttons, so which tells OK from Cancel.
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio214251.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        );
      } else {
        // No rationale needed: the system prompt is shown and onRequestPermissionsResult completes
        // the request.
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          receiverRequestCode);
      }
    } else {
      // request codes 1, 2, 3 map to ringtone types 1, 2, 4
      switch (receiverRequestCode) {
      case 1:
        setRingtone(itemIndex, 1);
        break;
      case 2:
        setRingtone(itemIndex, 2);
        break;
      case 3:
        setRingtone(itemIndex, 4);
        break;
      default:
        break;
      }
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Before API 23 there is no write-settings grant to check, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Asks the user to grant write-settings in system settings; the answer comes to onActivityResult
   * with request code 50, which resumes with the stored code and index.
   */
  private void requestWriteSettings(int receiverRequestCode, int itemIndex) {
    permissionRequestCode = receiverRequestCode;
    pendingItemIndex = itemIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens this app's own entry in the write-settings screen.
            intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingItemIndex = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingItemIndex = -1;
        }
      }
    );
  }

  /**
   * Completes a storage permission request using the stored track index. An empty results array or
   * a denial sets nothing, and the pending fields are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    switch (requestCode) {
    case 1:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingItemIndex, 1);
      }
      break;
    case 2:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingItemIndex, 2);
      }
      break;
    case 3:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingItemIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, results);
      break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * After the settings screen returns, the grant is checked again; if granted with a request
   * pending it continues to the storage step, e.g. code 2 with index 5 calls
   * ensureStoragePermission(2, 5).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50: // write settings request
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          ensureStoragePermission(permissionRequestCode, pendingItemIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row saved by savePreferences.
   */
  private void updateList() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev540217.app691273.R.layout.audio_list_row_audio214251));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Read from getPreferences, where savePreferences writes it; 0 when nothing was saved yet.
        int listIndex = preferences.getInt(EXTRA_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // This reads as isStopped() || (isPaused() && !samePlaylist), because && binds tighter. An
        // idle player always restarts at track 0. A paused one restarts only if it is paused on a
        // different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * True only when the service is bound, a list exists and the service's list matches it; it gates
   * almost every UI reaction to the player.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * True when the path the cache service reports for the uri exists as a file; false without a
   * bound cache service or for a null or empty uri.
   */
  private boolean isCachedFile(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Builds the now-playing and share line. Title "Song", album "A", no artist and year "1999" give
   * "Song (A, 1999)"; a remote item also gets a space and its uri. With no title the uri alone is
   * used, and an empty result returns "" rather than the listening_to format.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        text = title;
        String albumName = item.album;
        String artistName = item.artist;
        String dateText = item.year;
        boolean haveAlbum = albumName != null && albumName.length() > 0;
        boolean haveArtist = artistName != null && artistName.length() > 0;
        boolean haveDate = dateText != null && dateText.length() > 0;
        if (haveAlbum || haveArtist || haveDate) {
          text += " (";
          if (haveAlbum) {
            text += albumName;
            if (haveArtist) {
              text += ", " + artistName;
            }
            if (haveDate) {
              text += ", " + dateText;
            }
          } else if (haveArtist) {
            text += artistName;
            if (haveDate) {
              text += ", " + dateText;
            }
          } else if (haveDate) {
            text += dateText;
          }
          text += ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * The seek bar is looked up again because onStop clears the cached reference.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Leaves the time visible so a stopped blink cannot stay in its hidden phase.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Finds the view on first use and caches it for later calls.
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
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age in
   * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
   */
  private void loadPlaylist(long maxAgeMilliSeconds) {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.action.LOAD", null, this,
      Audio214251_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
    startService(intent);
  }

  /**
   * The list is published to the manager before the service starts, since the save intent carries
   * only the file name.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.action.SAVE", null, this,
      Audio214251_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio214251_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Has the manager rebuild the list from resource arrays: a skeleton playlist with the saved
   * modes is published, the array ids travel in the intent, and the manager is asked to save
   * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio214251_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio214251/playlist_691273_540217_214251";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio214251_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
      com.mivorio.dev540217.app691273.R.array.Audio214251_track_files);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
      com.mivorio.dev540217.app691273.R.array.Audio214251_track_titles);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      com.mivorio.dev540217.app691273.R.array.Audio214251_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      com.mivorio.dev540217.app691273.R.array.Audio214251_track_types);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Hands freshList to the service while keeping the service's current track. If the service holds
   * a different instance that does not match, nothing changes and the service keeps its list.
   */
  private void syncPlaylist(Playlist freshList) {
    if (audioService != null && freshList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // The index is only synced when the service holds a different instance than freshList.
        if (servicePlaylist != freshList) {
          if (!servicePlaylist.matches(freshList)) {
            return;
          }
          // The service list's index is kept when it still points at the playing item; otherwise
          // the playing item is searched in freshList, first as an item, then by uri. Example:
          // index -1 while item X plays and X is row 5 of freshList, so freshList's index becomes
          // 5.
          int index = servicePlaylist.getCurrentIndex();
          boolean isSame = index != -1 && AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem());
          if (!isSame) {
            AudioItem item = audioService.getCurrentItem();
            index = item != null ? freshList.indexOf(item) : -1;
            if (index == -1 && item != null) {
              index = freshList.indexOfUri(item.uri);
            }
          }
          // An invalid index, such as -1 when the item is not found, leaves freshList's own index
          // as it is.
          if (freshList.isValidIndex(index)) {
            freshList.setCurrentIndex(index);
          }
        }
        // Copied so the new list carries the service's playback state.
        freshList.playbackState = audioService.getState();
      }
      audioService.setPlaylist(freshList);
      audioService.startPosition = 0;
    }
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's playback
   * state and index; nothing is saved without a layout manager, and commit writes synchronously.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(EXTRA_LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(PREF_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_INDEX, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Also records the text in statusText, which the receivers compare and onSaveInstanceState
   * keeps.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Reads the repeat mode from PREFS_NAME with OFF as the default name. valueOf never returns
   * null, so the fallbacks below apply only if getSharedPreferences returns null; a stored name
   * that is not a RepeatMode constant throws.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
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
   * Same scheme as getSavedRepeatMode with SEQUENTIAL as the default name.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Applies the mode to the service and this list, updates the icon and persists the name; the
   * toast shows only for a non-empty message, so menu choices, which pass null, stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE reorders this list first; switching to SEQUENTIAL only changes the mode field, with no
   * reorder call here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
        // The service's list is shuffled separately only when hasSameOrder says it is not this
        // activity's list. A shared list is not shuffled twice.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_SHUFFLE, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Active modes are tinted with controlColor and OFF with the inactive indicatorColor; ONE_TRACK
   * also switches to the repeat-one icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
          com.mivorio.dev540217.app691273.R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
          com.mivorio.dev540217.app691273.R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev540217.app691273.R.attr.colorPrimary));
        repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(
          com.mivorio.dev540217.app691273.R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }

    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(
          com.mivorio.dev540217.app691273.R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      // SHUFFLE only changes the tint and keeps the icon already shown.
      case SHUFFLE:
        shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(
          com.mivorio.dev540217.app691273.R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Looks the seek bar up fresh and enables it only when the service plays this list. When
   * prepared it sets the range to the duration, the position and both time texts, and starts the
   * one-second poller while playing; it also installs the seek listener and syncs the play and
   * pause buttons.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        boolean shouldUpdateProgress = audioService.isPrepared();
        if (shouldUpdateProgress) {
          seekBar.setMax(audioService.getDuration());
          // The title is only refreshed when the view reference was cleared; playTrack and onStop
          // clear it so the next call sets the title.
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this screen's list plays; the time text follows
            // the drag in both cases.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Starts SetRingtoneService for the track at position with type 1 (ringtone), 2 (notification)
   * or 4 (alarm), as named by getTypeName. A toast refuses when storage is not mounted, there is
   * no list or item, the item is a live stream, or a ringtone is asked for on a device without
   * phone.
   */
  private void setRingtone(int position, int type) {
    boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
    if (externalStorageAvailable) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!isPhoneAvailable() && type == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, com.mivorio.dev540217.app691273.SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * False only when the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
   * available.
   */
  private boolean isPhoneAvailable() {
    boolean result = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      result = false;
    }
    return result;
  }

  /**
   * Any other type, e.g. 3, throws; callers map request code 3 to type 4 before calling here.
   */
  private String getTypeName(int type) {
    String result;
    switch (type) {
    case 1:
      result = getString(R.string.ringtone);
      break;
    case 2:
      result = getString(R.string.notification_sound);
      break;
    case 4:
      result = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * Both buttons share confirmHandler, which tells them apart by which; cancelHandler covers
   * dismissal by back or outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmHandler,
      DialogInterface.OnCancelListener cancelHandler) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, confirmHandler)
      .setNegativeButton(android.R.string.cancel, confirmHandler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  /**
   * Reuses one Toast, changing its text, so repeated taps update a single toast instead of
   * creating one each time.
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
   * Pause is shown only while playing this screen's list, otherwise play; exactly one of the two
   * is visible.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean show = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Selects itemIndex, then hands the list to the service and starts it at that track. Nothing is
   * sent without a bound service or an adapter item at that index, though the list's index is
   * still changed.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", itemIndex);
        startService(serviceIntent);
        // Cleared so the next updateSeekBar also refreshes the title.
        titleView = null;
        // An unbound service is bound here; otherwise the controls are synced at once.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Both icons follow the saved modes, not the list's own fields.
   */
  private void refreshIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  /**
   * Share is pinned to the action bar when enabled. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev540217.app691273.R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(com.mivorio.dev540217.app691273.R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(com.mivorio.dev540217.app691273.R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(com.mivorio.dev540217.app691273.R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.mivorio.dev540217.app691273.R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio items matching the saved modes each time the menu opens.
    MenuItem shuffleModeMenuItem = menu.findItem(com.mivorio.dev540217.app691273.R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        MenuItem shuffleItem = shuffleModeSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
          ? com.mivorio.dev540217.app691273.R.id.shuffle_mode_off : com.mivorio.dev540217.app691273.R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(com.mivorio.dev540217.app691273.R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubmenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int menuItemId;
        switch (repeatMode) {
        case ONE_TRACK:
          menuItemId = com.mivorio.dev540217.app691273.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuItemId = com.mivorio.dev540217.app691273.R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          menuItemId = com.mivorio.dev540217.app691273.R.id.repeat_mode_off;
          break;
        }
        MenuItem repeatItem = repeatModeSubmenu.findItem(menuItemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Refresh saves the scroll position before re-expanding the list. Shuffle choices leave result
   * false, so super.onOptionsItemSelected also runs for them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
    case com.mivorio.dev540217.app691273.R.id.refresh:
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;
    case com.mivorio.dev540217.app691273.R.id.share:
      // Share text comes from the service when a track is prepared, with a remote item's uri
      // appended; otherwise from this list's selected track; if both give nothing it names the
      // app.
      String shareText = "";
      if (audioService != null && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += currentItem.uri;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to,
          StringUtils.getAppName(this, fallbackTextId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      result = true;
      break;
    case com.mivorio.dev540217.app691273.R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case com.mivorio.dev540217.app691273.R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case com.mivorio.dev540217.app691273.R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      break;
    case com.mivorio.dev540217.app691273.R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;
    case com.mivorio.dev540217.app691273.R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;
    case com.mivorio.dev540217.app691273.R.id.goto_current_track:
      Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.no_current_track,
        Toast.LENGTH_LONG).show();
      result = true;
      break;
    case com.mivorio.dev540217.app691273.R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      result = true;
      break;
    default:
      break;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position and playback state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  /**
   * Without the menu item yet only the flag is set, and onCreateOptionsMenu starts the spinner
   * later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * A bar color of -1 leaves the control panel background as it is; the swatch always goes on to
   * applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int barColor, int swatchColor) {
    if (barColor != -1) {
      toolbarColor = barColor;
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(swatchColor);
  }

  /**
   * Takes controlColor from the swatch or the toolbar theme's text color, derives indicatorColor
   * as its inactive form, and tints the play, pause, prev, next, title and time views and both
   * indicators. With no swatch and no toolbar theme, controlColor keeps its previous value.
   */
  private void applyThemeColors(int swatchColor) {
    // -1 means no swatch color: fall back to the toolbar theme
    if (swatchColor == -1) {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app691273.R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
        controlColor = ThemeUtils.getTextColor(toolbarContext);
      }
    } else {
      controlColor = swatchColor;
    }
    indicatorColor = controlColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app691273.R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
      indicatorColor = ThemeUtils.getInactiveColor(toolbarContext, controlColor);
    }
    ImageView img;
    img = (ImageView) findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(controlColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(controlColor);
    }
    img = (ImageView) findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(controlColor);
    }
  }

  /**
   * Fetch result callback; the dialog work is posted to handler so it runs on the main thread,
   * removing the progress dialog before the info dialog opens.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, info, tags);
          trackInfoItemReset();
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the track-info fields. A stream's current song is placed under the item title after a
   * blank line, and a status block lists listeners, peak, maximum and bitrate. Missing tags become
   * empty strings, which hides those sections in onPrepareDialog.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
    String lineSeparator = System.getProperty("line.separator");
    // Compared by identity with ShoutcastInfo.empty().
    if (info != null && info != ShoutcastInfo.empty()) {
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator +
            lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = (info.status == 0
            ? getString(R.string.metadata_status_offline)
            : getString(R.string.metadata_status_online)) + lineSeparator +
          getString(R.string.metadata_current_listeners,
            info.currentListeners, info.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = tags != null ? tags.artist : "";
    trackInfoAlbum = tags != null ? tags.album : "";
    trackInfoYear = tags != null ? tags.year : "";
    trackInfoDescription = item.description;
  }

  private void trackInfoItemReset() {
    trackInfoScrollY = 0;
  }

  /**
   * Only expandable lists are refreshed on return: an EXPANDED status triggers a new expand, a
   * SAVED one a load accepting a file up to a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (expandable) {
      com.mivorio.dev540217.app691273.AdManager.refresh();
      PlaylistStatus status = Audio214251_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * These values are read back in onCreate, not in onRestoreInstanceState. The scroll offset is
   * read from the open dialog so it reopens at the same place.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, expandable);
    outState.putString(EXTRA_STATUS_TEXT, statusText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the control bar, wires the buttons and restores saved state, then gets the list:
   * built at once from resource arrays, or requested from the playlist manager when expandable,
   * unless the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio214251_activity_title);
    ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null) {
      controlStub.setLayoutResource(com.mivorio.dev540217.app691273.R.layout.music_controls);
      // NO_ID keeps whatever id the inflated layout declares.
      controlStub.setInflatedId(View.NO_ID);
      View controls = controlStub.inflate();
      if (controls == null) {
        controlStub.setVisibility(View.GONE);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    // Set when a track-info fetch was running before recreation.
    boolean gettingMetadata = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        gettingMetadata = true;
      }
      trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
      expandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
    }
    pendingRefresh = false;
    // While the manager is still loading or expanding, no new request is sent; its result
    // broadcast reaches the receiver registered in onStart.
    if (!Audio214251_PlaylistManager.isLoadingOrExpanding(this)) {
      expandable = Playlist.isExpandable(this, com.mivorio.dev540217.app691273.R.array.Audio214251_track_types,
        com.mivorio.dev540217.app691273.R.array.Audio214251_track_files);
      if (expandable) {
        needRefreshAction = true;
        // 0 when restoring a track-info dialog or fetch, otherwise one day; a plain launch passes
        // 86400000 ms.
        long maxAge = (showingTrackInfo || gettingMetadata) ? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214251/playlist_691273_540217_214251";
        expander = expander.fromResources(this, com.mivorio.dev540217.app691273.R.array.Audio214251_track_files,
            com.mivorio.dev540217.app691273.R.array.Audio214251_track_titles,
            com.mivorio.dev540217.app691273.R.array.Audio214251_track_descriptions,
            com.mivorio.dev540217.app691273.R.array.Audio214251_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        updateList();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start computes expandable here; after recreation the restored value is
        // kept.
        needRefreshAction = expandable = Playlist.isExpandable(this, com.mivorio.dev540217.app691273.R.array.Audio214251_track_types,
          com.mivorio.dev540217.app691273.R.array.Audio214251_track_files);
      }
      if (Audio214251_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev540217.app691273.R.id.contentAdLayout);
    com.mivorio.dev540217.app691273.AdManager.setupAds(this, adLayout);

    // Stores the display's current rotation in rotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 means no swatch yet, so the toolbar theme colors apply until onToolbarSwatchReady.
    applyThemeColors(-1);
  }

  private int rotation = -1;

  /**
   * Binds the player service once per start cycle and registers the three receivers; updateSeekBar
   * then syncs the controls with what is known so far.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      Intent audioServiceIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this,
        AudioService.class);
      audioServiceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
      // The bindService result marks the request, so a bind that fails is tried again on the next
      // start.
      serviceBindRequested = bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // From API 33 a runtime receiver takes an export flag; RECEIVER_NOT_EXPORTED limits these
        // receivers to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(audioReceiver, filter);
        }
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(ringtoneReceiver, filter);
        }
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214251.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          registerReceiver(playlistReceiver, filter);
        }
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is busy, cancels the cache pass, unbinds and
   * unregisters, and clears cached views so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (expandable && !Audio214251_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The bind flags are reset after unbinding, which lets the next onStart bind again.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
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
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Cancels a running info fetch and the blink timer, and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (blinkTask != null) {
      blinkTask.stop();
    }
    audioService = null;
  }

  /**
   * Marks a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Handles the control bar. Play starts the list's selected track, or 0 with no list; prev and
   * next go through the service when it plays this list, and otherwise only move the local
   * selection and redraw rows.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
          int itemIndex = playlist != null
              ? playlist.getCurrentIndex()
              : 0;
          serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", itemIndex);
          serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
        // to OFF, each with a toast.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
        default:
          break;
        }
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio214251_activity_title);
  }

  /**
   * The group id names the action and the item id carries the track index, which
   * onContextItemSelected reads back; it adds track info as group 6 and, when allowed, ringtone 1,
   * notification 2, alarm 3 and share 4.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemIndex, 0,
          com.mivorio.dev540217.app691273.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.mivorio.dev540217.app691273.R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isPhoneAvailable()) {
        menu.add(1, itemIndex, 0,
          com.mivorio.dev540217.app691273.R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, itemIndex, 0,
          com.mivorio.dev540217.app691273.R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, itemIndex, 0,
          com.mivorio.dev540217.app691273.R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, itemIndex, 0,
          com.mivorio.dev540217.app691273.R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev540217.app691273.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  /**
   * Dispatches by group id. Ringtone-type actions first get write-settings, then storage
   * permission, before setRingtone runs; download actions use the bound cache service or fall back
   * to an intent to AudioCacheService.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result;
    // The item id holds the track index set in onCreateItemContextMenu.
    int itemIndex = item.getItemId();
    // An id of -1 goes straight to super.
    if (itemIndex != -1) {
      AudioItem audioItem;
      switch (item.getGroupId()) {
      case 1: // ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, itemIndex);
          } else {
            requestWriteSettings(1, itemIndex);
          }
        }
        break;
      case 2: // notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, itemIndex);
          } else {
            requestWriteSettings(2, itemIndex);
          }
        }
        break;
      case 3: // alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, itemIndex);
          } else {
            requestWriteSettings(3, itemIndex);
          }
        }
        break;
      case 4: // share
        if (shareAllowed) {
          Intent shareIntent;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(itemIndex);
            if (currentItem != null) {
              String shareText = getNowPlayingText(currentItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                  StringUtils.getAppName(this, fallbackTextId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, com.mivorio.dev540217.app691273.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6: // track info
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The progress dialog's onPrepareDialog starts the fetch for this pending item.
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Download-and-play and download-only differ only in the autoplay flag passed along.
      case 11: // download and play
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: // download only
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13: // cancel download
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the chosen track.
      case 14:
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // pause
        // Pause and stop act only on the row that is current in this list while the service is
        // playing this list.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      // For the track now playing it seeks to 0 and zeroes its cached size; for any other track
      // only the cached size is zeroed, which needs the cache service.
      case 18: // reset position
        if (audioService != null && playlist != null) {
          boolean stateChanged = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemIndex), 0);
            }
            stateChanged = true;
          } else {
            if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(itemIndex), 0);
              stateChanged = true;
            }
          }
          if (stateChanged) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // delete download
        if (playlist != null) {
          audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteItem(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      result = true;
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Dialog 2 is the track-info view and 3 an indeterminate progress dialog shown during the fetch;
   * OK or cancel on dialog 2 clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2: // track info
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
    case 3: // progress while fetching track info
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds a
          // fresh one.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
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
   * Dialog 2 shows each section only when its text is non-empty. Dialog 3 starts a fetch for
   * pendingTrackInfoItem each time it is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text.setText(trackInfoTitle);
          } else {
            text.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after this method returns and the text is in place.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
      break;
    case 3:
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams get station info from an HTML fetch unless their uri last failed; other
        // tracks read tags from an asset or a stream.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
              @Override
              public void onResult(ShoutcastInfo info) {
                showTrackInfo(item, info, null);
              }

              @Override
              public void onError(String url, int code) {
                // Codes -1 and -3 record the url as failing, so reopening the dialog for it skips
                // the fetch; the dialog still opens with empty station info.
                if (code == -1 || code == -3) {
                  lastBadHtml = url;
                }
                showTrackInfo(item, ShoutcastInfo.empty(), null);
              }
            };
            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
            trackInfoTask = htmlTask;
            htmlTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, ShoutcastInfo.empty(), null);
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              showTrackInfo(item, ShoutcastInfo.empty(), info);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String fileName = item.uri;
              // Assets sit under the playlist folder when one is set, e.g. folder "music" and uri
              // "a.mp3" open "music/a.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                fileName = playlist.folder + "/" + fileName;
              }
              AssetFileDescriptor fd = getAssets().openFd(fileName);
              assetTask.execute(new AssetFileDescriptor[] { fd });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, ShoutcastInfo.empty(), null);
                    trackInfoItemReset();
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            StreamInfoTask fileTask = new StreamInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
      } else {
        // Without a pending item the progress dialog is simply removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
      }
      break;
    }
  }

  /**
   * True for a non-null url other than the last failing one; before any failure is recorded every
   * non-null url counts as new.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
}
