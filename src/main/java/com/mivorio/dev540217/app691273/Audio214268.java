/*
 * Shows a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback through a bound AudioService, mostly by sending it start-service intents. The playlist
 * is either built directly from resource arrays or, when it is expandable, loaded, expanded and
 * saved by Audio214268_PlaylistManager, which reports back through broadcasts; each playlist
 * received that way is merged into the service's playlist by mergePlaylist. Shuffle and repeat
 * modes are stored in shared preferences and written into both the local playlist and the
 * service's playlist. Ringtone-type context actions go through a chain of a write-settings check,
 * then a storage permission check, with the pending request held in two fields until setRingtone
 * runs. Track info uses managed dialogs: preparing dialog 3 starts a background fetch, and the
 * result fills the trackInfo fields and shows dialog 2. The service binding and the broadcast
 * receivers are set up in onStart and released in onStop.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this instance three times when it creates the
 * PlaylistAdapter.
 */
public class Audio214268 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean verbose = true;
	/**
	 * Static, so every instance shares one helper; here it is only consulted by isParentReachable
	 * with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Passed to StringUtils.getAppName when share text falls back to "listening to" plus the app
	 * name.
	 */
	int themeIndex = -1;

	/**
	 * Pending ringtone-style request: 1 ringtone, 2 notification sound, 3 alarm sound; -1 means
	 * nothing is pending. The value doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index that the pending request applies to; set together with pendingRequestCode and
	 * reset to -1 together with it on denial, cancel or completion.
	 */
	private int pendingTrackIndex = -1;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Replaced in onStart with the value from PodcastPreferences each time the activity becomes
	 * visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is created lazily and reused, so a quick run of shuffle or repeat taps
	 * replaces the text shown instead of queuing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Both colours start equal; applyColors recomputes them from the toolbar theme or the swatch
	 * header colour before the indicators are drawn.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;


	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; audioService itself is kept
	 * until onDestroy.
	 */
	private boolean serviceBound = false;
	/**
	 * True once bindService has accepted the request, before the connection callback arrives;
	 * onStart checks both flags so a second bind is not issued while one is in flight, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBinding = false;
	private SetRingtoneReceiver setRingtoneReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * With the three sound flags false, the matching context items are never added and context
	 * groups 1 to 3 fall through without doing anything.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; track-info
	 * results use it to touch dialogs from whatever thread reports them.
	 */
	private final Handler handler = new Handler();

	// Playlist Manager related fields
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource-declared tracks must be expanded by the playlist manager; it decides
	 * whether onCreate loads, onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;
	/**
	 * Set when the platform asks for a retained instance during a configuration change and reset
	 * in onPause.
	 */
	private boolean retainingInstance;

	// Track Info Fields
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, saved across recreation and applied after
	 * the description is laid out in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; onPrepareDialog hides a row (heading, divider and text) whenever
	 * its value is null or empty, and the title falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
	 * a parcelable so onCreate can tell a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml against a live-stream item's uri; when they are equal the fetch is
	 * skipped and empty station info is shown. Marked volatile so a write from another thread is
	 * seen by the main thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * May be swapped for the service's own instance when the two match, after which changes made
	 * on either side are made on one shared object.
	 */
	private Playlist playlist;

	// Cache Manager Related Fields
	private AudioCacheService audioCacheService;
	/**
	 * Set from the cache connection callbacks; while false, context actions on the cache fall back
	 * to intents sent to AudioCacheService.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private PlaylistLoader cacheLoader;

	/**
	 * Player connection: it records the service, syncs the seek bar and blink state, and
	 * reconciles this activity's playlist with the one the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, so the cast only works when
			// the service runs in this process.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused gets the same blinking time display that a Paused
			// broadcast would start.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Sync our playlist with the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting playback, from position 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Check if service is playing our playlist
					if (playlist.matches(servicePlaylist)) {
						// Service is playing from our list, use its instance
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A start requested before the service was bound is carried out here, once, and
				// then cleared.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators show the persisted modes, which may differ from what the service
			// reported.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays referenced until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: on connect it keeps the service reference and asks it to load its stored
	 * state from the named data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.requestLoad("Audio214268_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader with the connection makes sure nothing uses a loader tied to a
			// service that is gone.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view; visible starts false, so the first tick hides the
	 * time and the next shows it again. Callers that stop the timer also force the view VISIBLE,
	 * since stopping can leave it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		private boolean visible = false;

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (visible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				visible = !visible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state, then either starts a
	 * playlist load, builds the playlist at once, or waits for the playlist manager that is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio214268_activity_title);

		// With the inflated id set to View.NO_ID, the inflated layout keeps its own id, which
		// onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updateControlButtons, so each lookup only runs
		// while the field is still null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// use a linear layout manager
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		boolean isGettingTrackInfo = false;

		// A non-null parcelable under "GettingTrackInfo" means the info fetch was interrupted; it
		// is tracked in isGettingTrackInfo and affects the playlist reload below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				isGettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text puts the last track title back before the service
			// reconnects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.refreshPending = false;
		// Three paths: manager idle and expandable means load the saved playlist; manager idle and
		// not expandable means build it directly from resources; manager busy means its broadcast
		// will deliver the playlist later.
		if (!Audio214268_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214268_track_types, R.array.Audio214268_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day maximum age handed to the
				// manager.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || isGettingTrackInfo) {
					maxAgeMillis = 0L;  // Force a reload of the playlist
				}
				this.loadPlaylist(maxAgeMillis);
			} else {
				// The expander combines the files, titles, descriptions and types arrays with the
				// persisted shuffle and repeat modes; ownerClassName ties the built playlist to
				// this activity class.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio214268/playlist_691273_540217_214268";
				expander = expander.fromResources(this, R.array.Audio214268_track_files, R.array.Audio214268_track_titles, R.array.Audio214268_track_descriptions, R.array.Audio214268_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// After recreation the flags come from the saved bundle; on a fresh start they are
			// computed here, so the refresh item appears while a load runs.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214268_track_types, R.array.Audio214268_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// During an expansion the spinner is shown, or deferred through startProgressWhenReady
			// if the menu is not built yet.
			if (Audio214268_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mWinMgr.getDefaultDisplay();
		if (display != null) {
			// Display.getRotation gives one of the Surface rotation constants; rotationValue stays
			// -1 when no display is returned.
			this.rotationValue = display.getRotation();
		}

		// The value 0xffffffff tells applyColors to take the active colour from the toolbar theme
		// rather than from a swatch.
		applyColors(0xffffffff);
	}

	private int rotationValue = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214268_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
	 * other value reset the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the
	 * indicator, persists the mode and toasts the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		// When the service holds the same object as this.playlist, the local shuffle above has
		// already reordered it, hasSameOrder is true, and it is not shuffled a second time.
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}

		// The options-menu paths pass null, so only the indicator tap shows a toast.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Persisted value first, defaulting to SEQUENTIAL when nothing is stored; the playlist, the
	 * service and finally SEQUENTIAL are consulted only if the preferences object is unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String persistedValue = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(persistedValue);
		}

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so its playback logic uses the new mode, then the local playlist,
	 * the indicator and the "REPEAT_MODE" preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Same lookup order as getShuffleMode, defaulting to OFF, with the playlist and service
	 * consulted only when the preferences object is missing.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String persistedValue = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(persistedValue);
		}

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Null gives false, so a live-stream item with a null uri goes straight to the empty-info
	 * dialog instead of a fetch.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}



	/**
	 * Creates the adapter once, passing this activity as all three listeners; later calls only
	 * hand the adapter the new playlist.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {

			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214268);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// getPreferences is private to this activity; "listIndex" holds the first fully
			// visible row written by savePlaylistState.
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			// A pending start plays track 0 when the service is stopped, or when it is paused on a
			// different list; a service that is playing is left alone.
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean playlistEquals = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrack(0);
				} else if (this.audioService.isPaused() && !playlistEquals) {
					playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setCurrentPlaylist, which must happen before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.SAVE", null, this, Audio214268_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214268_playlist.json");
		Audio214268_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a missing or
	 * stale file leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.LOAD", null, this, Audio214268_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214268_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Passes the resource ids of the four track arrays and asks the manager to save after
	 * expanding; the expanded list comes back through PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio214268_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214268_track_files);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214268_track_titles);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214268_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214268_track_types);

		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214268_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214268/playlist_691273_540217_214268";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// A seed playlist carrying the current modes is set in the manager before the service
		// starts, because the intent holds only resource ids and flags.
		Audio214268_PlaylistManager.setCurrentPlaylist(expander.build());

		this.startService(intent);

		// The spinner is hidden straight after the request; the PLAYLIST_EXPANDED and ERROR
		// broadcasts hide it again.
		this.hideRefreshAction();
	}

	/**
	 * Needs the adapter and a service: the item is looked up through the adapter at the same
	 * index, the whole playlist is handed to the service, and the play action carries the index as
	 * TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

			// Clearing the view reference makes updateSeekBar set the title from the service's
			// now-playing text on its next run.
			this.titleView = null;

			// If the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected then syncs the seek bar.
			if (!this.serviceBound) {
				this.serviceBinding = this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Moves the seek bar once a second while the service plays; it stops rescheduling when
	 * playback pauses or stops, or when onStop has cleared the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the text falls back to "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Share is shown as an icon when enabled and removed otherwise; the refresh item is kept only
	 * while an expandable playlist needs it, and a spinner requested earlier is started now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Replaces the refresh icon with a ProgressBar action view; without the menu item the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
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
		this.startProgressWhenReady = false;
	}

	/**
	 * Writes the first fully visible row, the playback state name and the current track index to
	 * the activity preferences; with no fully visible row (-1) the index saved is 0.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a ringtone needs a telephony device. Only then is the item, its folder and the
	 * sound type sent to SetRingtoneService, which replies by broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
						setRingtoneService.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneService);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String result;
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


	/**
	 * Keys must match those read in onCreate exactly, including "LastBad7Html". The dialog scroll
	 * position is read from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Marks that the platform asked for a retained object, which happens during a configuration
	 * change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player service unless a binding exists or is in flight, then registers each
	 * receiver only if its field is null; onStop unregisters them and nulls the fields, so every
	 * start registers afresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			Intent audioServiceIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			// The START action carries player type 0, the same value sent with play requests from
			// onClick.
			audioServiceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			this.serviceBinding = this.bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				// On API 33 and above the receivers are registered with RECEIVER_NOT_EXPORTED, so
				// only broadcasts from this app reach them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(audioServiceReceiver, filter);
				}
			}

		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(setRingtoneReceiver, filter);
				}
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(playlistManagerReceiver, filter);
				}
			}
		}

		updateSeekBar();
	}

	/**
	 * True only when the service's playlist matches this one; controls and broadcasts use it to
	 * ignore playback that belongs to another list.
	 */
	private boolean isPlaybackActive() {
		boolean result = false;
		if (this.audioService != null) {
			if (this.playlist != null) {
				result = this.playlist.matches(this.audioService.getPlaylist());
			}
		}
		return result;
	}

	/**
	 * Play sends the current index (0 without a playlist) to the service. Previous and next go to
	 * the service when it plays this list; otherwise only the local index moves and the rows are
	 * redrawn, without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode requestedMode = getRepeatMode();
				switch (requestedMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by checkSettingsPermission; once
	 * it is granted, the stored request moves on to the storage permission check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					// User granted, now check for storage permission
					this.checkStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				// User denied
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Group ids encode the action and item ids encode the track index, so onContextItemSelected
	 * can recover both; group 6 is track info, 1 ringtone (telephony devices only), 2
	 * notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(selectedIndex)) {
				AudioItem audioItem = this.playlist.getItem(selectedIndex);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
					menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
					menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * An item id of -1 cannot come from this menu, since indexes are non-negative, so it goes to
	 * super; other groups handle sounds, share, info, downloads, playback and cache entries for
	 * the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = null;

		int selectedIndex = menuItem.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
			// Each sound type needs write-settings permission first, then storage permission,
			// before setRingtone runs.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(1, selectedIndex);
					} else {
						this.checkSettingsPermission(1, selectedIndex);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(2, selectedIndex);
					} else {
						this.checkSettingsPermission(2, selectedIndex);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.checkStoragePermission(3, selectedIndex);
					} else {
						this.checkSettingsPermission(3, selectedIndex);
					}
				}
				break;
			// Share text comes from getTrackLabel, falling back to "listening to" plus the app
			// name when the label is empty.
			case 4:
				if (this.shareMenuEnabled) {
					Intent intent = null;

					if (this.playlist != null) {
						item = this.playlist.getItem(selectedIndex);
						if (item != null) {
							String trackInfo = this.getTrackLabel(item);
							if (trackInfo.length() == 0) {
								trackInfo = this.getString(R.string.listening_to, StringUtils.getAppName(this, this.themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Both branches show the progress dialog; onPrepareDialog picks the fetch method from
			// the item type.
			case 6:
				if (this.playlist != null) {
					item = this.playlist.getItem(selectedIndex);
					if (item != null) {
						if (item.type.isLiveStream()) {
							trackInfoItem = item;
							this.showDialog(3);
						} else {
							trackInfoItem = item;
							this.showDialog(3);
						}
					}
				}
				break;
			// Group 11 downloads with autoplay and group 12 without; when the cache service is not
			// bound, an intent carries the same choice in the AUTOPLAY extra.
			case 11:
				if (this.playlist != null) {
					item = this.playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					item = this.playlist.getItem(selectedIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (this.playlist != null && this.audioCacheService != null) {
					item = this.playlist.getItem(selectedIndex);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the selected track.
			case 14: // Play
				playTrack(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(selectedIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the selected row is the current track of the list the
			// service is playing.
			case 16: // Pause
				boolean isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex);

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17: // Stop
				isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex);

				if (isCurrentTrack) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the current track, playback is moved back to 0 and the cached size reset; for
			// another track only the cached size is reset, and only while the cache service is
			// bound. Rows are redrawn if anything changed.
			case 18:
				if (this.audioService != null && playlist != null) {
					boolean itemStateChanged = false;
					boolean isPausedTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedIndex);
					if (isPausedTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						itemStateChanged = true;
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
							itemStateChanged = true;
						}
					}
					if (itemStateChanged) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Uses the bound cache service when present, otherwise asks AudioCacheService by
			// intent to delete the file for the item's uri.
			case 19: // Delete from cache
				if (this.playlist != null) {
					item = this.playlist.getItem(selectedIndex);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its current position. Example: the
	 * service plays track "b" at index 2 of its old list, and the new list holds "b" at index 5;
	 * the search finds 5 and sets it as the new list's current index.
	 */
	private void mergePlaylist(Playlist trackList) {
		if (this.audioService == null || trackList == null) {
			return;
		}

		Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.reset();

			// A different but matching list has its position recovered; a non-matching list
			// returns without touching the service, which keeps playing its own list.
			if (servicePlaylist != trackList) {
				if (servicePlaylist.matches(trackList)) {
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched by identity, then by uri, and
					// -1 leaves the index unchanged.
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
						AudioItem itemToFind = this.audioService.getCurrentItem();
						if (itemToFind != null) {
							position = trackList.indexOf(itemToFind);
							if (position == -1) {
								position = trackList.indexOfUri(itemToFind.uri);
							}
						} else {
							position = -1;
						}
					}
					if (trackList.isValidIndex(position)) {
						trackList.setCurrentIndex(position);
					}
				} else {
					return;
				}
			}

			// The new list takes the service's playback state so its rows show what is actually
			// playing.
			trackList.playbackState = this.audioService.getState();
		}

		this.audioService.setPlaylist(trackList);
		this.audioService.startPosition = 0;
	}

	/**
	 * For expandable playlists, a finished expansion is redone and a saved playlist is reloaded
	 * with the one-day age limit, so a returning user sees fresh data.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio214268_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Cancels a running info fetch and drops the item and service references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int trackNumber) {
		if (trackNumber >= 0) {
			playTrack(trackNumber);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Records the pending request first. With permission granted the sound is set at once and the
	 * pending state cleared; otherwise a rationale dialog or a direct request is shown, using the
	 * sound type (1 to 3) as the request code.
	 */
	@SuppressWarnings("deprecation")
	private void checkStoragePermission(final int ringtoneType, final int selectedIndex) {
		String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = selectedIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
				DialogInterface.OnClickListener clickListener = new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The request code comes from the field rather than the parameter,
								// so it must still hold the type recorded above when OK is tapped.
								ActivityCompat.requestPermissions(Audio214268.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				this.showChoiceDialog(message, clickListener, cancelListener);
			} else { // No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
				// app-defined int constant. The flow resumes in onRequestPermissionsResult.
			}
		} else {
			switch (ringtoneType) {
				case 1:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 are the sound types; an empty result array, which comes from an interrupted
	 * request, counts as a denial. The pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Records the pending request, then asks the user to grant write-settings access; OK opens the
	 * system page for this package with request code 50, and onActivityResult picks it up.
	 */
	private void checkSettingsPermission(final int ringtoneType, final int selectedIndex) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = selectedIndex;
		// Figure out what action to take
		DialogInterface.OnClickListener clickListener = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		this.showChoiceDialog(message, clickListener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime grant for system settings, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as a device
	 * that cannot hold a call ringtone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}


	/**
	 * Looks the seek bar up on each call because onStop clears it. It is enabled only while the
	 * service plays this list; its maximum is the duration in milliseconds, and a seek drag is
	 * sent to the service only while playback is active.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlaybackActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getCurrentPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					// While playing, the once-a-second updater is scheduled from here.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}

				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio214268.this.audioService != null) {
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				this.updateControlButtons(this.audioService.isPlaying());

			} else {
				this.seekBar.setEnabled(false);
			}

		}

	}

	/**
	 * Exactly one of play and pause is visible: pause while this list is playing, play otherwise.
	 */
	private void updateControlButtons(boolean playing) {
		playing = playing && isPlaybackActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is kept so the title can be saved and restored with the instance state.
	 */
	private void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * Saves the list scroll position and current track while the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		this.savePlaylistState();

		this.retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache work, unbinds, stops blinking with the time left visible, unregisters the three
	 * receivers registered in onStart and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio214268_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	/**
	 * A vibrant colour of -1 means none was found, so the controls background is kept; the header
	 * text colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int headerTextColor) {
		if (vibrantColor != -1) {
			this.toolbarSwatch = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatch);
			}
		}
		applyColors(headerTextColor);
	}

	/**
	 * The value 0xffffffff selects the toolbar theme's text colour as the active colour; any other
	 * value is used directly. The inactive colour is derived from the active one, and shuffle and
	 * repeat start inactive until their indicators are updated.
	 */
	private void applyColors(int headerTextColor) {
		if (headerTextColor == 0xffffffff) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			this.activeColor = headerTextColor;
		}
		this.inactiveColor = this.activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
		}
		ImageView playControl = (ImageView) this.findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView) this.findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}

		ImageView prevControl = (ImageView) this.findViewById(R.id.prev);
		if (prevControl != null) {
			prevControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextControl = (ImageView) this.findViewById(R.id.next);
		if (nextControl != null) {
			nextControl.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleControl = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			shuffleControl.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatControl = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatControl != null) {
			repeatControl.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 inflates the info layout and keeps the view in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState; closing it clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new Dialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						;
				Dialog alertDialog = builder.create();
				return alertDialog;
			case 3:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the managed dialog makes the next showDialog(3) build a
							// fresh one and go through onPrepareDialog again, which starts a new
							// fetch.
							Audio214268.this.removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Managed dialogs pass through here on every show, so dialog 2 is refilled from the trackInfo
	 * fields and dialog 3 starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posting waits until the description is laid out, since scrolling to
							// trackInfoScrollY earlier would be clamped to the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams fetch station data by uri unless hasNewHtml rejects it; assets read
				// an asset file descriptor; other items use StreamInfoTask on the uri.
				if (item.type.isLiveStream()) {
					if (this.hasNewHtml(item.uri)) {
						this.trackInfoItem = item;
						ItemResultListener itemResultListener = new ItemResultListener(this, item);
						HtmlFetchTask metadataTask = new HtmlFetchTask(itemResultListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.trackInfoItem = item;
					TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String mediaFileName = item.uri;
							String playlistFolder = (playlist != null) ? playlist.folder : null;
							String pathToMediaFile;
							// The asset path is the playlist folder joined with the uri, e.g.
							// folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
							// folder uses the uri alone.
							if (playlistFolder == null || "".equals(playlistFolder)) {
								pathToMediaFile = mediaFileName;
							} else {
								pathToMediaFile = playlistFolder + "/" + mediaFileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToMediaFile)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailedRunnable(this));
							}
						}

					} else {
						StreamInfoTask trackTask = new StreamInfoTask(listener);
						trackInfoTask = trackTask;
						trackTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, an error is reported through the handler instead of
				// starting a fetch.
				if (this.handler != null) {
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Clears the fetch state, then on the main thread swaps the progress dialog for the info
	 * dialog with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					Audio214268.this.removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio214268.this.showDialog(2);

					Audio214268.this.hasNewHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * With station data, the title becomes the item title, a blank line and the song title; the
	 * status text lists online state, listeners, peak, maximum and bitrate on separate lines. For
	 * example currentListeners 12 and uniqueListeners 9 are passed as (12, 9) to
	 * metadata_current_listeners.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The empty placeholder is recognised by identity with ShoutcastInfo.empty().
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			String stationName = info.getSongTitle();
			if (stationName.length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator  + stationName;
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = (info.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSeparator
					+ this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator
					+ this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator
					+ this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator
					+ this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Station items carry no artist, album or year, so those rows are hidden when the dialog
		// is prepared.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}


	/**
	 * Checks the sub-menu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mark current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// Mark current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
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
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text when it is prepared, skipping the no_track
	 * placeholder and appending the uri of a remote item; otherwise it uses the local current
	 * item, then the app name. Refresh saves the scroll position and starts an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;

		switch (menuItem.getItemId()) {
			case R.id.share:
				String trackInfo = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (trackInfo.length() > 0) {
								trackInfo += " ";
							}
							trackInfo += audioItem.uri;
						}
					}
				} else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					trackInfo = getTrackLabel(audioItem);
				}

				if (trackInfo.length() == 0) {
					trackInfo = this.getString(R.string.listening_to, StringUtils.getAppName(this, this.themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				this.startActivity(shareIntent);
				result = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				result = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// The shuffle entries leave result false, so super.onOptionsItemSelected is also
			// called for them.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries change the mode only when a playlist exists; without one the item
			// goes on to super.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(menuItem);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are present. For example, "Song",
	 * "A" and "1999" give "Song (A, 1999)". URL items get the uri appended. An untitled item falls
	 * back to its uri. Only a non-empty label is wrapped in listening_to; otherwise the result is
	 * empty.
	 */
	private String getTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			trackLabel = item.title;
			if (trackLabel != null && trackLabel.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				// Example: title "Song" with only album "B" gives "Song (B)"; with artist "A" and
				// album "B" it gives "Song (A, B)".
				if (gotArtist || gotAlbum || gotYear) {
					trackLabel += " (";
					if (gotArtist) {
						trackLabel += artist;
						if (gotAlbum) {
							trackLabel += ", " + album;
						}
						if (gotYear) {
							trackLabel += ", " + year;
						}
					} else if (gotAlbum) {
						trackLabel += album;
						if (gotYear) {
							trackLabel += ", " + year;
						}
					} else if (gotYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}
				// Remote items add their uri after the bracketed details, separated by a space.
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					trackLabel = item.uri;
				} else {
					trackLabel = "";
				}
			}
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Ignores every broadcast unless the service is playing this list. State changes update the
	 * title, the buttons, the blink timer and the time display, then redraw the rows so the
	 * adapter shows the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlaybackActive()) {
				final String action = intent.getAction();
				if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// A stopped service clears the title unless it already shows the no_track
						// placeholder, and resets the time to "0:00".
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updateControlButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updateControlButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// Playing re-syncs the seek bar, which also schedules the once-a-second
						// updater.
						case Playing:
							updateSeekBar();
							updateControlButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; if the service has stopped
					// while a real title is shown, the new text is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
					// A service error replaces the track title so the message stays visible.
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies playlists delivered by the playlist manager: it sets the persisted modes, merges the
	 * list into the service, refreshes the rows and indicators, and hands the list to the service
	 * when it was playing the previous one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old list before playlist is replaced: true when the
				// service has no list or matches the list being replaced.
				boolean continuous = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode requestedMode = getRepeatMode();
				Playlist.ShuffleMode requestedShuffleMode = getShuffleMode();
				Playlist extraPlaylist = Audio214268_PlaylistManager.getCurrentPlaylist();
				if (extraPlaylist != null) {
					playlist = extraPlaylist;
					Audio214268.this.playlist.repeatMode = requestedMode;
					Audio214268.this.playlist.shuffleMode = requestedShuffleMode;

					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager; the expand branch below
					// skips this, because its request asked the manager to save after expanding.
					savePlaylist();

					if (continuous) { // Audio service playlist equals our playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					// A service paused on this list restarts the blinking time after the swap.
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();  // Cached playlist could not be loaded, so expand it
			} else if ("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean continuous = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode requestedMode = getRepeatMode();
				Playlist.ShuffleMode requestedShuffleMode = getShuffleMode();
				Playlist extraPlaylist = Audio214268_PlaylistManager.getCurrentPlaylist();
				if (extraPlaylist != null) {
					playlist = extraPlaylist;
					playlist.repeatMode = requestedMode;
					playlist.shuffleMode = requestedShuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (continuous) { // Audio service playlist equals our playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.Audio214268.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has a case: it stops the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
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
			} else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Walks the playlist in the background, stopping early when cancelled, and reconciles cache
	 * entries with files and playback; every access goes through the activity field, which must be
	 * set before execute. It returns whether anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio214268 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean removeUnplayed = CacheSettings.isCacheEnabled();
				boolean onlyDownloadCurrentPlaylist = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean playingOurPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem = playingOurPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = this.activity.playlist.size();
					for (int i = 0; i < length && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);
							boolean found = this.activity.audioCacheService.hasItem(uri);
							if (found) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean remove = false;
									// remove is true only when caching is enabled and the file
									// exists; in every other case the entry is marked not
									// downloaded. E.g. caching on and file missing gives remove
									// false, setDownloaded(false) and updated true.
									if (removeUnplayed) {
										remove = true;

										boolean fileExists = this.activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(uri))).exists();
										// A missing file is only marked as uncached
										if (!fileExists) {
											remove = false;
										}
									}

									if (!remove) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}

								CacheItem.Status state = cacheItem.status;
								// With auto-download on, queued entries start downloading unless
								// they are live streams; entries still shown as playing or
								// streaming that are not the service's current item are reset to
								// STOPPED.
								if (onlyDownloadCurrentPlaylist && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) &&
										!(playingOurPlaylist && isCurrentItem)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// mirror the service's state.
							if (playingOurPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										updated = true;
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										updated = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					int length = this.activity.playlist.size();
					for (int i = 0; i < length && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean found = this.activity.audioCacheService.hasItem(uri);
							if (found) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean remove = false;
									if (removeUnplayed) {
										remove = true;
										boolean fileExists = this.activity.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(uri))).exists();
										// A missing file is only marked as uncached
										if (!fileExists) {
											remove = false;
										}
									}

									if (!remove) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			Boolean result = new Boolean(updated);
			return result;
		}

		/**
		 * Rows are redrawn only when the task finished without cancellation and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!this.isCancelled()) {
				if (updated) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receives file-track info: it closes the progress dialog, clears the fetch state, fills the
	 * info fields (blank artist, album and year when info is null, empty station text, the item's
	 * description) and shows dialog 2 scrolled to the top.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoListener
	{
		final Audio214268 audio;
		private final AudioItem item;

		TrackInfoLoadedListener(Audio214268 page, AudioItem item)
		{
			audio = page;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			audio.removeDialog(3);
			audio.trackInfoTask = null;
			audio.trackInfoItem = null;
			audio.trackInfoTitle = item.title;
			if (info != null)
			{
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";				
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
}
