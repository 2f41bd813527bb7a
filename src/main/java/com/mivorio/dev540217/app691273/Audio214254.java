/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by binding to AudioService and sending it intents for play,
 * pause, stop, previous and next. Broadcast receivers are registered in onStart and unregistered
 * in onStop; they carry playback state, seek position and playlist-manager results back into the
 * views. Shuffle and repeat modes persist in a private preferences file and are copied onto both
 * the local playlist and the service's playlist. Context-menu entries start ringtone, share, cache
 * and track-info work, the last through a progress dialog (id 3) followed by an info dialog (id
 * 2).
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
 * Acts as its own click listener for the transport buttons and as both listeners PlaylistAdapter
 * takes; refreshList passes this activity three times to the adapter constructor, as context,
 * item-click listener and context-menu listener.
 */
public class Audio214254 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance of this activity; here it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader cacheRequest;
	private AudioService audioService;
	/**
	 * Set only by cacheConnection.onServiceConnected. Code that uses it checks for null first, and
	 * several menu actions fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
	 * is saved under "StatusText", restored in onCreate, and compared with R.string.no_track to
	 * decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	private CacheStateTask cacheStateTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
	 * the playlist is expandable and is kept across recreation under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before refreshMenuItem existed. showRefreshAction sets it
	 * when the menu is not built yet, and onCreateOptionsMenu applies it once the refresh item is
	 * found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Cleared in onCreate. When it is true, refreshList and audioConnection.onServiceConnected
	 * start track 0 and then clear it, so the automatic start happens at most once per setting.
	 */
	private boolean _pendingRefresh;
	private boolean playlistExpandable;
	int iconIndex = -1;

	/**
	 * Request codes 1, 2 and 3 select ringtone, notification and alarm; pendingRequestValue holds
	 * the playlist position. Both are -1 when nothing is pending and are reset after every grant,
	 * refusal or cancel.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerPreference = PlayerType.STREAM;

	/**
	 * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it. It is
	 * saved across recreation, and in onCreate it forces a zero max age on the playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog for id 2, and
	 * saved and restored under matching "TrackInfo..." keys.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. It is parcelled under
	 * "GettingTrackInfo" and cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; onDestroy and the progress dialog's cancel handler cancel it.
	 */
	TrackInfoTask trackInfoTask;

    /**
     * Reused by showToast so that a new message replaces the text of the visible toast instead of
     * queuing another one.
     */
    private Toast toast = null;
	/**
	 * Starting values only; applyThemeColors replaces both from the toolbar theme or from the
	 * swatch color before the indicators use them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true once bindService
	 * accepts the request. onStop unbinds if either is set and clears both, so onStart binds
	 * afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate the context-menu entries and their handlers. With ringtone, notification
	 * and alarm false, only the share entry and the track-info entry appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * While playback is paused, each tick of this runnable flips the current-time label between
     * VISIBLE and INVISIBLE; stopBlinking halts the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible){
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after being applied, so the first tick after start, with blinkVisible
                // false, hides the label and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
	/**
	 * Created during construction on the main thread, so runnables posted from lookup-task
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * volatile, so a write from one thread is visible to the others. Holds the url of the last
	 * live-stream fetch that failed with code -3 or -1; hasNewBadHtml returns false for that url,
	 * so it is not fetched again.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Returns "audio_event": "Audio" lower-cased plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks Audio214254_PlaylistManager to load the saved json playlist. A maxAgeMs of 0 (track
	 * info pending) or 86,400,000 (one day, the usual case) is passed through as an extra. The
	 * outcome returns to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		Intent loadIntent = new Intent("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.LOAD", null, this, Audio214254_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214254_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setToolbarTitle(R.string.Audio214254_activity_title);

		// Inflate ViewStub for transport controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// findViewById returns null for the stub once it has been inflated and replaced, so the
		// controls are inflated only once.
		if (stub != null) {
			int layoutToUse = R.layout.music_controls;

			stub.setLayoutResource(layoutToUse);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updateControlButtons and
		// applyThemeColors toggle them repeatedly; the other buttons only need their listener.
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

		button = (ImageButton)findViewById(R.id.next);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the saved state had a lookup in progress or the info dialog open; its
		// only effect is to pick a zero max age so the playlist is reloaded fresh.
		boolean getTrackInfo = false;
		if (bundle != null){
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical to the one written in
			// onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null){
				getTrackInfo = true;
			} else if (showingTrackInfo){
				getTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			// Restoring the title text here lets the bar show the last status before the service
			// connects.
			statusText = bundle.getString("StatusText");
			if (statusText != null){
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		_pendingRefresh = false;

		// With the manager idle, an expandable playlist is loaded asynchronously through the
		// manager; otherwise a playlist is built at once from the resource arrays. With the
		// manager busy, the activity waits for its broadcast. Only a fresh start (null bundle)
		// recomputes the flags there, since a recreation restored them.
		if (!Audio214254_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214254_track_types, R.array.Audio214254_track_files);
			if (playlistExpandable){
				needRefreshAction = true;
				// Example: a restored dialog state gives 0, forcing a reload; otherwise
				// 1000*60*60*24 = 86,400,000 ms lets a copy up to one day old be reused.
				long maxAgeMs = showingTrackInfo || getTrackInfo ? 0 : 1000*60*60*24;
				startPlaylistLoad(maxAgeMs);
			} else {
				Playlist.PlaylistExpander pe =  new Playlist.PlaylistExpander(this);
				pe.path = "Audio214254" + "/playlist_" + "691273_540217_214254";
				pe = pe.fromResources(this, R.array.Audio214254_track_files, R.array.Audio214254_track_titles,
						R.array.Audio214254_track_descriptions, R.array.Audio214254_track_types);
				// Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
				// the user's last choice.
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = loadShuffleMode();
				pe.repeatMode = loadRepeatMode();
				pe.ownerClassName = this.getClass().getName();
				playlist = pe.build();
				// The adapter is attached only after the playlist exists; refreshList also
				// restores the saved scroll position.
				refreshList();
			}
		} else {
			if (bundle == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio214254_track_types, R.array.Audio214254_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the toolbar spinner while an expansion is still running from before; if the
			// menu is not built yet, the request is deferred.
			if (Audio214254_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null){
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to resolve the active color from the toolbar theme rather than
		// from a given value.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214254_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Saves the first visible row, plus the playback state and current index when a playlist
		// exists, to this activity's preferences; refreshList reads the row back.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the lookup keeps its callback from posting a dialog for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only expandable playlists are saved, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio214254_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Either flag means a binding may exist, even if onServiceConnected has not run yet.
		if (serviceBound || bindRequested){
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered and nulled, which is what lets onStart register a fresh
		// one on the next start.
		if (audioServiceReceiver != null){
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null){
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null){
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes later calls look them up again; a null trackTitleView
		// also makes updateSeekBar rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Player type is reread on every start, so a preference change takes effect after
		// returning to the screen.
		playerPreference = PodcastPreferences.getPlayerType(this);

		// Binds only when no binding exists or is pending. bindService returns true when the
		// request is accepted, and that result is stored as bindRequested.
		if (!serviceBound && !bindRequested) {
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			bindRequested = bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
				// within this app; older versions use the two-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, filter);
				}
			}
		}

		if (setRingtoneReceiver == null){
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

		if (playlistManagerReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.ERROR");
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

		// With the service already bound this resynchronises the seek bar and buttons; otherwise
		// it leaves the bar disabled until onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * The code and position are stored first because the outcome may come back later, through the
	 * rationale dialog or onRequestPermissionsResult.
	 */
	private void checkStoragePermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog is shown only when the platform says a rationale is due. Its
			// OK button requests the permission with the stored code; any other button or a cancel
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio214254.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the action runs at once. Example: code 2 with
			// position 4 calls setRingtoneFromItem(4, TYPE_NOTIFICATION).
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
					break;
			}

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult resumes with checkStoragePermission if the permission was granted
	 * there.
	 */
	private void requestSettingsPermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the which argument
	 * (BUTTON_POSITIVE or not); back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener dialogListener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, dialogListener);
		builder.setNegativeButton(android.R.string.cancel, dialogListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the service broadcasts registered in onStart. Everything is ignored unless the
	 * service's playlist matches the one shown here, so another playlist's playback cannot change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException if the STATE extra is not a
					// PlaybackState name, and NullPointerException if it is missing.
					AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(stateString);
					switch (mediaState) {
						// Stopped resets the time line to zero and shows the play button. The
						// title is blanked unless it already shows the no_track text.
						case Stopped:
							// Reset the timeline.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updateControlButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing shows the service's now-playing text and the pause button, and
						// resets the position to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Playing lets updateSeekBar set the bar length and start the one-second
						// progressUpdater chain.
						case Playing:
							updateSeekBar();
							updateControlButtons(true);
							stopBlinking();
							break;

						// Paused starts the blinking current-time label, which stays until the
						// next state change calls stopBlinking.
						case Paused:
							updateControlButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						default:
							break;
					}
					// Every state change redraws the rows so that each row can reflect the new
					// playback state.
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the bar maximum, which
						// updateSeekBar sets from getDuration.
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows no_track. Text that arrives while the service is
					// stopped blanks the title unless it currently shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; an error without a message leaves it
					// unchanged.
					String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react here. An EXPANDED manager status triggers a new
		// expansion, and a SAVED status reloads the file with a one-day max age (86,400,000 ms).
		if (playlistExpandable) {
            AdManager.refresh();

			PlaylistStatus status = Audio214254_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * These three setters look their view up lazily, cache it, and do nothing when the layout
	 * lacks the view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated before the lookup, so it is saved even when no title view exists.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	// Stops the blinking of the current time and leaves it visible.
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the track current, then starts it only when the adapter has an item at that index and
	 * the service is bound. The service receives this playlist, start position 0 and autoplay off,
	 * then a play intent with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = a!=null ? a.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// A null title view makes the next updateSeekBar refresh the title from the new track.
			trackTitleView = null;
			// If not yet bound, the same play intent is used to bind; onServiceConnected then runs
			// updateSeekBar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, track 0 is requested.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
		        getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// isPlayingThisPlaylist is true only with a non-null audioService, so the service
			// calls in this branch are covered. When another playlist or nothing is playing,
			// previous and next only move the local selection and redraw the rows.
			boolean isPlaying = isPlayingThisPlaylist();

			if (isPlaying) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null){
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			boolean isPlaying = isPlayingThisPlaylist();

			if (isPlaying) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null){
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle starts from the saved preference, not from the playlist field; SEQUENTIAL
			// becomes SHUFFLE and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, back
			// to OFF.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode){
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

    /**
     * Maps a RingtoneManager type to its label for toast messages. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Checks are made in order: external storage mounted, playlist present, index valid, item not
	 * a live stream, and the ringtone-only isWifiOnly condition. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type. Each failure shows its own toast.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null){
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. Example: a long press on row 5 adds share as group 4, id
	 * 5, and onContextItemSelected decodes the pair.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // The ringtone entry needs both the flag and isWifiOnly() returning true.
            if (ringtoneEnabled && isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu; -1 means no row,
		// and the item goes to super.
		int position = item.getItemId();
		if (position != -1){
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 first need write-settings access and then storage permission.
					// Example: group 1 at position 3 with settings writable calls
					// checkStoragePermission(1, 3); otherwise requestSettingsPermission(1, 3)
					// detours through the settings screen.
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
					break;

				case 2:
					if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
					break;

				case 3:
					if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
					break;

				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);

								// An item with neither title nor uri yields empty text, so the
								// share falls back to the app name.
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, StringUtils.getAppName(this, iconIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
					break;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							// Shows the progress dialog; onPrepareDialog for id 3 starts the
							// lookup for pendingTrackItem.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloads are limited to downloadable items that are not live streams.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null){
                                // The third argument is true here and false in group 12, matching
                                // the AUTOPLAY extra that each fallback intent carries.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // The fallback intent is built on the application context, so the
                                // request does not depend on this activity.
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                startService(intent);
                            }

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null){
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                startService(intent);
                            }
						}
					}
					break;

				case 13:
					if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						boolean didClear = false;
						// For the current track of the playing list, playback is moved to 0 and
						// the cached size reset. For any other row, only the cached size is reset,
						// and only when the cache service is bound. The rows are redrawn only if
						// one of these happened.
						boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
						if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }

							didClear = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							didClear = true;
						}
						if (didClear) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;

				case 16:
					if (audioService != null && playlist != null) {
						boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
						// Pause (group 16) and stop (group 17) act only on the row that is current
						// in the list the service is playing; other rows are ignored but still
						// reported as handled.
						if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
						if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// Groups 14 and 15 both start the chosen row through playTrack.
				case 14:
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every known group reports the item as handled, even when its guard skipped the work.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For codes 1 to 3 the action runs only if the first result is a grant. An empty result
		// array, as on an interrupted request, does nothing, and the pending pair is cleared in
		// every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the write-settings screen opened by requestSettingsPermission. resultCode
			// is not consulted; canWriteSettings is checked again instead, and the stored request
			// then continues to the storage check.
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						checkStoragePermission(pendingRequestCode, pendingRequestValue);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuVisible is set at declaration, so the share item is always pinned to the
        // toolbar with its icon.
        if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
            menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; its reference is stored for
		// showRefreshAction, and a spinner deferred by startProgressWhenReady is applied now.
		if (needRefreshAction){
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio check marks are rebuilt from the saved preferences each time the menu is prepared,
		// so they follow changes made with the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null){
			SubMenu submenu = item.getSubMenu();
			if (submenu != null){
				MenuItem subitem = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null){
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null){
			SubMenu submenu = item.getSubMenu();
			if (submenu != null){
				int itemid = R.id.repeat_mode_off;
				switch (loadRepeatMode()){
					case OFF:
						itemid = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemid = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemid = R.id.repeat_mode_all;
						break;
					default:
						itemid = R.id.repeat_mode_off;
						break;
				}
				MenuItem subitem = submenu.findItem(itemid);
				if (subitem != null){
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			// The shuffle items leave consumed false, so super.onOptionsItemSelected also runs for
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				consumed = true;
				break;

			// The repeat items are applied and consumed only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion so that refreshList can return to
				// it when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;

			case R.id.share:
				String listeningTo = "";
				// A prepared service supplies the text: its now-playing title (unless empty or
				// no_track), then a space and the uri when the current item is remote. Example:
				// title T and remote uri U give the listening_to text for T, a space, then U.
				// Without a prepared service, the playlist's current item is used.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem mediaItem = audioService.getCurrentItem();
					if (mediaItem != null && mediaItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += mediaItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}

				// With nothing to describe, the share text names the app through
				// StringUtils.getAppName.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, StringUtils.getAppName(this, iconIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);

				consumed = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			default:
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the share sentence for an item. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; a remote item then adds a space and its uri. With no title
	 * the uri alone is used. The result is wrapped in listening_to, or is "" when nothing is
	 * known.
	 */
	private String buildListeningText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				} else {
					trackTitle = "";
				}
			}
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and returns
	 * whether any entry changed. The activity field must be assigned before execute, since
	 * doInBackground dereferences it without a null check.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio214254 activity;

		@Override
		protected final Object doInBackground(Object[] objectArr) {
			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run.
				boolean smartCaching = CacheSettings.isCacheEnabled();
				boolean startCachingWhenNotPlaying = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so no row is
					// treated as current.
					AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemIndex = 0;
					int itemCount = activity.playlist.size();
					// The walk stops early once the task is cancelled; onStop cancels it.
					while (itemIndex < itemCount && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when caching is off or the
									// cached file no longer exists. Example: caching on but the
									// file deleted clears the flag.
									boolean removeFile = !smartCaching || !activity.isCachedFile(uri);
									if (removeFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}

								CacheItem.Status cacheState = cacheItem.status;
								// With auto download on, queued entries for downloadable
								// non-stream items are started without autoplay.
								if (startCachingWhenNotPlaying && cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track in this playlist is reset to STOPPED.
									if (!thisPlaylist || !currentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										modified = true;
									}
								}
							}

							// The current track gets its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (thisPlaylist && currentTrack) {
								boolean playing = activity.audioService.isPlaying();
								if (playing) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									modified = true;
								}
							}
						}
						itemIndex++;
					}
				} else {
					// Without a bound AudioService, only the downloaded-flag check runs.
					int itemIndex = 0;
					int itemCount = activity.playlist.size();
					while (itemIndex < itemCount && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean removeFile = !smartCaching || !activity.isCachedFile(uri);
									if (removeFile) {
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
							}
						}
						itemIndex++;
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean modified = (Boolean)obj;
			// The rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null){
					a.notifyDataSetChanged();
				}
			}
		}
	}

    private void updateControlButtons(boolean playing) {
		// The pause button shows only while playing this screen's playlist; in every other case
		// the play button shows, so exactly one of the two is visible.
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        // Toggle play and pause buttons whether audio is playing.
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it with the active color; the other
     * modes reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode audioShuffleMode) {
        ImageButton imageview = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageview != null){
            switch (audioShuffleMode){
                case SEQUENTIAL:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * OFF uses the plain icon in the inactive color; ONE_TRACK switches to the repeat-one icon;
	 * ALL_TRACKS uses the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageview != null){
			switch (repeatMode){
				case OFF:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorToUse = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageview.setColorFilter(colorToUse);
					imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist. It then updates the indicator and saves the mode name under PLAYLIST_MODE with a
	 * synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null){
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null){
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local list or hasSameOrder
			// reports a different order. A list shared with the service is therefore not shuffled
			// twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))){
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The menu items pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service through its setter and to the local playlist field. It is then
	 * saved under REPEAT_MODE, so loadRepeatMode and the menu check marks see it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null){
			audioService.setRepeatMode(mode);
		}

		if (playlist != null){
			playlist.repeatMode = mode;
		}

		// Update the indicator.
		updateRepeatIndicator(mode);

		// Save as preference.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode(){
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			// The stored name defaults to OFF; a stored string that is not a RepeatMode name makes
			// valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// The fallback chain (playlist, then service, then OFF) runs only when the preferences
		// object is null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null){
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode(){
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null){
			// Same pattern as loadRepeatMode: it defaults to SEQUENTIAL, and an unknown stored
			// name throws from valueOf.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Empty or null messages are ignored; otherwise the one Toast is created on first use and its
	 * text replaced after that.
	 */
	private void showToast(String message){
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio214254.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The item is stored only while a lookup is pending; its presence is what onCreate reads
		// as a lookup to resume.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing. Otherwise no value is
		// written, and onCreate restores the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null){
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * -1 means resolve the active color from the toolbar theme's text color; any other value is
	 * used directly. Example: onToolbarSwatchReady passing windowColor -1 falls back to the theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1){
			int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorTheme !=0){
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		} else {
			activeColor = color;
		}

		// The inactive color starts equal to the active color and is derived from it only when a
		// toolbar theme resolves.
		inactiveColor = activeColor;

		int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, colorTheme);
			inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in the inactive color; updateShuffleIndicator
		// and updateRepeatIndicator set their final color once the service connects.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int windowColor){
		// A status-bar color of -1 leaves the control bar's background unchanged; the window color
		// is still applied to the controls.
		if (statusBarColor != -1){
			toolbarColor = statusBarColor;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null){
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(windowColor);
	}

	private void updateSeekBar() {
		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and left as it is.
			boolean deviceConnected = audioService != null && isPlayingThisPlaylist();

			if (deviceConnected) {
				seekBar.setEnabled(true);

				boolean loaded = audioService.isPrepared();
				if (loaded) {
					int seekLength = audioService.getDuration();
					seekBar.setMax(seekLength);
					// The title is rewritten only after trackTitleView was cleared, by onStop or
					// playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0 and "0:00".
					if (seekPosition != -1){
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int milliseconds = audioService.getDuration();
					if (milliseconds != -1){
						setTotalTimeText(TimeFormatter.format(milliseconds));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()){
						// Starts the one-second chain; progressUpdater keeps rescheduling itself
						// while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// Only user drags (fromUser true) seek, and only for this screen's
						// playlist; progress set by code passes through without seeking.
						if (b && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormatter.format(i));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				boolean playing = audioService.isPlaying();
				updateControlButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Runs once a second while the service plays. Each run copies the position into the bar and
	 * label and posts itself again; it stops when playback stops, the service is gone, or the bar
	 * field is null.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1){
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Reopening while paused starts the blinking time label at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused){
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, the
				// service's instance replaces ours and the adapter is pointed at it, so both sides
				// share one object. If the service holds none, ours is handed to it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist if it matches ours.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null){
							a.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
				}

				// A refresh requested before the service connected starts track 0 now.
				if (_pendingRefresh) {
					playTrack(0);
					_pendingRefresh = false;
				}
			}

			// The indicators are drawn from the saved preferences once the service is known.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; bindRequested stays set, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder){
			// On connection the cache service is asked to load this screen's cache file,
			// "Audio214254_cache.dat".
			audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
			cacheServiceBound = true;

            audioCacheService.requestLoad("Audio214254_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheRequest = null;
		}

	};

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results for this screen, registered in onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old list; it is also true when the service holds no playlist.
				boolean playingThislist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio214254_PlaylistManager.getPlaylist();
				if (newPlaylist != null){
					playlist = newPlaylist;
					// The loaded list takes the saved repeat and shuffle modes rather than those
					// stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The freshly loaded list is saved back through the manager straight away.
					savePlaylist();

					if (playingThislist){
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Resynchronise the bar and resume blinking if the service is paused on this
					// list.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without the save and seek-bar refresh; the
				// spinner is hidden in every case.
				boolean playingThislist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio214254_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (playingThislist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// NO OP
			} else if ("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name. Only ERROR_EXPANDING stops the refresh progress.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus) {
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

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers assign the playlist field to newPlaylist before calling, so the service's list
		// is compared with newPlaylist directly. Nothing happens without a
		// connected service or with a null argument.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// reset is called before every comparison in this method. Keep it ahead
				// of the comparisons below.
				Playlist.reset();

				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Example: the service's index 3 holds a different item than its current item,
					// so the current item is searched in the new list, first with indexOf and then
					// by uri; a match at 5 selects index 5.
					int trackIndex = servicePlaylist.getCurrentIndex();

					// If the song index is invalid or the current item is not what is selected in the playlist,
					// try to get the index another way.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())){
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null){
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1){
								// Now try by URI
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// If the track index is valid, select it.
					if (newPlaylist.isValidIndex(trackIndex)){
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes over the service's playback state, so row rendering matches
				// what is playing.
				newPlaylist.playbackState = audioService.getState();
			}

			// The list is handed over and the start position reset, even when the service had no
			// playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved by savePlaylistState (default 0) and handles a pending refresh.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214254));
			} else {
				PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (_pendingRefresh && playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: track 0 starts when the service is stopped, or when it
				// is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(0);
				}
				// The flag is cleared whether or not playback started.
				_pendingRefresh = false;
			}
		}
	}

	/**
	 * Hands Audio214254_PlaylistManager a playlist shell with the path, modes and owner class
	 * through setPlaylist, then starts the EXPAND action with the four resource-array ids and
	 * SAVE_AFTER_EXPANDING. The result returns as PLAYLIST_EXPANDED or ERROR, and the spinner
	 * shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214254_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio214254" + "/playlist_" + "691273_540217_214254";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = loadShuffleMode();
		pe.repeatMode = loadRepeatMode();
		pe.ownerClassName = getClass().getName();
		Audio214254_PlaylistManager.setPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214254_track_files);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214254_track_titles);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214254_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214254_track_types);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214254_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Publishes the current playlist to the manager through setPlaylist before starting the SAVE
	 * action, the same order expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214254.PlaylistManager.action.SAVE", null, this, Audio214254_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214254_playlist.json");
		Audio214254_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts a ProgressBar in the refresh item's place. Without the menu item, the request is kept
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction(){
		if (refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any deferred spinner request.
	 */
	private void hideRefreshAction(){
		if (refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylistState(){
		if (layoutManager != null){
			// The first fully visible row is saved, with NO_POSITION stored as 0; nothing is
			// written without a layout manager.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION){
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null){
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCachedFile(String uri) {
		// True only with a bound cache service, a non-empty uri, and a file existing at the path
		// the service gives for it.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False without a service or playlist; otherwise Playlist.matches decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null){
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	private boolean isWifiOnly(){
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Returns true when there is no TelephonyManager or its phone type is anything other than
		// PHONE_TYPE_NONE, and false only for PHONE_TYPE_NONE.
		boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	private boolean canWriteSettings(){
		boolean result;
		// Settings.System.canWrite exists from API 23 (M).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			// Below API 23, we don't need to check.
			result = true;
		}
		return result;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Id 3 is the indeterminate progress dialog shown during a lookup. Cancelling it
			// cancels the task and removes the dialog, so the next showDialog(3) builds a fresh
			// one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				break;

			// Id 2 is the info dialog. Its view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				View view = inflater.inflate(R.layout.audio_track_info, null);
				this.trackInfoView = view;

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);

				builder.setView(view);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on each showDialog, so every showDialog(3) starts a new lookup for
		// pendingTrackItem, and every showDialog(2) refills the info view from the trackInfo
		// fields.
		switch (id) {
			case 3:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams fetch their page with HtmlFetchTask; other items read tags,
					// with AssetInfoTask for assets and StreamInfoTask otherwise. Each path ends
					// in showTrackInfo.
					if (item.type.isLiveStream()) {
						// hasNewBadHtml is false for a null uri or one equal to lastBadHtml; the
						// fetch is then skipped and empty info shown.
						if (hasNewBadHtml(item.uri)) {
							pendingTrackItem = item;

							HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									showTrackInfo(item, info, null);
								}

								@Override
								public void onError(String url, int code) {
									// Only codes -3 and -1 keep the url. Saved across recreation
									// under LastBad7Html.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
									showTrackInfo(item, ShoutcastInfo.empty(), null);
								}
							});
							this.trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty(), null);
						}
					} else {
						pendingTrackItem = item;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
                            public void onTrackInfo(TrackInfo info) { showTrackInfo(item, ShoutcastInfo.empty(), info); }
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							this.trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String assetDir = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (assetDir != null && !"".equals(assetDir)) {
									url = assetDir + "/" + url;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								// The removal and toast are posted, so they run after
								// onPrepareDialog returns.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(getApplicationContext(), R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							StreamInfoTask urlTask = new StreamInfoTask(listener);
							this.trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null){
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(getApplicationContext(), R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;

			case 2:
				if (this.showingTrackInfo && trackInfoView != null) {
				    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, status, description) shows its
					// heading, divider and text only when its field is non-empty, and hides all
					// three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
					} else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
				}
				break;

			default:
				break;
		}
	}

    private boolean hasNewBadHtml(String bad7Html) {
		// True only when the uri is non-null and differs from lastBadHtml. Example: with
		// lastBadHtml U, uri U gives false and uri V gives true.
		return (bad7Html == null || bad7Html == null || bad7Html.equals(lastBadHtml)) ? false : true;
	}

	/**
	 * Called from the lookup listeners. The dialog work is posted to the handler created with the
	 * activity, so it runs on the main thread. Artist, album and year come from tags, and
	 * are cleared when tags is null.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
		// Clearing these first means the dialog cancel handler and onSaveInstanceState no longer
		// see a lookup in progress.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null){
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");

					// ShoutcastInfo.empty() is compared by identity; that instance, or null, means
					// no stream data, so the title is the item's own and the status section is
					// empty.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()){
						trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					} else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A non-empty song title is appended below the item title after two
                            // line separators.
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status text stacks online or offline (status other than 0 counts as
                        // online), listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ?
                                    getString(R.string.metadata_status_online)
                                    :
                                    getString(R.string.metadata_status_offline))
                                + newline
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Tag fields become "" when no tags were read, which hides their sections in
                    // the dialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // New info always opens at the top; only a restored dialog keeps a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog for id 2, which copies these fields into
					// the view.
					showDialog(2);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}
}
