/*
 * Shows a list of audio tracks with a transport panel and keeps that panel in step with a bound
 * AudioService through its state, position, now-playing text and error broadcasts. The list comes
 * straight from resource arrays, or, when those arrays mark it expandable,
 * Audio214257_PlaylistManager loads, expands and saves it and broadcasts the result, which
 * replaces the shared playlist field and is handed to the service. Shuffle and repeat choices live
 * in shared preferences and are applied to both lists. Context-menu actions reach
 * AudioCacheService, SetRingtoneService (after a settings-then-storage permission chain), share
 * intents and background track-info tasks. onStart binds and registers receivers; onStop saves,
 * unbinds and unregisters.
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

import com.mivorio.dev540217.app691273.CacheItem.Status;
import com.mivorio.dev540217.app691273.Playlist.AdvanceReason;
import com.mivorio.dev540217.app691273.Playlist.ExpandMode;
import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio214257 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id
   * once, and onPrepareDialog fills or starts work for it every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_SHOUTCAST_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsAndSet;
   * onActivityResult matches it to resume the pending sound assignment.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * The three permission request codes also serve as values of pendingType and as selectors in
   * requestStorageAndSet and onRequestPermissionsResult: 1 leads to TYPE_RINGTONE, 2 to
   * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
   */
  private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
  /**
   * Context-menu group ids. Each menu entry is added with one of these as its group and the list
   * position as its item id, so onContextItemSelected picks the action from the group and the
   * track from the item id.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_GET_TRACK_INFO = 6;
  private static final int MENU_GROUP_PLAY_DOWNLOAD = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_PLAY_POSITION = 18;
  private static final int MENU_GROUP_DELETE_FILE = 19;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be navigated to.
   */
  private static MivorioActivity.ActivityHelper sNavigationHelper = new MivorioActivity.ActivityHelper();

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private PlaylistManagerReceiver playlistReceiver;
  private PlaylistLoader pendingLoad;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound is set only by playbackConnection. bindRequested is set before each bindService
   * call so onStart does not bind a second time while the connection is still pending, and so
   * onStop unbinds even if onServiceConnected has not yet run.
   */
  private boolean serviceBound;
  private boolean bindRequested = false;
  /**
   * When true, the first track is played once the service connects or the list is refreshed, and
   * the flag is then cleared; onCreate resets it to false.
   */
  private boolean startPlaybackPending;
  private int toolbarColor;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;

  /**
   * Text for the track info dialog rows. It is filled by setTrackInfoText and the file-tag
   * callback and saved in the instance state, so the dialog can be rebuilt after the activity is
   * recreated. onPrepareDialog hides any row whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private View trackInfoView;

  /**
   * Resource id handed to StringUtils.getAppName to build the fallback share text when a track
   * gives no description.
   */
  int shareFallbackId = -1;
  /**
   * Remember which sound type (one of the permission codes) and which list position a permission
   * flow is for, across the settings screen and permission dialogs. -1 in either means no request
   * is pending, and every success, refusal or cancel path resets both to -1.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  private SetRingtoneReceiver ringtoneReceiver;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private Playlist playlist;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
   * across recreation and compared with the no_track string to decide whether a stop blanks the
   * title.
   */
  private String statusText;
  private TextView trackTitleView;

  private AudioService audioService;
  private AudioCacheService cacheService;
  private Audio214257.CacheSyncTask cacheSyncTask;
  /**
   * A single toast is reused so repeated mode toggles replace the shown text instead of queueing
   * several messages.
   */
  private Toast toast = null;
  /**
   * Tints for the controls; applyThemeColors recomputes both from the toolbar theme or from the
   * swatch foreground colour.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * These flags gate both the entries added in onCreateItemContextMenu and the actions taken for
   * them in onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed, so posted runnables run on that thread; the
   * track-info callbacks use it to open and close dialogs.
   */
  private final Handler handler = new Handler();
  private boolean cacheServiceBound;
  private boolean playlistExpandable;
  /**
   * URL of the last live stream whose info fetch failed with a kept error code. isNewHtml then
   * skips the network fetch for that URL and shows the dialog with empty stream info. It is saved
   * across recreation.
   */
  volatile String lastBadHtml;
  /**
   * Background task fetching track info; it is cancelled when the progress dialog is cancelled or
   * the activity is destroyed, and cleared when its callback runs.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
   * can see that a fetch was interrupted, and onPrepareDialog for the progress dialog restarts the
   * fetch from it.
   */
  AudioItem pendingTrackItem;
  boolean showingTrackInfo;
  /**
   * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
   * progressPending records a spinner request made before that menu item existed, so it can be
   * applied once the menu is built.
   */
  private boolean needRefreshAction;
  private boolean progressPending;
  private static boolean sShowPlayerPanel = true;
  private MenuItem refreshMenuItem;
  private int rotation = -1;
  private PlayerType playerType = PlayerType.STREAM;

  // Toggles the current time view on every tick
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // blinkOn true shows the view and false hides it; flipping it afterwards makes successive
        // ticks alternate, so a tick that hides the view is followed by one that shows it.
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs syncCache off the main thread and passes itself so the loop can stop between items once
   * cancel is called. onPostExecute runs on the main thread and redraws the rows only when
   * syncCache reported a change. owner must be assigned before execute, because doInBackground
   * dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio214257 owner;

    @Override
    protected final Object doInBackground(Object[] parameters) {
      // Without a list or a bound cache service the task yields false, which is autoboxed, so the
      // Boolean cast in onPostExecute always sees a value.
      return owner.playlist != null && owner.cacheService != null ? owner.syncCache(this) : false;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // onStop cancels the task; a cancelled or unchanged result, or a missing list view, skips
      // the redraw.
      if (isCancelled() || !changed || owner.recyclerView == null) return;
      RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Ignores every broadcast unless the service's list matches this activity's list, so playback of
   * another list never alters these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          // The state extra must be the name of an AudioService.PlaybackState constant, because
          // valueOf rejects anything else.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          // Paused calls stopBlink, which starts the blink timer so the time flashes; Preparing,
          // Playing and Stopped call startBlink, which stops the timer and leaves the time shown.
          // Preparing and Stopped also reset the position to 0:00, and Playing resynchronises the
          // whole seek bar.
          switch (state) {
            case Preparing:
              if (audioService != null) {
                Audio214257.this.setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              startBlink();
              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              startBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              stopBlink();
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              startBlink();
              // On stop the title is blanked, unless it already holds the no_track text, which
              // stays visible.
              if (statusText != null && !statusText.equals(Audio214257.this.getString(R.string.no_track)))
                Audio214257.this.setTrackTitle("");
              break;
          }
          // After any state change all rows are rebound so each row can reflect the new playback
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position is in the same units as the seek bar maximum, which updateSeekBar takes
            // from getDuration, and defaults to 0 when the extra is absent.
            int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
          // Missing or empty text becomes no_track. Text that arrives while the service is stopped
          // is replaced by an empty string, so no stale track name lingers after stop; the
          // exception is when the current title is already no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = Audio214257.this.getString(R.string.no_track);
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(Audio214257.this.getString(R.string.no_track)))
            nowPlayingText = "";
          Audio214257.this.setTrackTitle(nowPlayingText);
        }
        else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
          // A null message leaves the current title unchanged.
          if (errorMessage != null) Audio214257.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receives results from Audio214257_PlaylistManager and installs the list it publishes through
   * getCurrentPlaylist into this activity and, when it is the active one, into the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
          "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // LOADED means the list was read from the saved file, and EXPANDED means it was rebuilt.
        // Only a load saves the list again and resynchronises the seek bar, and only an expansion
        // hides the refresh spinner.
        boolean reload =
            "com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
        // This is computed before the playlist field is replaced, so it compares the service's
        // list with the old list. A service that holds no list at all also counts as active.
        boolean isActivePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        // The stored shuffle and repeat choices overwrite whatever the new list carries, so user
        // settings survive a reload.
        RepeatMode oldRepeatMode = loadRepeatMode();
        ShuffleMode oldShuffleMode = loadPlaylistMode();
        Playlist _playlist = Audio214257_PlaylistManager.getCurrentPlaylist();

        if (_playlist != null) {
          playlist = _playlist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          // applyPlaylist aligns the new list's current index with the track the service is on
          // before the rows are drawn from it.
          applyPlaylist(playlist);
          refreshList();
          updateIndicators();
          // An expansion is started with SAVE_AFTER_EXPANDING, so only a loaded list needs to be
          // saved again here.
          if (reload) savePlaylist();

          if (isActivePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          if (reload) {
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
              stopBlink();
          }
        }
        if (!reload) hideRefreshAction();
      } else if ("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // When the saved list cannot be loaded, it is rebuilt by expansion, which also shows the
        // refresh spinner.
        expandPlaylist();
      }
      else if ("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
        // removing the spinner that expandPlaylist showed.
        String statusName = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Stops the blink timer and forces the time view visible. It is used for the preparing, playing
   * and stopped states.
   */
  private void startBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the blink timer so the current time flashes. It is used when playback is paused.
   */
  private void stopBlink() {
    if (blinkTimer != null) blinkTimer.start();
  }

  /**
   * Polls the service position once a second and mirrors it on the seek bar and time text. It
   * reposts itself only while the service is playing, so the loop ends by itself on pause or stop.
   * A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          Audio214257.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          Audio214257.this.setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) seekBar.postDelayed(Audio214257.this.progressUpdater, 1000L);
      }
    }
  };

  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Resolves the service through the binder, which must be a ServiceBinder. If the service has
    // no list or an empty one, it receives this activity's list without autoplay. If its list
    // matches this one, the activity adopts the service's instance, so both share one Playlist
    // object and later index or shuffle changes act on the list being played. A different list on
    // the service is left alone.
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      Audio214257.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      Audio214257.this.serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == AudioService.PlaybackState.Paused)
        stopBlink();
      if (playlist != null && audioService != null) {
        Playlist onServicePlaylist = audioService.getPlaylist();
        if (onServicePlaylist == null || onServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(onServicePlaylist)) {
          playlist = onServicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) playlistAdapter.setPlaylist(onServicePlaylist);
        }
        // A playback request that was waiting for the service is served here with the first track.
        if (startPlaybackPending) {
          playTrackAt(0);
          startPlaybackPending = false;
        }
      }
      updateIndicators();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays, and callers test it for null
      // rather than this flag.
      Audio214257.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // On connecting, the cache service is asked to load its saved state from its data file; a
    // disconnect drops the pending load.
    @Override public final void onServiceConnected(ComponentName name, IBinder service) {
      Audio214257.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      Audio214257.this.cacheServiceBound = true;
      cacheService.requestLoad("Audio214257_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      Audio214257.this.cacheServiceBound = false;
      pendingLoad = null;
    }
  };

  /**
   * Sets the list index, then looks up the item through the adapter, so a position the adapter
   * cannot resolve plays nothing. The list is handed to the service without autoplay, and a play
   * intent carries the index. If the service reference exists but is no longer bound, the same
   * intent is used to bind again; otherwise the seek bar is refreshed at once.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next updateSeekBar look it up again and show
        // the service's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
          updateSeekBar();
      }
    }
  }

  /**
   * Returning from the system write-settings screen: if writing is now allowed and a request is
   * pending, the flow moves on to the storage permission step; otherwise the pending request is
   * dropped.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1)
          requestStorageAndSet(pendingType, pendingTrackIndex);
      } else {
        pendingType = pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Hands the list to the service and plays its current index, or 0 when there is no list,
      // with player type 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this list, it moves to the previous track itself. Otherwise only
        // the local index moves and the rows are redrawn, so the next play starts from there.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored mode rather than the list's field, so the button always
        // flips the persisted value.
        if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Each press advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        RepeatMode repeatMode = loadRepeatMode();

        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id is the list position that onCreateItemContextMenu stored. Every known group
   * returns true even when its action is disallowed or skipped, so only unknown groups reach the
   * superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();

    if (position != -1) {
      switch (item.getGroupId()) {
        // Setting a sound needs two grants in order. Without write-settings access (API 23 and
        // up), requestWriteSettingsAndSet opens the settings screen; onActivityResult then calls
        // requestStorageAndSet; storage permission ends in onRequestPermissionsResult; and
        // setAudioAs finally sends the item to SetRingtoneService with the matching
        // RingtoneManager type.
        case MENU_GROUP_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings())
              requestStorageAndSet(PERMISSION_REQUEST_CODE_RINGTONE, position);
            else
              requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_RINGTONE, position);
          }
          handled = true;
          break;
        case MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings())
              requestStorageAndSet(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
            else
              requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
          }
          handled = true;
          break;
        case MENU_GROUP_ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings())
              requestStorageAndSet(PERMISSION_REQUEST_CODE_ALARM, position);
            else
              requestWriteSettingsAndSet(PERMISSION_REQUEST_CODE_ALARM, position);
          }
          handled = true;
          break;
        case MENU_GROUP_SHARE:
          if (shareAllowed) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // describeTrack already wraps the text in listening_to. An empty result, such as
                // an item with neither title nor URL, falls back to the app name.
                String msg = describeTrack(audioItem);
                if (msg.length() == 0) msg = getString(R.string.listening_to, StringUtils.getAppName(this, shareFallbackId));
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
              } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null) startActivity(intent);
          }
          handled = true;
          break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Cancelling needs a bound cache service; otherwise nothing happens.
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          handled = true;
          break;
        case MENU_GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The delete goes straight to the bound cache service, or else as a DELETE intent
              // with the item URI, so it also works while the service is not bound.
              if (cacheService != null)
                cacheService.deleteItem(audioItem.uri);
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        case MENU_GROUP_PLAY:
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case MENU_GROUP_RESUME:
          // Resume takes the same path as play, and playTrackAt always resets the start position
          // to 0.
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Only downloadable items that are not live streams are fetched. The intent path
            // carries AUTOPLAY false here, matching false as the last argument to download.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null)
                cacheService.download(audioItem.uri, false, false);
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        case MENU_GROUP_PLAY_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Same as a plain download, except that the last argument and the AUTOPLAY extra are
            // true.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null)
                cacheService.download(audioItem.uri, false, true);
              else {
                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;
        case MENU_GROUP_RESET_PLAY_POSITION:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // If the row is the track the service holds for this list, the service also seeks to
            // 0. In both branches, a bound cache service records the item size as 0. The rows are
            // redrawn only when one of these happened.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) cacheService.setItemSize(playlist.getUri(position), 0);
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemSize(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          handled = true;
          break;
        case MENU_GROUP_PAUSE:
          // Pause and stop act only on the row that is the service's current track of a list
          // matching this one; any other row is ignored but still reported as handled.
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        case MENU_GROUP_GET_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // The item is parked for onPrepareDialog, which starts the matching info fetch when
              // the progress dialog is shown.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_SHOUTCAST_PROGRESS);
            }
          }
          handled = true;
          break;
      }
    }
    return handled ? true : super.onContextItemSelected(item);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio214257_activity_title);

    ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);

    if (toolbarStub != null) {
      toolbarStub.setLayoutResource(R.layout.music_controls);
      // With -1 as the inflated id, the inflated view keeps the id from its own layout.
      toolbarStub.setInflatedId(-1);
      View toolbarView = toolbarStub.inflate();
      if (toolbarView == null)
        toolbarStub.setVisibility(View.GONE);
    }
    if (playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean downloading = false;

    // A saved pendingTrackItem means an info fetch was interrupted by recreation; the dialog state
    // and status text are restored alongside it.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        downloading = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    startPlaybackPending = false;

    // If the manager is idle, an expandable list is loaded from file with a maximum age of 0 when
    // a track info dialog or fetch is being restored, and otherwise with 86,400,000 ms (24 hours).
    // A non-expandable list is built directly from the resource arrays. If the manager is busy,
    // its broadcast will deliver the list later.
    if (!Audio214257_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio214257_track_types, R.array.Audio214257_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || downloading ? 0L : 86400000L);
      } else {
        // we have a static list and there is no need to expand it
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214257/playlist_691273_540217_214257";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
          R.array.Audio214257_track_files,
          R.array.Audio214257_track_titles,
          R.array.Audio214257_track_descriptions,
          R.array.Audio214257_track_types
        );
        resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadPlaylistMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else {
      // Only a fresh start recomputes these flags; a recreated activity keeps the saved ones.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio214257_track_types, R.array.Audio214257_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio214257_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys then adjust music volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) rotation = display.getRotation();
    // -1 selects the foreground colour from the toolbar theme, until onToolbarSwatchReady supplies
    // one.
    applyThemeColors(-1);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
   * reach its rows and scroll view. OK or cancel clears showingTrackInfo. Cancelling the progress
   * dialog stops the running task and removes the dialog, so the next showDialog builds a fresh
   * one.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface di, int i) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_SHOUTCAST_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_SHOUTCAST_PROGRESS);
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

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem item;
    // The share item is always shown as an action, or removed when sharing is off.
    if (shareMenuEnabled) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // The refresh item is kept only for expandable lists. A spinner requested before the menu
    // existed is applied now through progressPending.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Stops the pending fetch and the blink timer and drops the service reference; unbinding is left
   * to onStop.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    if (blinkTimer != null) blinkTimer.stop();
    audioService = null;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // The visible row is saved before expansion, so refreshList can scroll back to it when the
        // rebuilt list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        // handled stays false for the shuffle items, so the superclass also receives them.
        setPlaylistMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.share:
        String msg = "";

        // A prepared service's now-playing text is used, unless it is empty or no_track, with a
        // remote item's URI appended after a space. Without a prepared service, the list's current
        // item is described instead. An empty result becomes listening_to with the app name.
        if (audioService != null && audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0) {
            if(!trackName.equals(getString(R.string.no_track)))
              msg = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (msg.length() > 0) msg += " ";
            msg += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          msg = describeTrack(playlist.getCurrentItem());
        if (msg.length() == 0) msg = getString(R.string.listening_to, StringUtils.getAppName(this, shareFallbackId));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Saves the first visible row and playback state, so the scroll position survives leaving the
   * screen.
   */
  @Override protected void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Title falls back to track_has_no_title. Each other row (heading, divider and text) is
      // shown only when its string is non-empty and hidden with GONE otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumText != null) albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearText != null) yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out its text;
              // trackInfoScrollY restores the offset saved before recreation, or 0 for a new
              // dialog.
              scrollView.post(new Runnable() {
                @Override public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null) descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_SHOUTCAST_PROGRESS) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // A live stream fetches stream info over the network, unless its URL last failed, in which
        // case the dialog opens with empty info. Other tracks read their tags from the bundled
        // asset or from the stream.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            HtmlFetchTask.ResultListener action = new HtmlFetchTask.ResultListener() {
              @Override public final void onResult(ShoutcastInfo shoutcastInfo) {
                showTrackInfo(item, shoutcastInfo);
              }

              @Override public final void onError(String url, int code) {
                // Only codes -3 and -1 keep the URL.
                if (code == -3 || code == -1) lastBadHtml = url;
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) handler.post(new Runnable() {
                  @Override public final void run() {
                    removeDialog(DIALOG_SHOUTCAST_PROGRESS);
                  }
                });
              }
            };
            HtmlFetchTask task = new HtmlFetchTask(action);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
          else
            showTrackInfo(item, ShoutcastInfo.empty());
        } else {
          pendingTrackItem = item;
          TrackInfoListener _action = new TrackInfoListener() {
            // Runs on the handler: the progress dialog closes, title and description are filled
            // from the item, and then artist, album and year come from the tags when any were
            // read.
            @Override public final void onTrackInfo(final TrackInfo info) {
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) handler.post(new Runnable() {
                @Override public final void run() {
                  removeDialog(DIALOG_SHOUTCAST_PROGRESS);
                  setTrackInfoText(item, ShoutcastInfo.empty());
                  if (info != null) {
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                  }
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(_action);
            trackInfoTask = task;
            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;

              // Asset paths are relative to the list's folder. For example, folder "music" and URI
              // "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
              if (folder != null && !"".equals(folder))
                assetPath = folder + "/" + assetPath;
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{afd});
            }
            catch(IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) handler.post(new Runnable() {
                @Override public final void run() {
                  removeDialog(DIALOG_SHOUTCAST_PROGRESS);
                  Toast.makeText(Audio214257.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                }
              });
            }
          }
          else {
            StreamInfoTask task = new StreamInfoTask(_action);
            trackInfoTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      } else {
        // Without a pending item, for example when the dialog is reshown after its fetch finished,
        // it closes at once with an error toast.
        if (handler != null) handler.post(new Runnable() {
          @Override public final void run() {
            removeDialog(DIALOG_SHOUTCAST_PROGRESS);
            Toast.makeText(Audio214257.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * False for a null URL or the URL that failed last, so such streams skip the network fetch.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Checks the radio items that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
    if (parentItem != null) {
      SubMenu subMenu = parentItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    parentItem = menu.findItem(R.id.repeat_mode);
    if (parentItem != null) {
      SubMenu subMenu = parentItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = loadRepeatMode();
        int which = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            which = R.id.repeat_mode_off;
            break;
          case ALL_TRACKS:
            which = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            which = R.id.repeat_mode_single;
            break;
        }
        MenuItem modeItem = subMenu.findItem(which);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant sets the pending track as the matching sound type. The pending request is cleared
   * afterwards in every case, including request codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode) {
      case PERMISSION_REQUEST_CODE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_CODE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_CODE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = pendingTrackIndex = -1;
  }

  /**
   * For expandable lists only, the manager's last status picks the next step: EXPANDED re-expands
   * the list, and SAVED reloads it with a one-day maximum age.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio214257_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * Keys mirror those read in onCreate. The dialog's scroll offset is read live from its scroll
   * view while the dialog is showing.
   */
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding happens once per start. The START intent with player type 0 brings the service up,
    // and the result arrives in playbackConnection.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if absent and removed in onStop. On API 33 and up,
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  private void resetSeekBar() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * The seek bar is looked up again each call and enabled only while the service holds this list.
   * Maximum, position and total time come from a prepared service, and the one-second updater
   * starts if it is playing. Otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A null cached title view, as left by playTrackAt or onStop, makes the title refresh
          // from the service here.
          if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags send seeks, and only while this list is active, so the updater's own
        // setProgress calls never loop back into the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override public final void onStartTrackingTouch(SeekBar bar) {}

          @Override public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio214257_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested covers a bind whose connection has not arrived yet, so every bindService call
    // is matched by an unbind.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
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

    // Cached views are dropped, so the next start looks them up again; the spinner is hidden
    // because the receivers that would clear it are gone.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    // A background of -1 keeps the current panel colour, and the foreground goes to
    // applyThemeColors, where -1 means use the theme colour.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(fgColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  private void applyThemeColors(int foregroundColor) {
    // activeColor comes from the swatch or from the toolbar theme's text colour, and inactiveColor
    // is derived from it through the theme. Transport buttons and times get the active tint, and
    // the shuffle and repeat indicators start inactive until updateIndicators retints them.
    if (foregroundColor == -1) {
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
    }
    else
      activeColor = foregroundColor;
    inactiveColor = activeColor;
    int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(Audio214257.this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(Audio214257.this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setTextColor(Audio214257.this.activeColor);
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setTextColor(Audio214257.this.activeColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(Audio214257.this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(Audio214257.this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setTextColor(Audio214257.this.activeColor);
  }

  /**
   * Hands a freshly loaded list to the service while keeping the service's current track. If the
   * service holds another list that is not the same as the new one, the method returns early and
   * the service keeps its own list untouched. Otherwise the new list's current index is resolved
   * and playback state copied before the hand-over.
   */
  private void applyPlaylist(Playlist _playlist) {
    if (audioService != null && _playlist != null) {
      Playlist onServicePlaylist = audioService.getPlaylist();

      if (onServicePlaylist != null) {
        Playlist.reset();
        if (onServicePlaylist != _playlist) {
          if (!onServicePlaylist.matches(_playlist))
            return;
          else {
            int index = onServicePlaylist.getCurrentIndex();
            // The service's own index is trusted only when its item matches the service's current
            // item. Otherwise the new list is searched by item and then by URI. For example, if
            // the service is on a track whose URI sits at index 4 of the reloaded list, the new
            // list's current index becomes 4.
            if (index == -1 || !AudioItem.areSame(onServicePlaylist.getItem(index), audioService.getCurrentItem())) {
              AudioItem audioItem = audioService.getCurrentItem();
              if (audioItem != null) {
                index = _playlist.indexOf(audioItem);
                if (index == -1) index = _playlist.indexOfUri(audioItem.uri);
              }
              else
                index = -1;
            }
            // An index of -1 or one out of range leaves the new list's index unchanged.
            if (_playlist.isValidIndex(index)) _playlist.setCurrentIndex(index);
          }
        }
        _playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(_playlist);
      audioService.startPosition = 0;
    }
  }

  /**
   * A list built from the path and the stored modes is published to the manager before it starts,
   * and the intent carries the resource array ids and file name. The manager saves after expanding
   * and answers with PLAYLIST_EXPANDED or ERROR. The spinner stays until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214257_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio214257/playlist_691273_540217_214257";
    builder.expandMode = ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadPlaylistMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio214257_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214257_track_files);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214257_track_titles);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214257_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214257_track_types);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214257_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * The manager reads the saved file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
   * maxAge travels as a millisecond limit for the saved copy.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.LOAD", null, this, Audio214257_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214257_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the list to save is handed over through the
   * manager's static current playlist before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214257.PlaylistManager.action.SAVE", null, this, Audio214257_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214257_playlist.json");
    Audio214257_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The adapter is created once and afterwards only receives the new list. The view then scrolls
   * to the row saved by saveListPosition.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214257);
        recyclerView.setAdapter(playlistAdapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        int position = preferences.getInt("listIndex", 0);

        if (layoutManager != null)
          layoutManager.scrollToPosition(position);
      }
      if (startPlaybackPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        // Pending playback starts only when the service is stopped, or paused on another list, so
        // a paused track of this list is not restarted.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrackAt(0);
        startPlaybackPending = false;
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 (no row fully visible) is stored as 0. commit writes synchronously, so the values exist
      // before the activity may be killed.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * True whenever the service's list matches this one, whether it is playing, paused or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void updateIndicators() {
    updateShuffleIndicator(loadPlaylistMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  private Playlist.ShuffleMode loadPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

    // The stored name defaults to SEQUENTIAL and must name a ShuffleMode constant, because valueOf
    // rejects others. The list and service are consulted only when no mode was read.
    if (settings != null) mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else
        mode = audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleModeView != null) {
      switch (playlistMode) {
        case SEQUENTIAL:
          shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps the current icon and only switches to the active tint.
        case SHUFFLE:
          shuffleModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
    Playlist onServicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // The local list is reshuffled first. When the service shares the same object, its order
      // then already matches, so hasSameOrder stops a second shuffle. A separate service list is
      // shuffled only if its order differs or there is no local list.
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    if (audioService != null) onServicePlaylist = audioService.getPlaylist();
    if (onServicePlaylist != null) {
      onServicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !onServicePlaylist.hasSameOrder(playlist) : true))
        onServicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) showToast(msg);
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);

    // Defaults to OFF when nothing is stored; the stored name must name a RepeatMode constant.
    if (settings != null) mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else
        mode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
    }
    return mode;
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatModeView != null) {
      // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS the plain repeat icon; both end with
      // the active tint. OFF and any other value use the plain icon and the inactive tint.
      switch (repeatMode) {
        case OFF:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // The mode reaches the service, the local list, the indicator and preferences in that order;
    // the toast appears only for a non-empty message.
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    updateRepeatIndicator(mode);

    SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) showToast(msg);
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() { return sNavigationHelper.isReachable(this, "material"); }
  @Override protected boolean isToolbarEnabled() { return true; }
  @Override protected boolean isDetailActivity() { return false; }

  @Override protected boolean getHandleCustomWindowColor() { return false; }
  @Override protected void setContentView() { setContentView(R.layout.audio_main); }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio214257_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * The view is looked up once and cached, and onStop does not clear it.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
   * artist "A" and year "1999" give "Song (A, 1999)". An item with no title uses its URL. The
   * result is wrapped in listening_to, or is empty when there is nothing to describe.
   */
  private String describeTrack(AudioItem audioItem) {
    String msg = "";

    if (audioItem != null) {
      msg = audioItem.title;
      if (msg != null && msg.length() > 0) {
        boolean hasArtist, hasAlbum, hasYear;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        hasArtist = artist != null && artist.length() > 0;
        hasAlbum = album != null && album.length() > 0;
        hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          msg += " (";
          if (hasArtist) {
            msg = msg + artist;
            if (hasAlbum) msg = msg + ", " + album;
            if (hasYear) msg = msg + ", " + year;
          } else if (hasAlbum) {
            msg = msg + album;
            if (hasYear) msg = msg + ", " + year;
          }
          else if (hasYear)
            msg = msg + year;
          msg += ")";
        }
        // Remote items get their URI appended after a space, so "Song (A, 1999)" becomes "Song (A,
        // 1999)" followed by the URI.
        if (audioItem.isRemote()) {
          if (msg.length() > 0) msg = msg + " ";
          msg = msg + audioItem.uri;
        }
      }
      else {
        String url = audioItem.uri;
        msg = url != null && url.length() > 0 ? audioItem.uri : "";
      }
    }
    msg = msg.length() > 0 ? this.getString(R.string.listening_to, msg) : "";
    return msg;
  }

  /**
   * Reconciles each cache record with the disk and the service, and returns whether anything
   * changed. Downloaded flags are cleared when caching is off or the file is missing. Queued items
   * are downloaded when auto-download is on. PLAYING or STREAMING marks on tracks other than the
   * current one become STOPPED. The current track is marked STREAMING, PLAYING or PAUSED. Without
   * a service, only the downloaded flags are checked.
   */
  private boolean syncCache(Audio214257.CacheSyncTask cacheSyncTask) {
    boolean changed = false;
    if (playlist != null && cacheService != null) {
      boolean cacheEnabled = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

      if (audioService != null) {
        boolean sameAsService = playlist.matches(audioService.getPlaylist());
        // When the service plays another list, rows are compared against AudioItem.empty() instead
        // of a real current item.
        AudioItem cur = sameAsService ? audioService.getCurrentItem() : AudioItem.empty();
        int count = playlist.size();

        for (int i = 0; i < count && !cacheSyncTask.isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);

          if (item != null) {
            String url = item.uri;
            boolean isCurrent = item.isSameAs(cur);

            if (cacheService.hasItem(url)) {
              CacheItem cacheItem = cacheService.getItem(url);
              // For example, with caching on, a record that says downloaded but whose file no
              // longer exists is reset to not downloaded.
              if (cacheItem.downloaded && !(cacheEnabled && isCachedFile(url))) {
                cacheService.setDownloaded(url, false);
                changed = true;
              }
              Status state = cacheItem.status;

              if (autoDownload && state == Status.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  cacheService.download(item.uri, false, false);
              }
              else if (state == Status.PLAYING || state == Status.STREAMING) {
                if (!sameAsService || !isCurrent) {
                  cacheService.setStatus(url, Status.STOPPED);
                  changed = true;
                }
              }
            }
            // The current track is marked again on each pass, so a playing list always reports a
            // change and the rows are redrawn.
            if (sameAsService && isCurrent) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setStatus(url, Status.STREAMING);
                  changed = true;
                }
                else {
                  cacheService.setStatus(url, Status.PLAYING);
                  changed = true;
                }
              }
              else if (audioService.isPaused()) {
                cacheService.setStatus(url, Status.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else {
        int count = playlist.size();

        for (int i = 0; i < count && !cacheSyncTask.isCancelled(); i++) {
          AudioItem item = playlist.getItem(i);

          if (item != null) {
            String url = item.uri;
            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded &&
                !(cacheEnabled && isCachedFile(url))) {
              cacheService.setDownloaded(url, false);
              changed = true;
            }
          }
        }
      }
    }
    return changed;
  }

  /**
   * True only when the cache service maps a non-empty URL to a path that exists on disk.
   */
  private boolean isCachedFile(String url) {
    return cacheService != null && url != null && url.length() > 0 ?
        new File(cacheService.getFilePath(url)).exists() : false;
  }

  private void setTrackInfoText(AudioItem item, ShoutcastInfo info) {
    // With stream info, the song title goes two line breaks below the item title. The status block
    // lists online or offline (by a non-zero status), current and unique listeners, peak, maximum
    // and bitrate, one per line. Without info, only the item title is set and the status row is
    // left empty.
    if (info != null && info != ShoutcastInfo.empty()) {
      String newLine = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
      else
        trackInfoTitle = item.title;

      trackInfoShoutcast =
          (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared here, so onPrepareDialog hides those rows unless the
    // file-track callback then fills them from the file's tags.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The same listener handles both buttons and tells them apart by the button constant; dismissing
   * the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when the title view is missing, so it can be saved and restored.
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button appears only while the service plays this activity's list; otherwise the
    // play button shows.
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Checks run in order: external storage mounted, a list, a valid index, not a live stream, and,
   * for ringtones, a phone radio. Each failure shows its own toast. On success, SetRingtoneService
   * receives the item, the list folder and the RingtoneManager type.
   */
  private void setAudioAs(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          } else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private String getTypeName(int ringtoneType) {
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
        typeName = null;
        break;
    }
    // Any type other than the three RingtoneManager types throws, and setAudioAs only passes those
    // three.
    if (typeName == null) throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    return typeName;
  }

  /**
   * Records the pending request first. If storage permission is missing, either a rationale dialog
   * (whose OK requests it using pendingType as the code) or a direct request follows, and
   * onRequestPermissionsResult finishes the job. If it is already granted, the sound is set
   * immediately and the request cleared.
   */
  private void requestStorageAndSet(int requestCode, int index) {
    pendingType = requestCode;
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface di, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio214257.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                    break;
                  default:
                    pendingType = pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                pendingType = pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      switch (requestCode) {
        case PERMISSION_REQUEST_CODE_RINGTONE:
          setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_CODE_NOTIFICATION:
          setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_CODE_ALARM:
          setAudioAs(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettingsAndSet(int requestCode, int index) {
    pendingType = requestCode;
    pendingTrackIndex = index;
    // OK opens the system write-settings screen for this package, and the answer comes back to
    // onActivityResult. Cancel or dismiss clears the pending request.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override public final void onClick(DialogInterface di, int i) {
          switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
              startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
              break;
            default:
              pendingType = pendingTrackIndex = -1;
              break;
          }
        }
    }, new DialogInterface.OnCancelListener() {
      @Override public final void onCancel(DialogInterface dialog) {
        pendingType = pendingTrackIndex = -1;
      }
    });
  }

  private boolean canWriteSettings() {
    boolean canWrite;

    // Before API 23, writing system settings needs no runtime grant, so the check always passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // API 23
      canWrite = Settings.System.canWrite(this);
    else
      canWrite = true;
    return canWrite;
  }

  private boolean hasPhone() {
    boolean phone;
    TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

    // A device without a telephony service counts as having a phone, and only PHONE_TYPE_NONE
    // counts as none.
    if (manager != null)
      phone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    else
      phone = true;
    return phone;
  }

  private void showRefreshAction() {
    // Without a menu item yet, the request is remembered in progressPending and applied by
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      progressPending = false;
    }
    else
      progressPending = true;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    progressPending = false;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu stays empty when there is no list or the position is invalid. Every entry carries
    // the position as its item id. The ringtone entry also requires a phone radio, because
    // setAudioAs refuses ringtones without one.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
          menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      else
        return;
    }
    else
      return;

    if (ringtoneAllowed && hasPhone()) {
      menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // The task state is cleared at once, while the dialog swap is posted to the handler, so it
    // runs on the activity's thread whichever thread the fetch callback used.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override public final void run() {
        removeDialog(DIALOG_SHOUTCAST_PROGRESS);
        setTrackInfoText(item, info);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
      }
    });
  }
}
