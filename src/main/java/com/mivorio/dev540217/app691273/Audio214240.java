/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, binds to AudioService and
 * sends it play, pause, stop, next and previous actions as intents, and mirrors the service's
 * state in a seek bar, time labels, play/pause buttons and shuffle and repeat indicators. The
 * playlist either comes from Audio214240_PlaylistManager, which loads, expands and saves it and
 * answers through broadcasts caught by PlaylistManagerReceiver, or is built at once from resource
 * arrays. onStart binds the player and registers three receivers, and onStop undoes both, so
 * service callbacks and broadcasts only reach this screen between those two calls. Shuffle and
 * repeat modes persist in a shared preferences file and are pushed into both the activity's
 * playlist and the service's. Context menu entries open a track info dialog filled by background
 * tasks, or walk a chain of settings and storage permission prompts before handing a track to
 * SetRingtoneService.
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
 * The activity is its own button listener and its own adapter item-click and context-menu
 * listener. refreshPlaylistView therefore passes this same object in three argument slots when it
 * creates the PlaylistAdapter.
 */
public class Audio214240
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Background pass that reconciles cache entries with the playlist and the player. onStop cancels
   * it with interruption allowed and drops the reference.
   */
  private Audio214240.CacheSyncTask cacheTask;
  /**
   * Shared by every instance. isParentReachable delegates to it with this activity and the key
   * "material".
   */
  private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();
  private static boolean enabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was asked for before the options menu existed, because there was
   * no refresh item to attach a progress bar to yet. onCreateOptionsMenu starts the animation once
   * the item exists. The flag is saved and restored across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only on paths where
   * the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog (id 2) should be filled. The dialog's OK and cancel handlers
   * clear it, and it survives recreation through the saved state.
   */
  boolean showingTrackInfo;
  /**
   * These six strings fill the sections of the track info dialog. setTrackInfo or the track info
   * listener write them, and onSaveInstanceState saves each one.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied by
   * a posted scroll when the description section is prepared. Each new lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Track whose info is being fetched. It is non-null while the progress dialog (id 3) runs its
   * lookup. It is parcelled into the saved state, so a recreated activity counts as already
   * getting track info.
   */
  AudioItem pendingTrack;
  /**
   * Lookup task behind the progress dialog. Cancelling the dialog or destroying the activity
   * cancels it, and each result path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of a live stream whose info fetch failed with error code -1 or -3. isNewHtml returns false
   * for it, so the next request skips the network and shows empty station info. The field is
   * volatile so a write made on another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes from the manager rather than straight from resources. It gates
   * saving in onStop and reloading in onRestart, and it is kept in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Set true when the activity hands over non-configuration state and set back to false in every
   * onPause.
   */
  private boolean retaining;
  /**
   * When true, the next service connection or playlist refresh starts track 0 and then clears the
   * flag. onCreate always resets it to false.
   */
  private boolean refreshOnConnect;
  /**
   * The activity's own list. After onServiceConnected adopts a matching service list, this can be
   * the very object the service holds.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader cachedItems;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  /**
   * Last text shown as the track title. It is saved so a recreated activity can redraw it. The
   * receiver compares it with the no_track string to decide whether to blank the title when
   * playback stops.
   */
  private String statusText;
  /**
   * Primary color from the toolbar swatch, used as the background of the music controls bar.
   */
  private int swatchColor;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set by playerConnection, so it is null until the service binds, and onDestroy nulls it again.
   * Almost every control checks it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Tracks whether cacheConnection is connected. cacheService itself stays set after a disconnect.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private View trackInfoView;
  int fallbackColor;
  /**
   * Request code 1, 2 or 3 of the sound-setting flow in progress, or -1 when none is pending.
   * Together with pendingTrackIndex it is carried across the write-settings screen and the storage
   * permission prompt.
   */
  private int permissionRequestCode;
  /**
   * List position of the track that the pending sound-setting flow applies to, or -1.
   */
  private int pendingTrackIndex;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType;
  /**
   * Created lazily by showToast and reused, so a new message replaces the text of the existing
   * toast.
   */
  private Toast toast;
  /**
   * Tint for buttons, time labels and active indicators. applyThemeColors replaces the
   * constructor's value during onCreate and again when the toolbar swatch arrives.
   */
  private int activeColor;
  /**
   * Tint for shuffle and repeat indicators when their mode is off. applyThemeColors derives it
   * from activeColor.
   */
  private int inactiveColor;
  /**
   * serviceBound is true after onServiceConnected. serviceStarting holds bindService's return
   * value. onStart binds only when both are false, so a bind still pending is not repeated.
   */
  private boolean serviceBound;
  private boolean serviceStarting;
  /**
   * These flags gate which context menu entries appear and which handlers act. Only shareAllowed
   * starts true.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean showShareMenu;
  
  /**
   * Sets field defaults and builds the two service connections, the blink task and the progress
   * updater. These objects are only used once onCreate and onStart have run.
   */
  public Audio214240()
  {
    this.fallbackColor = -1;
    
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
    // STREAM is used until onStart reads the stored player type.
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.activeColor = -536870913;this.inactiveColor = -536870913;
    this.serviceBound = false;this.serviceStarting = false;
    this.ringtoneAllowed = false;this.notificationAllowed = false;this.alarmAllowed = false;this.shareAllowed = true;
    
    this.showShareMenu = true;
    
    this.blinkOn = false;
    
    // Created with the no-argument constructor, so it posts to the looper of the thread that
    // builds the activity, which is the UI thread. The dialog show and remove runnables rely on
    // it.
    this.handler = new Handler();
    
    // -1 until onCreate reads the display's rotation.
    this.lastRotation = -1;
    

    // Connection to AudioService. On connect it adopts or seeds the service's playlist, syncs the
    // seek bar and indicators, and plays track 0 if refreshOnConnect asked for it.
    this.playerConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
        // The binder is cast to ServiceBinder, whose serviceRef holds the service object. Calls
        // below go straight to that object rather than through intents.
        Audio214240.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        Audio214240.this.serviceBound = true;
        // Runs now because audioService was null during onStart's earlier updateSeekBar call,
        // which therefore left the bar disabled.
        Audio214240.this.updateSeekBar();
        // A player that is already paused when this screen connects starts the elapsed-time label
        // blinking at once.
        if (Audio214240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
          if (Audio214240.this.blinkTask != null) {
            Audio214240.this.blinkTask.start();
          }
        }
        if ((Audio214240.this.playlist != null) && (Audio214240.this.audioService != null)) {
          Playlist p = Audio214240.this.audioService.getPlaylist();
          // A service with no playlist, or an empty one, gets this activity's list from position 0
          // with auto-play turned off.
          if ((p == null) || (p.size() == 0)) {
            // Seeding happens only when the service has nothing queued, so a service playing some
            // other list keeps it.
            Audio214240.this.audioService.setPlaylist(Audio214240.this.playlist);
            Audio214240.this.audioService.startPosition = 0;
            Audio214240.this.audioService.setAutoPlay(false); } else {
            // When the service already holds a list that matches ours, the activity switches to
            // the service's instance, so both share one object. The adapter is repointed to that
            // object. A non-matching service list is left alone.
            if (Audio214240.this.playlist.matches(p)) {
              Audio214240.this.playlist = p;
              Audio214240.this.audioService.startPosition = 0;
              Audio214240.this.audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)Audio214240.this.recyclerView.getAdapter();
              if (adapter != null) adapter.setPlaylist(p);
            }
          }
          // Only reached when both playlist and service exist. The flag is then consumed, so track
          // 0 is requested at most once.
          if (Audio214240.this.refreshOnConnect) {
            Audio214240.this.playTrack(0);
            Audio214240.this.refreshOnConnect = false;
          }
        }
        // The indicators follow the stored preference modes, not the service's. getShuffleMode and
        // getRepeatMode read the preferences first.
        Audio214240.this.updateShuffleIndicator(Audio214240.this.getShuffleMode());
        Audio214240.this.updateRepeatIndicator(Audio214240.this.getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) { Audio214240.this.serviceBound = false;
      }
    };
    
    // Connection to AudioCacheService. On connect it keeps the service and asks it to load the
    // entries file "Audio214240_cache.dat".
    this.cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
        Audio214240.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
        Audio214240.this.cacheBound = true;
        Audio214240.this.cacheService.requestLoad("Audio214240_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Audio214240.this.cacheBound = false;
        Audio214240.this.cachedItems = null;
      }
    };
    
    // Toggles the elapsed time label on each tick so it blinks while paused.
    this.blinkTask = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run() {
        // A null label, before any time has been shown, makes the tick do nothing, including not
        // flipping blinkOn.
        if (Audio214240.this.timeCurrentView != null) {
          // INVISIBLE, not GONE, keeps the label's space, so the controls do not shift while
          // it blinks.
          if (Audio214240.this.blinkOn) Audio214240.this.timeCurrentView.setVisibility(View.VISIBLE); else {
            Audio214240.this.timeCurrentView.setVisibility(View.INVISIBLE);
          }
          // Flipping after applying means the visibility alternates on successive ticks: visible,
          // hidden, visible.
          Audio214240.this.blinkOn = !Audio214240.this.blinkOn;
        }
        
      }
      
    });
    
    // Runs while the service plays. It copies the position into the seek bar and elapsed label,
    // then reposts itself through the seek bar one second later. Once isPlaying turns false it
    // stops reposting, and updateSeekBar or a Playing broadcast posts it again.
    this.progressUpdater = new Runnable()
    {
      @Override
      public final void run() {
        if (Audio214240.this.audioService != null) {
          if (Audio214240.this.seekBar != null) {
            int position = Audio214240.this.audioService.getCurrentPosition();
            // -1 comes back when the player has no position. The label then shows "0:00", while
            // the bar still receives the raw -1.
            if (position != -1) {
              Audio214240.this.seekBar.setProgress(position);
              Audio214240.this.setTimeCurrent(TimeFormatter.format(position));
            } else {
              Audio214240.this.seekBar.setProgress(position);
              Audio214240.this.setTimeCurrent("0:00");
            }
            if (Audio214240.this.audioService.isPlaying())
              Audio214240.this.seekBar.postDelayed(Audio214240.this.progressUpdater, 1000L);
          }
        }
      }
    };
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * Delegates to parentLookup with this activity and the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentLookup.isReachable(this, "material");
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio214240_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Names come from the resource array activity_000_classes.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Inflates the controls, wires listeners and the list, and restores saved UI state. It then gets
   * a playlist in one of three ways: it asks the manager to load an expandable one, builds a fixed
   * one from resource arrays, or, while the manager is already busy, waits for its broadcasts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio214240_activity_title);
    
    // The stub with id music_controls is swapped for the music_controls layout that holds the
    // play, pause, prev, next, shuffle, repeat, seek bar and time views.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of taking
      // a new one.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Each button is looked up only if not already cached. This matches updatePlayPauseButtons,
    // which fills the same two fields.
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) this.playButton.setOnClickListener(this);
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
    // The list must exist in audio_main. Every later use of recyclerView assumes it is non-null
    // without a check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean alreadyShowingOrGettingTrackInfo = false;
    // The restore happens here rather than in onRestoreInstanceState, which only calls super. The
    // playlist branch below needs these values before it decides how to load.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key "LastBad7Html" must stay identical to the one written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A parcelled pendingTrack or a visible info dialog both count. Either one forces a fresh
      // load below.
      alreadyShowingOrGettingTrackInfo = (this.pendingTrack != null) || (this.showingTrackInfo);
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The title view is filled before the service connects, so a rotation does not blank the
      // now-playing text.
      if (this.statusText != null) setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Fresh each creation, so only later code can request an automatic start of track 0.
    this.refreshOnConnect = false;
    // When the manager is idle, this screen starts the work itself. Otherwise a load or expansion
    // is already running and its broadcast will deliver the list.
    if (!Audio214240_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214240_track_types, R.array.Audio214240_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // A pending or open track info dialog passes a max age of 0. Otherwise the age is
        // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day. The result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadPlaylistWithMaxAge((this.showingTrackInfo) || (alreadyShowingOrGettingTrackInfo) ? 0L : 86400000L);
      } else {
        // A non-expandable list is built synchronously from the four resource arrays. The playlist
        // is therefore ready before onStart binds the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214240/playlist_691273_540217_214240";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio214240_track_files, R.array.Audio214240_track_titles, R.array.Audio214240_track_descriptions, R.array.Audio214240_track_types);
        // The built playlist takes its shuffle and repeat modes from the shared preferences, so
        // the indicators and list agree from the start.
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else {
      // Only a fresh start recomputes these. After recreation the restored values are kept.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214240_track_types, R.array.Audio214240_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // startRefreshAnimation only records startProgressWhenReady here, because the options menu
      // does not exist yet during onCreate.
      if (Audio214240_PlaylistManager.isExpanding(this)) { startRefreshAnimation();
      }
    }
    setVolumeControlStream(3);
    
    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation is read through the "window" system service. A null display leaves lastRotation
    // at -1.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 means no action bar color is known yet, so the colors come from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * Receives colors picked for the toolbar. A primaryColor of -1 leaves the controls background
   * untouched. The action bar color goes on to applyThemeColors, where -1 again means derive from
   * the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int actionBarBackgroundColor)
  {
    if (primaryColor != -1) {
      this.swatchColor = primaryColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
        
      }
      
    }
    applyThemeColors(actionBarBackgroundColor);
  }
  

  /**
   * Binds the player and registers the three receivers. Each step is guarded, so a repeated
   * onStart adds neither a second bind nor a duplicate receiver. onStop undoes all of it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindService returning false leaves serviceStarting false, so the next onStart tries again.
    if ((!this.serviceBound) && (!this.serviceStarting)) {
      Intent bindIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
      
      // The START action and the PLAYER_TYPE extra travel in the bind intent. playTrack later
      // reuses its own play intent for a bind in the same way.
      bindIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE: binding also creates the service if it is not running.
      this.serviceStarting = bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The filter covers state, now-playing text, position, track change and error broadcasts from
    // AudioService. AudioServiceReceiver acts on them only while the service plays this activity's
    // playlist.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(this.audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(this.ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    // Listens for the manager's results. Loaded, not loaded, expanded and error each drive a step
    // in PlaylistManagerReceiver.
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_LOADED");
      

      filter.addAction("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(this.playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Runs before the service has connected on a first start. The bar is then disabled until
    // onServiceConnected calls updateSeekBar again.
    updateSeekBar();
  }
  
  /**
   * Re-finds the seek bar on each call and enables it only while the service exists and plays this
   * activity's playlist; otherwise it is disabled. With a prepared player it sets the bar's max to
   * the duration, fills both time labels, and starts the one-second updater if playing. Each call
   * installs a fresh change listener and syncs the play/pause buttons.
   */
  private void updateSeekBar() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);
        int duration;
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // Only reached when trackTitleView is null, which happens after onStop or playTrack
          // cleared it. A title already on screen is not overwritten.
          if (this.trackTitleView == null) setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          duration = this.audioService.getDuration();
          if (duration != -1) setTimeTotal(TimeFormatter.format(duration)); else
            setTimeTotal("0:00");
          // While playing, progressUpdater takes over and keeps reposting itself every 1000 ms.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        } else {
          // An unprepared player leaves the bar enabled at 0 but does not touch the time labels.
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags act. Programmatic setProgress calls from the updater and receiver
            // pass fromUser false and would otherwise seek in a loop.
            if ((fromUser) && (Audio214240.this.audioService != null)) {
              // Re-checked at drag time because the service's playlist can change after this
              // listener was installed. The label follows the thumb either way.
              if (Audio214240.this.isPlayingPlaylist())
                Audio214240.this.audioService.seekTo(progress);
              Audio214240.this.setTimeCurrent(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Asks Audio214240_PlaylistManager to load "Audio214240_playlist.json" with the given max age in
   * milliseconds. The answer comes back as a broadcast, and PLAYLIST_NOT_LOADED makes the receiver
   * fall back to expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAge) { Intent loadIntent = new Intent("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.LOAD", null, this, Audio214240_PlaylistManager.class);
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214240_playlist.json");
    

    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    
    startService(loadIntent);
  }
  
  /**
   * Starts a background expansion of the playlist from its resource arrays and shows the refresh
   * spinner.
   */
  private void expandPlaylist() { Intent loadIntent = new Intent("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214240_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio214240/playlist_691273_540217_214240";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    

    // The manager is seeded with a playlist built only from the expander's path, modes and owner
    // class. The four resource arrays go separately as ids in the intent.
    Audio214240_PlaylistManager.setPlaylist(expander.build());
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214240_track_files);
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214240_track_titles);
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214240_track_descriptions);
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214240_track_types);
    
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214240_playlist.json");
    
    // The intent asks the manager to save after expanding. This is why the PLAYLIST_EXPANDED
    // handler, unlike PLAYLIST_LOADED, does not call savePlaylist.
    loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(loadIntent);
    // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, calls
    // stopRefreshAnimation.
    startRefreshAnimation();
  }
  
  /**
   * The list travels through the manager's static setPlaylist, not through the intent. The intent
   * carries only the file name, so the playlist must be set before the service is started.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.action.SAVE", null, this, Audio214240_PlaylistManager.class);
    

    saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214240_playlist.json");
    Audio214240_PlaylistManager.setPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  private boolean isNewHtml(String htmlText) {
    return (htmlText != null) && (!htmlText.equals(this.lastBadHtml));
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state and
   * view holders survive a reload. It then scrolls to the position saved by savePlaybackState and
   * consumes refreshOnConnect.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214240));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(this.playlist);
      }
      // getPreferences(0) is this activity's private preferences file. It holds the listIndex that
      // savePlaybackState wrote.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // Track 0 starts when the service is stopped, or when it is paused on a list that does not
      // match this one. A playing service is never interrupted.
      if ((this.refreshOnConnect) && (this.playlist != null) && (this.audioService != null)) {
        boolean equivalentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!equivalentPlaylist))) {
          playTrack(0);
        }
        this.refreshOnConnect = false;
      }
    }
  }
  
  /**
   * Writes the first fully visible row, the playlist's playback state name and its current index
   * to this activity's private preferences. refreshPlaylistView reads back only listIndex.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is completely visible, for example an empty list, and is stored as 0 so
      // scrollToPosition gets a valid index.
      if (firstVisibleItem == -1) firstVisibleItem = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", firstVisibleItem);
          if (this.playlist != null) {
            prefsEditor.putString("playerState", this.playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          prefsEditor.commit();
        }
      }
    }
  }
  
  /**
   * Attaches a ProgressBar as the refresh item's action view. Without an item, it records the
   * request in startProgressWhenReady instead, and onCreateOptionsMenu replays it.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }
  
  /**
   * Clears the flag too, so a menu created later does not start a spinner that is no longer
   * wanted.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenReady = false;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the scroll position survives even when the activity is then
    // destroyed.
    savePlaybackState();
    this.retaining = false;
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  /**
   * On a return to the screen, an expandable list is refreshed according to the manager's last
   * status. EXPANDED expands again, and SAVED reloads with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio214240_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }
  
  /**
   * Stores the track info state, the failed stream URI, the refresh flags and the status text.
   * onCreate reads them all back under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-null track is parcelled. onCreate then reads null, so the dialog state is not
    // treated as pending.
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the dialog's view only while it is showing. Otherwise the
    // last stored trackInfoScrollY is written only if it was already in the bundle.
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Sets the flag before delegating, so it reflects this hand-over.
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves an expandable playlist, cancels the cache task, unbinds the player, unregisters the
   * three receivers, and resets blink and view caches. The next onStart can then rebuild
   * everything from scratch.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The save is skipped while the manager is already saving or expanding, so two writes of the
    // same file do not overlap.
    if ((this.playlistExpandable) && (!Audio214240_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null) { this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A completed or pending bind is undone. Both flags are cleared so the next onStart binds
    // again.
    if ((this.serviceBound) || (this.serviceStarting)) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.blinkTask != null) {
      // The blink is stopped and the label forced visible, so a stop during a hidden phase does
      // not leave the elapsed time invisible.
      this.blinkTask.stop();
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
    // Cached views are dropped so setTrackTitle and updateSeekBar look them up again after a
    // restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling with interruption ends a running info lookup, so its listener does not touch a
    // destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Keeps the share item always in the action bar when sharing is on and removes it otherwise. The
   * refresh item is kept only for an expandable playlist, and a spinner requested earlier is
   * started on it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareMenu) {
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
    if (this.needRefreshAction) {
      // Keeping this reference is what lets startRefreshAnimation attach the progress bar directly
      // from now on.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) startRefreshAnimation();
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * The share, stop and refresh items, and goto_current_track, return true. The shuffle items
   * leave result false, so super also sees them. Repeat items return true only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.share: {
        // Built from the service's now-playing text when a track is prepared, from the playlist's
        // current track otherwise, and from the app name as a last resort.
        String msg = "";
        String title;
        if ((this.audioService != null) && (this.audioService.isPrepared())) {
          title = this.audioService.getNowPlayingText();
          // The no_track placeholder text is never shared as a title.
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
            msg = getString(R.string.listening_to, new Object[] { title });
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote())) {
            if (msg.length() > 0) msg = msg + " ";
            msg = msg + currentItem.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          // Used when the service is missing or unprepared, but the playlist has a current index
          // other than -1.
          AudioItem currentItem = this.playlist.getCurrentItem();
          msg = describeTrack(currentItem);
        }
        
        if (msg.length() == 0)
        {
          msg = getString(R.string.listening_to, new Object[] { StringUtils.getAppName(this, this.fallbackColor) });
        }
        
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", msg);
        startActivity(intent);
        result = true;
        break;
      }
      
      case R.id.stop:
        if (this.audioService != null) {
          // Stop goes to the service as an intent built from its own stop action and class, not as
          // a direct call.
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          

          startService(intent);
        }
        result = true;
        break;
      
      case R.id.refresh:
        // The scroll position is saved first, so refreshPlaylistView can restore it when the
        // expanded list arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName(); getActivityTitleForAnalytics();
        result = true;
        break;
      
      // setPlaylistMode is called with no text, so no toast appears for menu choices, unlike the
      // indicator button.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      
      // Only shows the no_current_track message. No scrolling happens.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
    }
    
    return result || super.onOptionsItemSelected(item);
  }
  
  /**
   * Checks the radio item that matches the stored shuffle and repeat modes each time the menu
   * opens. Menu and indicators therefore agree.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu shuffleOptions = modeItem.getSubMenu();
      if (shuffleOptions != null) {
        Playlist.ShuffleMode play = getShuffleMode();
        MenuItem shuffleOption = shuffleOptions.findItem(
          play == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        
        if (shuffleOption != null)
          shuffleOption.setChecked(true);
      }
    }
    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu repeatOptions = modeItem.getSubMenu();
      if (repeatOptions != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int repeatOptionId;
        switch (repeat) {
        case OFF:  repeatOptionId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:  repeatOptionId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: repeatOptionId = R.id.repeat_mode_all;
          break;
        // Any repeat mode outside the three known ones checks the "off" item.
        default: 
          repeatOptionId = R.id.repeat_mode_off;
        }
        
        MenuItem repeatOption = repeatOptions.findItem(repeatOptionId);
        if (repeatOption != null)
          repeatOption.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Reads PLAYLIST_MODE from the shared "…AudioActivity" preferences, defaulting to SEQUENTIAL.
   * The playlist, then the service, then SEQUENTIAL are used only if the preferences object is
   * null. valueOf never returns null but throws on an unknown stored name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(shuffleText);
    }
    if (mode == null) {
      if (this.playlist != null) mode = this.playlist.shuffleMode; else {
        if (this.audioService != null) mode = this.audioService.getShuffleMode(); else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Same lookup order as getShuffleMode, for the REPEAT_MODE key with OFF as default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatText);
    }
    if (mode == null) {
      if (this.playlist != null) mode = this.playlist.repeatMode; else {
        if (this.audioService != null) mode = this.audioService.getRepeatMode(); else
          mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * Applies the mode to the activity's list and the service's list and updates the indicator. It
   * then persists the mode and shows the text as a toast when non-empty.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      // Choosing SHUFFLE reshuffles the activity's list every time, even when it was already
      // shuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
    }
    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // If the service list already has the same order as the activity's, for example because both
      // are the same object just shuffled above, it is not shuffled a second time. With no
      // activity playlist the service list is always shuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE) { boolean identicalPlaylist = this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) : false;
        if (!identicalPlaylist) servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // getShuffleMode reads this value first, so it wins over any mode stored in the playlist.
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if (text != null)
      if (text.length() > 0) showToast(text);
  }
  
  /**
   * SEQUENTIAL, and any other non-SHUFFLE mode, sets the shuffle icon and tints it with
   * inactiveColor. SHUFFLE only retints the current drawable with activeColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
      case SEQUENTIAL: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        int tint = this.inactiveColor;
        indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      
    }
  }
  
  /**
   * Pushes the mode to the service and the activity playlist, updates the indicator, persists
   * REPEAT_MODE and toasts non-empty text. It works with either object missing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null) this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }
    if (text != null)
      if (text.length() > 0) showToast(text);
  }
  
  /**
   * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and
   * ALL_TRACKS the repeat icon in activeColor. Unknown modes look like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
      case OFF: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int tint = this.inactiveColor;
        indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      
    }
  }
  
  /**
   * Dispatches on the group id of the chosen entry. The item id is the list position, because
   * onCreateItemContextMenu adds each entry with listPosition as its id. An id of -1, or a group
   * with no case here, goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int listPosition = item.getItemId();
    if (listPosition != -1) {
      AudioItem selectedItem;
      switch (item.getGroupId()) {
      // Groups 14 and 15 both play the chosen row, like a tap.
      case 14: 
        playTrack(listPosition);
        getEventName(); getActivityTitleForAnalytics();
        break;
      case 15: 
        playTrack(listPosition);
        getEventName(); getActivityTitleForAnalytics();
        break;
      case 16: 
        // The pause intent is sent only when this row is the current track of the list the service
        // is playing.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean trackPlaying = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listPosition));
          if (trackPlaying) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          }
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean trackPlaying = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listPosition));
          if (trackPlaying) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          }
        }
        break;
      // When the row is the current track, the service seeks to 0. In both branches the cache
      // entry's size is set to 0 and the list is redrawn. Nothing happens without a service and a
      // playlist.
      case 18: 
        boolean sizeChanged = false;
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean trackPlaying = (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listPosition));
          if (trackPlaying) {
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setItemSize(this.playlist.getUri(listPosition), 0);
            }
            sizeChanged = true;
          } else if (this.cacheService != null) {
            this.cacheService.setItemSize(this.playlist.getUri(listPosition), 0);
            sizeChanged = true;
          }
        }
        if (sizeChanged) {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        break;
      // With the cache service bound the entry is deleted directly. Otherwise a DELETE intent
      // carrying the URI starts AudioCacheService.
      case 19: 
        if (this.playlist != null) {
          selectedItem = this.playlist.getItem(listPosition);
          if (selectedItem != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteItem(selectedItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              

              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            }
          }
        }
        break;
      // Only downloadable, non-live items are fetched. Group 11 asks for playback after download
      // (the third argument and the AUTOPLAY extra are true), and group 12 below does not.
      case 11: 
        if (this.playlist != null) {
          selectedItem = this.playlist.getItem(listPosition);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            if (this.cacheService != null) {
              this.cacheService.download(selectedItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              

              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName(); getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (this.playlist != null) {
          selectedItem = this.playlist.getItem(listPosition);
          if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
            if (this.cacheService != null) {
              this.cacheService.download(selectedItem.uri, false, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              

              intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13: 
        // Cancelling needs both a playlist and a bound cache service. There is no intent fallback
        // here.
        if (this.playlist != null)
          if (this.cacheService != null) {
            selectedItem = this.playlist.getItem(listPosition);
            if (selectedItem != null)
              this.cacheService.cancelDownload(selectedItem.uri);
          }
        break;
      case 1: 
        // Groups 1 to 3 ask for the sound type matching their number. Without the write-settings
        // permission, the flow first goes through the settings screen and returns via
        // onActivityResult.
        if (this.ringtoneAllowed) {
          if (canWriteSettings()) requestStoragePermission(1, listPosition); else
            requestSettingsPermission(1, listPosition);
        }

        break;
      case 2: 
        if (this.notificationAllowed) {
          if (canWriteSettings()) requestStoragePermission(2, listPosition); else
            requestSettingsPermission(2, listPosition);
        }

        break;
      case 3: 
        if (this.alarmAllowed) {
          if (canWriteSettings()) requestStoragePermission(3, listPosition); else
            requestSettingsPermission(3, listPosition);
        }

        break;
      case 4: 
        // Shares describeTrack's text for the row. The app name is used if that text is empty, and
        // missing items or playlists are reported with a toast instead.
        if (this.shareAllowed) {
          Intent intent = null;
          if (this.playlist != null) {
            selectedItem = this.playlist.getItem(listPosition);
            if (selectedItem != null) {
              String trackDescription = describeTrack(selectedItem);
              String msg;
              if (trackDescription.length() == 0) {
                msg = getString(R.string.listening_to, new Object[] { StringUtils.getAppName(this, this.fallbackColor) });
              } else
                msg = trackDescription;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Group 6 records the row as pendingTrack and opens the progress dialog. onPrepareDialog
      // case 3 then starts the lookup.
      case 6: 
        if (this.playlist != null) {
          selectedItem = this.playlist.getItem(listPosition);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            this.pendingTrack = selectedItem;
            showDialog(3);
          }
        }
        break;
      
      default: 
        return super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }
  
  /**
   * Id 2 builds the track info alert around a freshly inflated view and id 3 builds the
   * indeterminate progress dialog. The contents of both are filled each time in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
    case 2: 
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio214240.this.showingTrackInfo = false;
        }
        
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio214240.this.showingTrackInfo = false;
        }
        
      }).create();
    
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling does something only while a lookup task exists. The task is cancelled and
          // the dialog removed so the next showDialog(3) builds a new one.
          if (Audio214240.this.trackInfoTask != null) {
            Audio214240.this.trackInfoTask.cancel(true);
            Audio214240.this.trackInfoTask = null;
            Audio214240.this.pendingTrack = null;
            Audio214240.this.removeDialog(3);
          }
        }
      });
      return dialog;
    }
    
    return super.onCreateDialog(id);
  }
  
  /**
   * Id 2 copies the stored track fields into the info view. Id 3 starts the lookup for
   * pendingTrack, whose listener later removes dialog 3 and shows dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2: 
      // Each optional section (heading, divider, text) is shown together or hidden with GONE
      // when its value is null or empty.
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        // An empty or null title shows the track_has_no_title string instead. The title section is
        // never hidden.
        String item; if (text != null) {
          if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
            item = this.trackTitle;
          } else
            item = getString(R.string.track_has_no_title);
          text.setText(item);
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(this.trackArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) { text.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(this.trackAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) { text.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(this.trackYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) { text.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(this.trackShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) { text.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(this.trackDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text. A scroll
            // made before layout would be clamped to zero height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio214240.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) { text.setVisibility(View.GONE);
          }
        }
      
      }
      
      break;
    
    case 3: 
      // pendingTrack is read once into a final local so the listeners below keep the track even
      // after the field is cleared.
      final AudioItem track = this.pendingTrack;
      if (track != null) {
        String address = track.uri;
        // Live streams get station info from an HTML fetch. Other tracks get tag info from an
        // asset or stream reader, and both paths end in dialog 2.
        if (track.type.isLiveStream()) {
          // Shoutcast info is fetched only when the URI differs from lastBadHtml. A matching or
          // null URI shows the dialog with empty station info instead.
          if (isNewHtml(address)) {
            this.pendingTrack = track;
            HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
            {
              @Override
              public final void onResult(ShoutcastInfo info) {
                Audio214240.this.showTrackInfo(track, info);
              }
              
              @Override
              public final void onError(String url, int code) {
                // Only codes -1 and -3 are remembered as bad. Other failures still show empty info
                // but allow a retry next time.
                if ((code == -1) || (code == -3)) Audio214240.this.lastBadHtml = url;
                Audio214240.this.showTrackInfo(track, ShoutcastInfo.empty());
              }
              
            };
            HtmlFetchTask infoTask = new HtmlFetchTask(listener);
            this.trackInfoTask = infoTask;
            infoTask.execute(new String[] { address });
          }
          else {
            // Skipping the fetch still goes through showTrackInfo, so the dialog swap happens the
            // same way as after a fetch.
            showTrackInfo(track, ShoutcastInfo.empty());
          }
        }
        else {
          this.pendingTrack = track;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo(TrackInfo info) {
              String title = info != null ? info.title : null;
              String artist = info != null ? info.artist : null;
              String album = info != null ? info.album : null;
              String year = info != null ? info.year : null;

              // The task and pending track are cleared and dialog 3 removed before dialog 2 is
              // shown, so the progress dialog never stays behind the info dialog.
              Audio214240.this.trackInfoTask = null;
              Audio214240.this.pendingTrack = null;
              Audio214240.this.removeDialog(3);
              // setTrackInfo with null info sets the title and description from the item and
              // blanks the rest. The tag values below then overwrite those blanks.
              Audio214240.this.setTrackInfo(track, null);
              // A tag title replaces the item title only when non-empty. Artist, album and year
              // are copied even when null, and null hides their sections.
              if ((title != null) && (title.length() > 0)) Audio214240.this.trackTitle = title;
              Audio214240.this.trackArtist = artist;
              Audio214240.this.trackAlbum = album;
              Audio214240.this.trackYear = year;
              Audio214240.this.trackInfoScrollY = 0;
              Audio214240.this.showingTrackInfo = true;
              Audio214240.this.showDialog(2);
            }
            
          };
          // Asset tracks are opened through AssetManager.openFd. A playlist folder is prefixed
          // with "/", so folder "music" and address "a.mp3" give "music/a.mp3".
          if (track.isAsset()) {
            AssetInfoTask infoTask = new AssetInfoTask(listener);
            this.trackInfoTask = infoTask;
            try {
              String filePath = address;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) filePath = folder + "/" + filePath;
              infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
            } catch (IOException ioe) {
              ioe.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrack = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    Audio214240.this.removeDialog(3);
                    Audio214240.this.setTrackInfo(track, null);
                    Audio214240.this.trackInfoScrollY = 0;
                    Audio214240.this.showingTrackInfo = true;
                    Audio214240.this.showDialog(2);
                  }
                });
              }
            }
            
          } else {
            // Neither a live stream nor an asset, so the address is read by StreamInfoTask.
            StreamInfoTask infoTask = new StreamInfoTask(listener);
            this.trackInfoTask = infoTask;
            infoTask.execute(new String[] { address });
          }
          
        }
        
      }
      else if (this.handler != null) {
        // Nothing to look up, so the progress dialog is removed. Posting lets the current
        // preparation finish before the removal.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run() { Audio214240.this.removeDialog(3); }

        });
      }
      
      break;
    
    default: 
      return;
    }
  }
  
  /**
   * Clears the lookup state at once, then posts the dialog swap to the UI handler, because the
   * fetch listener may run off the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.trackInfoTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          Audio214240.this.removeDialog(3);
          Audio214240.this.setTrackInfo(item, info);
          Audio214240.this.trackInfoScrollY = 0;
          Audio214240.this.showingTrackInfo = true;
          Audio214240.this.showDialog(2);
          // The return value of isNewHtml is not used here.
          Audio214240.this.isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * With real station info, the title gains the song title after a blank line and trackShoutcast
   * becomes five lines of station figures. Without it, the title is just the item's and the
   * station section is empty. Artist, album and year are always blanked, and the description comes
   * from the item.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    // Compared by identity with the ShoutcastInfo.empty() object, so only that very object counts
    // as "no info".
    if ((info != null) && (info != ShoutcastInfo.empty())) {
      String lineBreak = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // For item title "Radio" and song title "Song", the result is "Radio", two line
        // separators, then "Song".
        this.trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
      } else {
        this.trackTitle = item.title;
      }
      this.trackShoutcast = new StringBuilder()
        .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
        .append(lineBreak)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineBreak)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineBreak)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineBreak)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackTitle = item.title;
      this.trackShoutcast = "";
    }
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = item.description;
  }
  
  /**
   * Stores the text in statusText before drawing it, so the saved state and the Stopped check see
   * what was last shown even if the view was not found.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * When the service plays this activity's playlist, pause is visible and play hidden. In every
   * other case play is visible and pause hidden, so exactly one of them shows once both buttons
   * are found.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPlay = (isPlaying) && (isPlayingPlaylist());
    
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) {
      if (showPlay) this.playButton.setVisibility(View.GONE); else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) {
      if (showPlay) this.pauseButton.setVisibility(View.VISIBLE); else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * The label is found lazily and cached. onStop does not clear this cache, so the same view is
   * reused after a restart.
   */
  private void setTimeCurrent(String text)
  {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }
  
  private void setTimeTotal(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }
  
  /**
   * Handles the control bar. Play, pause and stop go to the service as intents. Prev and next
   * either drive the service or move the local list, and the indicators toggle shuffle and cycle
   * repeat.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play always hands the activity's list to the service first, so the service switches to
          // this screen's playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          // The current index is sent as TRACK_INDEX. Without a playlist it is 0, and an unset
          // index passes -1 through unchanged.
          int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          

          intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
          
          intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName(); getActivityTitleForAnalytics();
        }
      } else { if (id == R.id.pause) {
          if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          }
        } else if (id == R.id.stop) {
          if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          }
        } else if (id == R.id.prev) {
          // While the service plays this list, the service moves to the previous track. Otherwise
          // only the local list's index moves and the rows are redrawn, and without a list a toast
          // is shown.
          if (isPlayingPlaylist()) {
            Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          } else if (this.playlist != null) { this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.next) {
          // Mirrors prev. The local list advances with reason MANUAL when the service is not
          // playing it.
          if (isPlayingPlaylist()) {
            Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            

            startService(intent);
          } else if (this.playlist != null) { this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.indicator_shuffle) {
          // Turning shuffle on passes the shuffle_is_on text, so setPlaylistMode shows it as a
          // toast, and likewise for off.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else {
          // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
          // toasting the new state. Any other stored mode is left as is.
          if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode;
            switch (mode) {
            case OFF:  newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:  newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:  newRepeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
            }
          }
        }
      }
    }
  }
  
  /**
   * True only when the service exists, this activity has a playlist, and it matches the service's
   * current playlist. Most controls and every service broadcast are gated on this.
   */
  private boolean isPlayingPlaylist() { return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())); }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Negative positions from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName(); getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Moves the playlist to the chosen row and asks the service to play it from the start. If the
   * service is not yet bound, it binds with the same play intent.
   */
  private void playTrack(int listPosition) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(listPosition);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item is taken from the adapter, not the playlist. A row the adapter cannot supply leaves
    // the index changed but sends nothing.
    AudioItem item = adapter != null ? adapter.getItem(listPosition) : null;
    if ((item != null) && 
      (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      // startPosition 0 and autoplay off are set before the play intent, so the new track starts
      // at its beginning.
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      

      intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", listPosition);
      startService(intent);
      // Clearing the cached title view lets updateSeekBar pull the new now-playing text on its
      // next run.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        // bindService's result goes into serviceStarting so onStart does not bind a second time.
        this.serviceStarting = bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  
  /**
   * Builds the long-press menu for a valid row. Each entry's group id names the action and its
   * item id carries listPosition, which is how onContextItemSelected finds the row again.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(listPosition))) {
      AudioItem item = this.playlist.getItem(listPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasPhone.
      if ((this.ringtoneAllowed) && (hasPhone()))
        menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationAllowed)
        menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmAllowed)
        menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareAllowed) {
        menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Joins title and any of artist, album and year in parentheses, then appends the URI for remote
   * items and wraps the result in listening_to. Title "Song", artist "A", no album and year "1999"
   * gives "Song (A, 1999)".
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        description = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if ((haveArtist) || (haveAlbum) || (haveYear)) {
          description = description + " (";
          if (haveArtist) {
            description = description + artist;
            if (haveAlbum) description = description + ", " + album;
            if (haveYear) description = description + ", " + year;
          } else if (haveAlbum) {
            description = description + album;
            if (haveYear) description = description + ", " + year;
          } else if (haveYear) {
            description = description + year;
          }
          description = description + ")";
        }
        if (item.isRemote())
        {
          if (description.length() > 0) description = description + " ";
          description = description + item.uri;
        }
      } else {
        // With no title, the URI alone is used if non-empty. No parenthesised details or second
        // URI are added in that case.
        title = item.uri;
        if ((title != null) && (title.length() > 0)) {
          description = item.uri;
        }
      }
    }
    // The result is always passed through the listening_to format, even when no title or URI was
    // found.
    return getString(R.string.listening_to, new Object[] { description });
  }
  

  /**
   * Records the pending request. It then either asks for WRITE_EXTERNAL_STORAGE, with a rationale
   * dialog first when Android says one should be shown, or calls setRingtone at once when writing
   * is already granted.
   */
  private void requestStoragePermission(int requestCode, int listPosition)
  {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = listPosition;
    
    // When storage writing is already allowed, the sound
    // is set at once and the pending pair is cleared.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(
      this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            // -1 is DialogInterface.BUTTON_POSITIVE. Only that button goes on to the system
            // prompt, and every other button clears the pending pair.
            case -1: 
              ActivityCompat.requestPermissions(Audio214240.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio214240.this.permissionRequestCode);
              break;
            default: 
              Audio214240.this.permissionRequestCode = -1;
              Audio214240.this.pendingTrackIndex = -1; break;
            case -2: 
              Audio214240.this.permissionRequestCode = -1;
              Audio214240.this.pendingTrackIndex = -1;
            }
            
          }
          
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio214240.this.permissionRequestCode = -1;
            Audio214240.this.pendingTrackIndex = -1;
          }
        });
      } else {
        // The same request code travels to onRequestPermissionsResult, which maps it to a sound
        // type.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // Request codes map to sound types: 1 to 1, 2 to 2 and 3 to 4, the same values getTypeName
      // names as ringtone, notification sound and alarm sound.
      switch (requestCode) {
      case 1: 
        setRingtone(listPosition, 1);
        break;
      case 2: 
        setRingtone(listPosition, 2);
        break;
      case 3: 
        setRingtone(listPosition, 4);
      }
      
      this.permissionRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Codes 1 to 3 set the pending track's sound when the first permission was granted. The pending
   * pair is cleared whatever the outcome, and other codes go to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, 1);
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, 2);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setRingtone(this.pendingTrackIndex, 4);
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  

  /**
   * Checks storage, playlist, item and stream type, then starts SetRingtoneService with the item,
   * the playlist folder and the type. Each failed check shows its own toast.
   */
  private void setRingtone(int listPosition, int type)
  {
    // "mounted" is Environment.MEDIA_MOUNTED. Any other storage state, such as removed or
    // read-only, stops here with a message naming the sound type.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        // An index outside the playlist gives a null item, which reports could-not-get-item
        // instead of throwing.
        AudioItem item = this.playlist.isValidIndex(listPosition) ? this.playlist.getItem(listPosition) : null;
        if (item != null) {
          // Live streams cannot become a sound, and the toast names the requested type.
          if (item.type.isLiveStream()) {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { typeName }), Toast.LENGTH_LONG).show();
          } else if ((hasPhone()) || (type != 1)) {
            // Reached for a non-live item when the device counts as having a phone or the type is
            // not 1. Type 1 on a phone-less device gets the wifi message instead.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { typeName }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Only 1, 2 and 4 are accepted. Any other value throws IllegalArgumentException, so callers must
   * pass the mapped type, not the request code 3.
   */
  private String getTypeName(int requestCode) {
    String typeName = null;
    switch (requestCode) {
    case 1: 
      typeName = getString(R.string.ringtone);
      break;
    case 2: 
      typeName = getString(R.string.notification_sound);
      break;
    case 4: 
      typeName = getString(R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + requestCode);
    }
    return typeName;
  }
  
  /**
   * Explains why write-settings access is needed. Its OK button opens the system screen for this
   * package with request code 50, and the pending pair waits for onActivityResult.
   */
  private void requestSettingsPermission(int requestCode, int listPosition) {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = listPosition;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1: 
          // The "package:" URI points the system screen at this app's own entry.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
          Audio214240.this.startActivityForResult(intent, 50);
          break;
        default: 
          Audio214240.this.permissionRequestCode = -1;
          Audio214240.this.pendingTrackIndex = -1; break;
        case -2: 
          Audio214240.this.permissionRequestCode = -1;
          Audio214240.this.pendingTrackIndex = -1;
        }
        
      }
      
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio214240.this.permissionRequestCode = -1;
        Audio214240.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Request 50 is the return from the write-settings screen. If access was granted and a request
   * is pending, the flow continues to the storage permission step; otherwise the pending pair is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          requestStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * One click listener serves both OK and cancel. It tells them apart by the which argument, and
   * the cancel listener covers back-button dismissal.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private boolean hasPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    // A device with no TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts
    // as none.
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Before API 23 (M) there is no runtime write-settings permission, so it always counts as
   * granted.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
    return canWrite;
  }
  
  /**
   * Picks activeColor from the given action bar color, or from the toolbar theme's text color when
   * -1 is passed. inactiveColor is derived from it, and the control icons and labels are tinted
   * with the result.
   */
  private void applyThemeColors(int actionBarBackgroundColor) {
    if (actionBarBackgroundColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve, and activeColor keeps its previous
      // value.
      if (themeId != 0) this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
    } else {
      this.activeColor = actionBarBackgroundColor;
    }
    // inactiveColor defaults to activeColor and only differs when the toolbar theme resolves.
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) { this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
    }
    
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    playIcon = (ImageView)findViewById(R.id.pause);
    if (playIcon != null) playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) titleText.setTextColor(this.activeColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) currentTimeText.setTextColor(this.activeColor);
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    // The indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator retint
    // them once modes are known.
    if (shuffleIcon != null) shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) totalTimeText.setTextColor(this.activeColor);
  }
  
  /**
   * Null or empty messages are ignored. One Toast instance is reused and only its text is swapped
   * before showing.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) { this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  // Hands a freshly loaded playlist to the player, keeping the track it is currently on.
  private void applyLoadedPlaylist(Playlist newPlaylist) {
    // The player keeps its current track when the new list is another load of the playlist it
    // already holds. When the service already holds this very list, no index is carried over.
    // When the service holds some other playlist, this returns without touching the service at
    // all.
    if ((this.audioService != null) && (newPlaylist != null)) {
      // A service without a playlist skips all index matching, but still receives the new list
      // below.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // The same object needs no index carried over, only the playback state copy.
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is trusted when its item is the same as the one the service
          // reports as current. For example, index 3 is kept if item 3 is the current item.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              // Otherwise the current item is located in the new list, first as an item and then
              // by its URI alone. A missing current item gives -1.
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An invalid or -1 index leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's live state into the list, so a later savePlaybackState writes what
        // the player is really doing.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // The service switches to the new list, which then starts at position 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  
  /**
   * Chooses which visibility the blink task applies next. It flips after each tick.
   */
  private boolean blinkOn;
  
  /**
   * Started when the player is paused and stopped on every other state and in onStop.
   */
  private BlinkTimer blinkTask;
  
  /**
   * Final, so runnables posted through it always reach the same looper.
   */
  private final Handler handler;
  
  /**
   * Display rotation read in onCreate, or -1 when no display was available.
   */
  private int lastRotation;
  
  /**
   * Reposts itself every second while playing. Callers post it through the seek bar, so it runs on
   * the UI thread.
   */
  private Runnable progressUpdater;
  
  private ServiceConnection playerConnection;
  
  private ServiceConnection cacheConnection;
  
  /**
   * Applies AudioService broadcasts to the controls. Everything is skipped unless the service is
   * playing this activity's playlist, so another screen's playback does not move this screen's
   * bar.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio214240.this.isPlayingPlaylist()) {
        if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
          
          // The STATE extra holds a PlaybackState name. A null or unknown name makes valueOf
          // throw.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Stopped: 
            // The bar is re-found if onStop cleared it, so a stop broadcast still resets it to 0.
            if (Audio214240.this.seekBar == null) {
              Audio214240.this.seekBar = ((SeekBar)Audio214240.this.findViewById(R.id.seekbar));
            }
            if (Audio214240.this.seekBar != null)
              Audio214240.this.seekBar.setProgress(0);
            Audio214240.this.setTimeCurrent("0:00");
            Audio214240.this.updatePlayPauseButtons(false);
            if ((Audio214240.this.timeCurrentView != null) && (Audio214240.this.blinkTask != null)) {
              Audio214240.this.blinkTask.stop();
              Audio214240.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop, unless it already shows the no_track text.
            if ((Audio214240.this.statusText != null) && (!Audio214240.this.statusText.equals(Audio214240.this.getString(R.string.no_track))))
              Audio214240.this.setTrackTitle("");
            break;
          
          case Preparing: 
            if (Audio214240.this.audioService != null) {
              Audio214240.this.setTrackTitle(Audio214240.this.audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and a zeroed position, before any audio
            // plays.
            Audio214240.this.updatePlayPauseButtons(true);
            if ((Audio214240.this.timeCurrentView != null) && (Audio214240.this.blinkTask != null)) {
              Audio214240.this.blinkTask.stop();
              Audio214240.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (Audio214240.this.seekBar != null)
              Audio214240.this.seekBar.setProgress(0);
            Audio214240.this.setTimeCurrent("0:00");
            break;
          
          case Playing: 
            // updateSeekBar reads the new duration and restarts the one-second updater.
            Audio214240.this.updateSeekBar();
            Audio214240.this.updatePlayPauseButtons(true);
            if ((Audio214240.this.timeCurrentView != null) && (Audio214240.this.blinkTask != null)) {
              Audio214240.this.blinkTask.stop();
              Audio214240.this.timeCurrentView.setVisibility(View.VISIBLE);
            }
            
            break;
          
          // Paused starts the blink. The Stopped, Preparing and Playing cases stop it and force
          // the label visible.
          case Paused: 
            Audio214240.this.updatePlayPauseButtons(false);
            if (Audio214240.this.blinkTask != null) { Audio214240.this.blinkTask.start();
            }
            break;
          default: 
            break; }
          // Every state change redraws the rows, so per-row state in the adapter follows the
          // service.
          RecyclerView.Adapter adapter = Audio214240.this.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio214240.this.seekBar != null) {
            // A missing SEEK_POSITION extra moves the bar to 0.
            int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
            Audio214240.this.seekBar.setProgress(position);
            Audio214240.this.setTimeCurrent(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text shows no_track. Non-empty text arriving while the service is stopped
          // becomes "" unless the title already shows no_track.
          String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
          if ((text == null) || (text.length() == 0))
          {
            text = Audio214240.this.getString(R.string.no_track);
          } else {
            if ((Audio214240.this.audioService != null) && (Audio214240.this.audioService.getState() == AudioService.PlaybackState.Stopped))
              if ((Audio214240.this.statusText != null) && (!Audio214240.this.statusText.equals(Audio214240.this.getString(R.string.no_track))))
                text = "";
          }
          Audio214240.this.setTrackTitle(text);
        }
        else if ((!"com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action))) {
          // TRACK_CHANGED gets no handling. An ERROR broadcast shows its message as the title only
          // when the message is present.
          String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
          if (message != null) Audio214240.this.setTrackTitle(message);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  // Brings the cache entries' states in line with the playlist and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose fields the task reads and writes. It must be set before execute, since
     * doInBackground dereferences it at once.
     */
    Audio214240 activity;
    
    /**
     * Walks every playlist item in the cache and fixes its flags. Downloaded entries whose file is
     * gone are cleared, queued entries start downloading when auto-download is on, stale playing
     * entries become STOPPED, and the player's current item gets its live status. It returns
     * whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] whatever)
    {
      boolean changes = false;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
        boolean usingMediaStore = CacheSettings.isCacheEnabled();
        boolean cacheOnQueue = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          // The current item is taken from the service only when it plays this list. Otherwise
          // AudioItem.empty() stands for "none".
          boolean start = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem = start ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          // Checked each pass, so onStop's cancel ends the loop early.
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String from = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.cacheService.hasItem(from)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(from);
                if (cacheItem.downloaded) {
                  // With the cache setting off, this is always false, so every downloaded flag is
                  // cleared. With it on, the flag stays only when the cache file exists at
                  // getFilePath.
                  boolean cacheFileExists = usingMediaStore ? (this.activity.cacheService != null) && (from != null) && (from.length() > 0) && (new File(this.activity.cacheService.getFilePath(from)).exists()) : false;
                  if (!cacheFileExists) {
                    this.activity.cacheService.setDownloaded(from, false);
                    changes = true;
                  }
                }
                CacheItem.Status state = cacheItem.status;
                // Queued entries are downloaded without autoplay, and only for downloadable,
                // non-live items.
                if ((cacheOnQueue) && (state == CacheItem.Status.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && (
                
                  (!start) || (!isCurrent))) {
                  // An entry still marked PLAYING or STREAMING that is not the player's current
                  // item is set back to STOPPED.
                  this.activity.cacheService.setStatus(from, CacheItem.Status.STOPPED);
                  changes = true;
                }
              }
              // The current item's status is set even when it had no cache entry. Playing gives
              // STREAMING or PLAYING, paused gives PAUSED, and a stopped player changes nothing.
              if ((start) && (isCurrent)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(from, CacheItem.Status.STREAMING);
                    changes = true;
                  } else {
                    this.activity.cacheService.setStatus(from, CacheItem.Status.PLAYING);
                    changes = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(from, CacheItem.Status.PAUSED);
                  changes = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded-file check runs.
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String from = item.uri;
              if ((this.activity.cacheService.hasItem(from)) && (this.activity.cacheService.getItem(from).downloaded)) {
                boolean cacheFileExists = usingMediaStore ? (this.activity.cacheService != null) && (from != null) && (from.length() > 0) && (new File(this.activity.cacheService.getFilePath(from)).exists()) : false;
                if (!cacheFileExists) {
                  this.activity.cacheService.setDownloaded(from, false);
                  changes = true;
                }
              }
            }
          }
        }
      }
      // The result is boxed for onPostExecute, which reads it as visuallyDirty.
      return new Boolean(changes);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * The rows are redrawn on the UI thread only when something changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean visuallyDirty = (Boolean)result;
      if ((!isCancelled()) && (visuallyDirty.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Turns PlaylistManager broadcasts into playlist swaps. LOADED and EXPANDED adopt the manager's
   * list with the stored modes, NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Playlist proposedPlaylist;
      if ("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the activity's playlist is replaced, so it compares the service's list
        // with the old one. A service with no list counts as playing ours.
        boolean playingPlaylist = (Audio214240.this.audioService != null) && ((Audio214240.this.audioService.getPlaylist() == null) || (Audio214240.this.audioService.getPlaylist().matches(Audio214240.this.playlist)));
        Playlist.RepeatMode repeat = Audio214240.this.getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio214240.this.getShuffleMode();
        // The list is read from the manager's static holder. Null leaves every state untouched.
        proposedPlaylist = Audio214240_PlaylistManager.getPlaylist();
        if (proposedPlaylist != null) {
          Audio214240.this.playlist = proposedPlaylist;
          // The stored modes override whatever the loaded list carried.
          Audio214240.this.playlist.repeatMode = repeat;
          Audio214240.this.playlist.shuffleMode = shuffle;
          Audio214240.this.applyLoadedPlaylist(Audio214240.this.playlist);
          Audio214240.this.refreshPlaylistView();
          Audio214240.this.updateShuffleIndicator(Audio214240.this.getShuffleMode());
          Audio214240.this.updateRepeatIndicator(Audio214240.this.getRepeatMode());
          // A loaded list is saved again at once. The EXPANDED branch leaves saving to the
          // manager.
          Audio214240.this.savePlaylist();
          // The list goes to the service a second time with startPosition 0 when the service was
          // on our list or had none.
          if (playingPlaylist) {
            Audio214240.this.audioService.setPlaylist(Audio214240.this.playlist);
            Audio214240.this.audioService.startPosition = 0;
          }
          Audio214240.this.updateSeekBar();
          // A paused player on this list resumes blinking, since the swap and the seek bar update
          // do not start it.
          if ((Audio214240.this.audioService != null) && (Audio214240.this.isPlayingPlaylist()) && (Audio214240.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Audio214240.this.blinkTask != null) Audio214240.this.blinkTask.start();
          }
        }
      }
      else if ("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A list that could not be loaded is rebuilt from resources, and the result comes back as
        // PLAYLIST_EXPANDED.
        Audio214240.this.expandPlaylist();
      }
      else if ("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playingPlaylist = (Audio214240.this.audioService != null) && ((Audio214240.this.audioService.getPlaylist() == null) || (Audio214240.this.audioService.getPlaylist().matches(Audio214240.this.playlist)));
        Playlist.RepeatMode repeat = Audio214240.this.getRepeatMode();
        Playlist.ShuffleMode shuffle = Audio214240.this.getShuffleMode();
        proposedPlaylist = Audio214240_PlaylistManager.getPlaylist();
        if (proposedPlaylist != null) {
          Audio214240.this.playlist = proposedPlaylist;
          Audio214240.this.playlist.repeatMode = repeat;
          Audio214240.this.playlist.shuffleMode = shuffle;
          Audio214240.this.applyLoadedPlaylist(Audio214240.this.playlist);
          Audio214240.this.refreshPlaylistView();
          Audio214240.this.updateShuffleIndicator(Audio214240.this.getShuffleMode());
          Audio214240.this.updateRepeatIndicator(Audio214240.this.getRepeatMode());
          if (playingPlaylist) {
            Audio214240.this.audioService.setPlaylist(Audio214240.this.playlist);
            Audio214240.this.audioService.startPosition = 0;
          }
        }
        // The spinner is stopped even when the manager had no playlist to hand over.
        Audio214240.this.stopRefreshAnimation();
      }
      else if ((!"com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev540217.app691273.Audio214240.PlaylistManager.broadcast.ERROR".equals(action))) {
        // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an effect, and
        // PLAYLIST_SAVED is received without any handling.
        String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio214240.this.stopRefreshAnimation();
            break;
          default: 
            break; }
        }
      }
    }
  }
  

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
