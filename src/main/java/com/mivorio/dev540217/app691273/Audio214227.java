/*
 * Shows a playlist of audio tracks and drives a bound AudioService from it: the control buttons
 * and context menu send intents to the service, and AudioServiceReceiver turns the service's
 * broadcasts back into seek bar, time, title and button updates, but only while the service holds
 * this screen's playlist. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved through Audio214227_PlaylistManager, whose broadcasts
 * swap in the new playlist and sync it into the service. Shuffle and repeat modes live in shared
 * preferences and are copied onto each playlist the manager delivers. Context menu actions also
 * fetch track info into a pair of dialogs, pass tracks to SetRingtoneService after two permission
 * gates, and steer the cache service. onStart binds the service and registers the receivers, and
 * onStop undoes both.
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
import android.content.res.Resources;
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
 * Registers itself as the click listener for the control buttons and as PlaylistAdapter's
 * row-click and context-menu listener, so row taps, long presses and button presses all land in
 * this one activity.
 */
public class Audio214227 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the legacy showDialog API: showing DIALOG_GETTING_TRACK_INFO is what starts a
	 * track info fetch in onPrepareDialog, and DIALOG_TRACK_INFO displays the fields that fetch
	 * filled in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Caller ids for the set-as-sound flow. Each one is passed as callerId to
	 * setRingtoneWithPermission, doubles as the runtime permission request code, and is mapped
	 * back to a RingtoneManager type in onRequestPermissionsResult or, after the settings screen,
	 * through onActivityResult.
	 */
	private static final int RESULT_SET_ASRINGTONE = 1;
	private static final int RESULT_SET_ASNOTIFICATIONSOUND = 2;
	private static final int RESULT_SET_ASALARMSOUND = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu adds each entry with the group as the action
	 * and the playlist position as the item id, and onContextItemSelected switches on the group to
	 * pick the action.
	 */
	private static final int MENUGROUP_SET_ASRINGTONE = 1;
	private static final int MENUGROUP_SET_ASNOTIFICATIONSOUND = 2;
	private static final int MENUGROUP_SET_ASALARMSOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENUGROUP_PLAYTRACK_STREAM = 14;
	private static final int MENUGROUP_PLAYTRACK_DOWNLOAD = 15;
	private static final int MENUGROUP_PAUSE_TRACK = 16;
	private static final int MENUGROUP_STOP_TRACK = 17;
	private static final int MENUGROUP_MARK_AS_UNPLAYED = 18;
	private static final int MENUGROUP_DELETE = 19;

	private static boolean initialized = true;

	/**
	 * Background colour from the toolbar swatch, applied to the bottom music controls row.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomLayout != null)
				bottomLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214227_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passed to StringUtils.getAppName when share text falls back to the app name.
	 */
	int shareIconRes = -1;

	/**
	 * Playback service reference, set in onServiceConnected and cleared in onDestroy, so most uses
	 * check it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Cache service reference set by cacheConnection; every use checks for null, and download and
	 * delete fall back to starting AudioCacheService with an intent when it is missing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. onServiceConnected may replace it with the service's own
	 * instance when they match, after which the adapter and the service change one shared object.
	 */
	private Playlist playlist;
	private PlaylistLoader trackLoader;
	private CacheStateTask cacheTask;

	/**
	 * Caller id and playlist index held across the permission dialogs and the system settings
	 * screen; -1 in either means nothing is pending. pendingResultCode holds the playlist index.
	 */
	private int pendingRequestCode = -1;
	private int pendingResultCode = -1;

	private SeekBar progressBar;
	private TextView currentTimeView, totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Tint colours for the control icons and labels; both are recomputed by applyToolbarColors in
	 * onCreate and whenever a toolbar swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the playback connection delivers the service; serviceBinding is set
	 * when bindService accepts the request. onStart binds only when both are false, and onStop
	 * unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gate both adding the matching context menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blinking current-time label, flipped on every blinkTimer tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted by the track info code
	 * run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Contents of the track info dialog. They are written by setTrackInfo and the result
	 * listeners, saved in onSaveInstanceState and restored in onCreate so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoAlbum, trackInfoArtist, trackInfoDescription, trackInfoShoutcast,
			trackInfoTitle, trackInfoYear;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view on save and reapplied by
	 * onPrepareDialog; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched, or null. It is saved with the instance state so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask infoTask;

	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio214227_activity_title);

		// Inflates the control row in the stub's place before the buttons below are looked up,
		// since they live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached because updatePlayPauseButtons toggles their
		// visibility on every state change; the other buttons only need their listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);

		indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null)
			indicatorButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change, which happens on every playback state broadcast.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Becomes true when the bundle holds an item whose info was still being fetched.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				haveTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the last title text so the controls show it before the service reports
			// again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			// Menu state: startProgress defers the refresh spinner until the menu exists,
			// needRefresh keeps the refresh item, and playlistExpandable picks the load and save
			// paths.
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Nothing should auto-play after creation; refreshList and onServiceConnected only start
		// track 0 when this is set.
		pendingRefresh = false;

		// A load or build starts only when the manager is idle; otherwise the manager's pending
		// broadcast delivers the playlist.
		if (!Audio214227_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214227_track_types, R.array.Audio214227_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 0 when a track info dialog was showing or being fetched,
				// otherwise 1000*60*60*24 = 86,400,000 ms. The answer arrives as a PLAYLIST_LOADED
				// or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistIfStale(showingTrackInfo || haveTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays (files, titles, descriptions, types) with the persisted shuffle and
				// repeat modes, and is shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio214227/playlist_691273_540217_214227";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
						R.array.Audio214227_track_files,
						R.array.Audio214227_track_titles,
						R.array.Audio214227_track_descriptions,
						R.array.Audio214227_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are recomputed from resources; after recreation they were
			// already restored from the bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio214227_track_types, R.array.Audio214227_track_files);
			}

			// The menu does not exist yet, so this only sets startProgress and onCreateOptionsMenu
			// shows the spinner later.
			if (Audio214227_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 selects the colours from the toolbar theme.
		applyToolbarColors(-1);

	}

	/**
	 * Works out two colours and tints the controls. accentColor is the override, or else the
	 * toolbar theme's text colour, or else keeps its previous value; inactiveColor is derived from
	 * it by ThemeUtils.getInactiveColor. Play, pause, prev, next and the three text labels take
	 * the accent, while shuffle and repeat start inactive until their update methods raise them.
	 */
	private void applyToolbarColors(int overrideColor) {
		if (overrideColor == -1) {
			int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleRes != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
		} else
			accentColor = overrideColor;
		inactiveColor = accentColor;

		int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleRes != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleRes), accentColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(accentColor);
		}
		TextView curTimeLabel = (TextView) findViewById(R.id.time_current);
		if (curTimeLabel != null) {
			curTimeLabel.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// While a fetch runs, cancelling the progress dialog stops it and forgets the
				// item; removeDialog discards the cached instance so the next request builds a
				// fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears the flag so onSaveInstanceState stops
								// recording it as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title falls back to R.string.track_has_no_title rather
					// than leaving the label blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));

				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View sep = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, separator and text together when its
				// value is null or empty, so an empty trackInfoArtist leaves no artist heading
				// behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (sep != null)
						sep.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (sep != null)
						sep.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading =  trackInfoView.findViewById(R.id.album_heading);
				sep = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (sep != null)
						sep.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (sep != null)
						sep.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading =  trackInfoView.findViewById(R.id.year_heading);
				sep = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (sep != null)
						sep.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (sep != null)
						sep.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading =  trackInfoView.findViewById(R.id.shoutcast_heading);
				sep = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (sep != null)
						sep.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (sep != null)
						sep.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading =  trackInfoView.findViewById(R.id.description_heading);
				sep = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (sep != null)
						sep.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog has laid out
							// the text it scrolls over.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (sep != null)
						sep.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Each showing of the progress dialog starts a new fetch for pendingItem; infoTask
			// holds it so the cancel listener and onDestroy can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream fetches server metadata unless its uri matches lastBadHtml. A match
				// shows the info at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						pendingItem = item;
						final MetadataResultListener listener = new MetadataResultListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
					// Asset path: with playlist.folder "tracks" and uri "a.mp3" the path is
					// "tracks/a.mp3"; a null or empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and the dialogs
							// are swapped by a posted AssetErrorRunnable, after onPrepareDialog
							// has returned.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new AssetErrorRunnable(this, item));
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch for, the dialog is taken down by a posted runnable instead
				// of from inside its own preparation.
				if (handler != null)
					handler.post(new NoPendingItemRunnable(this));
			}
		}
	}

	/**
	 * Result path for live streams. Clears the task and item at once, then posts the dialog swap
	 * through the main-thread handler, so it works whichever thread delivers the metadata.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from an item plus optional stream metadata. Real metadata (not null
	 * and not the shared empty instance, compared by identity) appends the song title after a
	 * blank line, e.g. "Radio" and "Song" give "Radio", newline, newline, "Song", and builds a
	 * block of online status (status non-zero), current and unique, peak and max listeners and
	 * bitrate, one per line. Otherwise the title is the item's and that block is empty. Artist,
	 * album and year are always blanked here, so callers set them afterwards.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Gets the tags the asset or url reader found. Runs on the main thread, so the dialogs are
	 * swapped at once; without tags the item's own title and description are shown.
	 */
	static final class TrackInfoResultListener implements TrackInfoListener {
		final Audio214227 activity;
		final AudioItem item;

		TrackInfoResultListener(Audio214227 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			// Clearing infoTask first means a later cancel or onDestroy does not touch a finished
			// task.
			activity.infoTask = null;
			activity.pendingItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// setTrackInfo blanks artist, album and year, so it must run before the tags are
			// copied in; a null info leaves them blank.
			activity.setTrackInfo(item, ShoutcastInfo.empty());
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			}
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when the asset cannot be opened for its tags: the info shows the item's own title and
	 * description.
	 */
	static final class AssetErrorRunnable implements Runnable {
		final Audio214227 activity;
		final AudioItem item;

		AssetErrorRunnable(Audio214227 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.setTrackInfo(item, ShoutcastInfo.empty());
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	// Posted when the progress dialog has no item to fetch for: it is taken down with a message.
	static final class NoPendingItemRunnable implements Runnable {
		final Audio214227 activity;

		NoPendingItemRunnable(Audio214227 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;
	}

	/**
	 * Written and read from different threads, hence volatile; saved and restored with the
	 * instance state. When it equals a live stream's uri, onPrepareDialog skips the metadata
	 * fetch.
	 */
	volatile String lastBadHtml;
	private boolean isDifferentFromLast(String html) {
		// True only for a non-null string that differs from lastBadHtml; null never counts as
		// different.
		boolean diff = html != null && !html.equals(lastBadHtml);
		return diff;
	}

	/**
	 * Mirror of the title label's text, written by setTitleText, saved in the bundle and compared
	 * against R.string.no_track by the service receiver.
	 */
	String statusText;
	/**
	 * Builds share text for one item. A titled item gets artist, album and year in brackets,
	 * skipping empty ones: title "Song", artist "A", year "1999" gives "Song (A, 1999)", and album
	 * "B" alone gives "Song (B)". Remote items then get a space and their uri. An untitled item
	 * shows its uri, a null item an empty string, and the result is always passed through the
	 * R.string.listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else
					text = "";
			} else {
				String artist = item.artist;
				String album = item.album;
				String date = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				if (haveArtist || haveAlbum || haveDate) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveDate)
							text += ", " + date;
					} else if (haveAlbum) {
						text += album;
						if (haveDate)
							text += ", " + date;
					} else if (haveDate)
						text += date;
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
		} else
			text = "";

		text = this.getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Lowercases the base name and appends a suffix: "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Display name for a RingtoneManager sound type, used in error toasts; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Counts a missing TelephonyManager as having a phone radio; only PHONE_TYPE_NONE means no
	 * radio, which blocks the ringtone entry and ringtone requests.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Last step of the set-as-sound flow, reached after both permission gates. Checks in order
	 * that external storage is mounted, a playlist exists, the index is valid, the item is not a
	 * live stream and, for ringtones, that the device has a phone radio; the first failure shows a
	 * toast. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int playlistIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First permission gate. Stores the caller id and index, then asks for confirmation; OK opens
	 * the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches to resume the flow. Any other button or a cancel clears the pending
	 * values, so an abandoned request cannot fire later.
	 */
	private void requestWriteSettingsPermission(final int callerId, int playlistIndex) {
		pendingRequestCode = callerId;
		pendingResultCode = playlistIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonid) {
						switch (buttonid) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intentSettings = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intentSettings.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
								startActivityForResult(intentSettings, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingResultCode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingResultCode = -1;
					}
				}
		);
	}

	/**
	 * Second permission gate, for external storage. The pending values are set first because the
	 * answer arrives later in onRequestPermissionsResult, which needs the index. When permission
	 * is already granted the caller id is mapped to its sound type at once and the pending values
	 * are cleared; an unknown caller id only clears them.
	 */
	private void setRingtoneWithPermission(final int callerId, int playlistIndex) {
		pendingRequestCode = callerId;
		pendingResultCode = playlistIndex;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the user confirms first; the request code sent is
			// pendingRequestCode, which equals callerId here.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonid) {
								switch (buttonid) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio214227.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;

									default:
										pendingRequestCode = -1;
										pendingResultCode = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingResultCode = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						callerId);
			}
		} else {
			switch (callerId) {
				case Audio214227.RESULT_SET_ASRINGTONE:
					setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case Audio214227.RESULT_SET_ASNOTIFICATIONSOUND:
					setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case Audio214227.RESULT_SET_ASALARMSOUND:
					setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingResultCode = -1;
		}
	}

	/**
	 * The request code is the caller id from setRingtoneWithPermission, so each case maps to one
	 * sound type and uses the stored index. An empty result array, as when the request is
	 * interrupted, or a denial does nothing; the pending values are cleared in every case,
	 * including the superclass one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case RESULT_SET_ASRINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RESULT_SET_ASNOTIFICATIONSOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RESULT_SET_ASALARMSOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingResultCode = -1;
	}

	/**
	 * Before API 23 (M) there is no write-settings permission to check, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingResultCode != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingResultCode);
			} else
				pendingRequestCode = pendingResultCode = -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both playlists, updates the indicator, persists it and toasts. The
	 * service's playlist is reshuffled only when there is no local playlist or its order differs
	 * from the local one, so when both fields hold the same object after onServiceConnected it is
	 * not shuffled twice. The mode is stored by enum name under PLAYLIST_MODE, which
	 * getShuffleMode reads back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null
					|| !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern for repeat: service, local playlist, indicator, then the enum name under
	 * REPEAT_MODE for getRepeatMode; a null or empty msg skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * SHUFFLE only switches the tint to accentColor and keeps the current drawable; every other
	 * mode resets the shuffle drawable and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both of these ending in accentColor because the last
	 * setColorFilter call wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share one listener, so callers tell them apart by the button id; a cancel goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder ab =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
		ab.create().show();
	}

	/**
	 * Pause is shown only while playing and the service holds this playlist; otherwise play is
	 * shown, so playback of another playlist leaves this screen's play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the bound service's playlist matches this one; it does not check that playback is
	 * running. The receivers, the seek bar and prev/next all use it to decide whether service
	 * state belongs to this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean serviceHasThisPlaylist = audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
		return serviceHasThisPlaylist;
	}

	/**
	 * True only with a bound cache service and a non-empty uri whose file, at the path the cache
	 * service reports, exists. CacheStateTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Points the service at a new playlist without losing its place. With no service playlist it
	 * simply takes the new one; a different one that does not match leaves everything unchanged.
	 * Otherwise the position is the service's index when that still names the playing item, else
	 * the playing item's index in the new list, found by item then by uri, or -1 when nothing
	 * plays. Example: service index -1, playing item at 5 in the new list, so index 5 is set.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							position = newPlaylist.indexOf(track);
							if (position == -1)
								position = newPlaylist.indexOfUri(track.uri);
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText so it is saved with the instance state.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Turns service broadcasts into control updates, dropping all of them while the service holds
	 * another playlist. STATE_CHANGED carries a PlaybackState name, which valueOf needs to be
	 * exact; the state drives the buttons, seek bar and blink timer, then the list is redrawn so
	 * rows show it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					// updateSeekBar also restarts the once-a-second progress polling.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// The current time blinks from here until a Playing, Stopped or Preparing
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Resets progress to 0:00; the title is blanked unless it already reads
					// no_track.
					case Stopped:
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					// Shows the new title and the pause button before playback actually starts,
					// and resets the time.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}

				RecyclerView.Adapter playlistViewAdapter = playlistView.getAdapter();
				if (playlistViewAdapter != null)
					playlistViewAdapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
				// progressBar is null after onStop until updateSeekBar finds it again, so position
				// broadcasts in that gap are skipped.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text received while stopped becomes blank
				// unless the label already reads no_track, e.g. label "Song", state Stopped, new
				// text "Next" gives "".
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					title = "";
				setTitleText(title);
			} else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes playlists from the playlist manager. LOADED and EXPANDED both swap in the manager's
	 * current playlist with the persisted modes, sync it into the service and redraw; LOADED also
	 * saves it and resumes blinking when paused, EXPANDED stops the refresh spinner. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap, because it compares the service's playlist with the old
				// local one.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Modes are read from preferences before the new playlist is assigned and are
				// copied onto it, so the user's choice replaces whatever modes the delivered
				// playlist carried.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio214227_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager reported no loaded playlist, so an expansion is started instead.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio214227_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to offer.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name; statuses other than
				// ERROR_EXPANDING leave the spinner as it is.
				String status = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Chosen from resources in onCreate or restored from the bundle; decides whether the playlist
	 * goes through the manager's load, save and expand paths.
	 */
	private boolean playlistExpandable;

	/**
	 * The playlist travels through the manager's static current playlist, not the intent, so it is
	 * set before the SAVE service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.action.SAVE",
				null, this, Audio214227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214227_playlist.json");
		Audio214227_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as its max age; the
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.action.LOAD",
				null, this, Audio214227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214227_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * On connect, takes the service from the binder and reconciles playlists: a non-empty service
	 * playlist that matches replaces the local one, so adapter and service share one instance; a
	 * non-empty one that does not match is left alone; an empty or missing one receives the local
	 * playlist. In the first and last cases playback starts at position 0 with auto-play off.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Restores the paused blink if the service was already paused when the screen came
			// back.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh plays track 0 only now that the service has its playlist.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;

		}
	};

	/**
	 * Once connected, the cache service is asked to load this screen's cache file,
	 * "Audio214227_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.requestLoad("Audio214227_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; started on pause,
	 * stopped when playback plays, stops or prepares.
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
		}});

	/**
	 * Polls the service once per second and reschedules itself only while it plays, so polling
	 * ends by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition;
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding records whether bindService accepted the request, so a second onStart
		// before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			serviceBinding = bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, filter);
				}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(ringtoneReceiver, filter);
				}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, filter);
				}
		}

		updateSeekBar();
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. With the service on this
	 * playlist the bar is enabled; once prepared it takes the duration as maximum, shows position
	 * and total (each -1 shown as 0:00) and starts polling if playing. A null titleView, as left
	 * by onStop or playTrackAt, makes it rewrite the title from the service. Otherwise the bar is
	 * disabled.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int seekPosition;
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				} else {
					progressBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still holds this playlist; the
				// time label follows the drag even when no seek is sent.
				progressBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser)
							{
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTimeText(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) { }

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) { }

						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds and unregisters. Clearing titleView and progressBar makes the next
	 * onStart look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio214227_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		// Records the list scroll position and current track each time the screen leaves the
		// foreground.
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return to a stopped screen with an expandable playlist, EXPANDED status re-runs the
	 * expansion and SAVED status asks for a load with the one-day limit; other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio214227_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylistIfStale(1000 * 60 * 60 * 24); // 1 24-hour day
		}
	}

	/**
	 * Every key here is read back in onCreate. The dialog's scroll offset is taken from the live
	 * view only while it is showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Set while a configuration change retains this activity's state.
	private boolean configChanging;

	/**
	 * Negative positions, such as -1, are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio())
				menu.add(MENUGROUP_SET_ASRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENUGROUP_SET_ASNOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENUGROUP_SET_ASALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * When true, the next onServiceConnected or refreshList starts track 0 and clears it.
	 */
	private boolean pendingRefresh;

	/**
	 * Starts playback of a row. The index is set on the local playlist, but the item is looked up
	 * through the adapter, and nothing is sent without both an item and a service. The service
	 * takes this playlist and gets a play intent with TRACK_INDEX; titleView is cleared so
	 * updateSeekBar rewrites the title, and when the service is not bound it is bound with the
	 * same intent, whose onServiceConnected then refreshes the controls.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding |= bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reads the parent activity class names from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = this.getResources();
		String[] classNames =
				resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Button dispatch. Prev and next go to the service when it holds this playlist; otherwise they
	 * only move the local current index and redraw, without playing. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
	 * with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts from the playlist's
					// current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Share is pinned as an action when shareMenuVisible is set, otherwise removed. The refresh
	 * item is kept only when needRefresh is set, and a spinner deferred through startProgress is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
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

		// Show the refresh action only when the playlist can be refreshed.
		if (needRefresh)  {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Share builds text from the prepared service (its now-playing text plus a remote item's uri),
	 * else from the playlist's current item, else from the app name. Refresh saves the list
	 * position and re-expands the playlist. Repeat items need a playlist to be handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 &&
							!text.equals(getString(R.string.no_track)))
						nowPlayingText = this.getString(R.string.listening_to, text);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					String nowPlayingTitle = buildNowPlayingText(audioItem);
					nowPlayingText = nowPlayingTitle;
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = this.getString(R.string.listening_to, StringUtils.getAppName(this, shareIconRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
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
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio item that matches the persisted shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int childId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					childId = R.id.shuffle_mode_off;
				else
					childId = R.id.shuffle_mode_on;
				MenuItem shuffleChildItem = shuffleMenu.findItem(childId);
				if (shuffleChildItem != null)
					shuffleChildItem.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatItem = repeatMenu.getSubMenu();
			if (repeatItem != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int childId;
				switch (repeatMode) {
					case OFF:
						childId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						childId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						childId = R.id.repeat_mode_all;
						break;

					default:
						childId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatChildItem = repeatItem.findItem(childId);
				if (repeatChildItem != null)
					repeatChildItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context actions, keyed by group id with the row position as item id; id -1 goes to the
	 * superclass. The three sound entries pass the write-settings gate first, then
	 * setRingtoneWithPermission's storage gate. Pause, stop and mark-as-unplayed touch playback
	 * only when the row is the current track of the service's playlist. Download actions skip live
	 * streams and items that are not downloadable.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// Context menu item ids are playlist positions.
			switch (item.getGroupId()) {
				case MENUGROUP_SET_ASRINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(RESULT_SET_ASRINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(
									RESULT_SET_ASRINGTONE, trackIndex);
						}
					}
					break;

				case MENUGROUP_SET_ASNOTIFICATIONSOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(
									RESULT_SET_ASNOTIFICATIONSOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(
									RESULT_SET_ASNOTIFICATIONSOUND, trackIndex);
						}
					}
					break;

				case MENUGROUP_SET_ASALARMSOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(
									RESULT_SET_ASALARMSOUND, trackIndex);
						} else {
							requestWriteSettingsPermission(
									RESULT_SET_ASALARMSOUND, trackIndex);
						}
					}
					break;

				// Share text for a row comes from buildNowPlayingText; a null item or playlist
				// shows a toast and nothing is sent.
				case MENUGROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0)
									nowPlayingText = this.getString(
											R.string.listening_to,
											StringUtils.getAppName(this, shareIconRes));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

				case MENUGROUP_PLAYTRACK_STREAM:
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENUGROUP_PLAYTRACK_DOWNLOAD:
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENUGROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingItem must be set before showDialog: onPrepareDialog reads it
							// to start the fetch, and a null item ends in the
							// unable_to_get_track_info toast.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Pause and stop send their action only when this row is the service's current
				// track, after setting startPosition 0 and auto-play off.
				case MENUGROUP_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENUGROUP_STOP_TRACK:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENUGROUP_MARK_AS_UNPLAYED:
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean changed = false;
						int oldPosition = trackIndex;
						// The current track is also rewound to 0; any other row only has its
						// cached size reset, which needs the cache service.
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(oldPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemSize(
										playlist.getUri(oldPosition),
										0);
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(
									playlist.getUri(oldPosition),
									0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENUGROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The bound cache service downloads directly; without it a DOWNLOAD
							// intent carries the uri and AUTOPLAY true.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else {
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

				case MENUGROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else {
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				case MENUGROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; there is no intent path for it.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;

				case MENUGROUP_DELETE:
					// Delete removes the cached copy by uri, through the bound service or a DELETE
					// intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Set when the refresh spinner was requested before the menu item existed; saved in the
	 * bundle.
	 */
	private boolean startProgress;
	/**
	 * The refresh menu item, or null when the menu has not been created or needRefresh removed the
	 * item.
	 */
	private MenuItem refreshItem;

	/**
	 * Keeps the refresh item in the options menu; set in onCreate for expandable playlists and
	 * saved in the bundle.
	 */
	private boolean needRefresh;

	private void startRefreshAnimation() {
		// Show progress on the refresh action, or defer until the menu item exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	/**
	 * Starts a full expansion in the playlist manager. The manager's current playlist is seeded
	 * with one built from the same path and modes, and the intent carries the four resource array
	 * ids, the same JSON file name LOAD and SAVE use, and SAVE_AFTER_EXPANDING. The answer is a
	 * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214227.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio214227_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio214227/playlist_691273_540217_214227";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio214227_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio214227_track_files);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio214227_track_titles);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio214227_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio214227_track_types);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214227_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Clears startProgress too, so a later onCreateOptionsMenu does not bring the spinner back.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgress = false;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible and -1 is reported) and,
	 * with a playlist, its playback state name and current index in this activity's preferences;
	 * refreshList reads listIndex back.
	 */
	private void savePosition() {
		if (layoutManager == null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Attaches an adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. With pendingRefresh set and a service bound, track 0 starts when the service is
	 * stopped, or paused on another playlist, and the flag is cleared.
	 */
	private void refreshList() {
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio214227);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (pendingRefresh && playlist != null && audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.matches(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrackAt(0);
			pendingRefresh = false;
		}
	}

	/**
	 * Preferences win, with OFF as the default when nothing is stored, so the playlist and service
	 * fallbacks apply only when preferences are unavailable. A stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName =
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName =
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio214227 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, comparing against the empty item
					// means no row counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.Status state = cacheItem.status;
								if (canDownload && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri, false, false);
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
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
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageAvailable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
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
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
