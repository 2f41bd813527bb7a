/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, shows a play bar with
 * transport buttons, a seek bar and time labels, and turns user actions into action intents
 * started on a bound AudioService. The playlist is either built on the spot from resource arrays
 * in onCreate or, when expandable, loaded or expanded by Audio214229_PlaylistManager. That
 * manager's broadcasts reach PlaylistManagerReceiver, which swaps in the new playlist, syncs it
 * into the service and refreshes the adapter. Playback broadcasts reach AudioServiceReceiver,
 * which updates the title, buttons, seek bar and blinking time only while the service plays this
 * same playlist. Shuffle and repeat modes are kept in shared preferences and copied to both
 * playlists, and the service binding and receivers are set up in onStart and released in onStop.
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
import android.content.res.TypedArray;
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

public class Audio214229 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog. Id 2 is the filled track-info dialog and id 3 is the
	 * indeterminate progress dialog shown while the track's metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Codes 1 to 3 serve as runtime-permission request codes and as the pendingPermissionRequest
	 * value that requestWritePermissionAndSet and onRequestPermissionsResult map to a
	 * RingtoneManager type. Code 50 is only used for the result of the system write-settings
	 * screen.
	 */
	private static final int REQ_RINGTONE = 1;
	private static final int REQ_NOTIFICATION = 2;
	private static final int REQ_ALARM = 3;
	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the playlist index. onCreateItemContextMenu adds only groups 1, 2, 3, 4 and 6; the
	 * other groups are handled there if a menu item carries them.
	 */
	private static final int CONTEXT_RINGTONE_ID = 1;
	private static final int CONTEXT_NOTIFICATION_ID = 2;
	private static final int CONTEXT_ALARM_ID = 3;
	private static final int CONTEXT_SHARE_ID = 4;
	private static final int CONTEXT_TRACK_INFO_ID = 6;
	private static final int CONTEXT_PLAY_AND_DOWNLOAD = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY_ID = 14;
	private static final int CONTEXT_SELECT_ID = 15;
	private static final int CONTEXT_PAUSE_ID = 16;
	private static final int CONTEXT_STOP_ID = 17;
	private static final int CONTEXT_FROM_START_ID = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
	 * under the "material" theme name.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Filled in by onCreateOptionsMenu when refreshNeeded keeps the refresh item. It stays null
	 * until then, which is why showRefreshAction falls back to setting refreshPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed. onCreateOptionsMenu replays it, and
	 * it survives rotation through the "StartProgressWhenActionReady" key.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true when the playlist has
	 * to be expanded by the manager.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Set by playerConnection once connected. bindingStarted records that bindService was
	 * accepted, so onStart does not bind twice and onStop unbinds even if the connection never
	 * arrived.
	 */
	private boolean serviceBound;
	private boolean bindingStarted;
	/**
	 * Null until playerConnection connects, and set back to null in onDestroy. Most uses check it
	 * before dereferencing.
	 */
	private AudioService audioService;
	
	private int toolbarColor;
	private static boolean autoPlayEnabled = true;
	int toolbarThemeIndex = -1;
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors. The primary color tints the buttons, texts and active mode
	 * indicators, and the secondary color tints the inactive indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private String statusText;
	/**
	 * The request code and playlist index waiting across a permission or settings round trip. A
	 * value of -1 in either field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance in
	 * playerConnection, or by the manager's instance in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, refreshPlaylistView or the service connection plays track 0 once both a playlist
	 * and a service are present, and then clears the flag.
	 */
	private boolean playlistRestorePending;
	
	/**
	 * Inflated by onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * These strings are filled by setTrackInfo or by the TrackInfoListener and saved in instance
	 * state, so the info dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description. onPrepareDialog restores it with a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched and the task fetching it. Both are cleared when the
	 * result arrives, and the task is cancelled if the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackTask;
	/**
	 * URI of the last live stream whose metadata lookup gave no result. isDifferentFromLastBad
	 * uses it so the same URI is not looked up again. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private AudioServiceReceiver audioReceiver;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader cacheStatus;
	private CacheSyncTask cacheSyncTask;
	
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	
	private boolean hasBeenPaused;
	/**
	 * Display rotation captured in onCreate. It stays -1 if no display is available.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A background of -1 leaves the play bar color as it is. The text color is passed on to
	 * applyThemeColors, where -1 means using the toolbar theme's text color instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int text)
	{
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout playBar = (LinearLayout) findViewById(R.id.music_controls);
			if (playBar != null)
			{
				playBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(text);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return "" + getResources().getString(R.string.Audio214229_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent is reachable under the "material" theme name.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// SETUP CONTENT VIEW AND TOOLBAR
		super.onCreate(savedInstanceState);
		// super.onCreate is expected to have set the content view through the setContentView()
		// override, so the views looked up below exist.
		setToolbarTitle(R.string.Audio214229_activity_title);

		// CONFIGURE VIEWS
		boolean showingInfo = false;
		
		// Get music controls, configure
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null)
		{
			// The music_controls stub is replaced by the play bar layout. setInflatedId(-1) gives
			// the inflated root no id (View.NO_ID).
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(-1);
			View ctlsView = controlsView.inflate();
			if (ctlsView == null)
			{
				controlsView.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up lazily and cached in fields. updatePlayPauseButtons repeats the
		// lookup while they are still null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)	findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevBtn = (ImageButton)	findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}
		
		ImageButton nextBtn = (ImageButton)	findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)	findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; there is no null check here. setHasFixedSize
		// tells RecyclerView that adapter changes do not change its own size, so it can skip
		// re-measuring itself.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// If we previously saved state, restore it
		if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState wrote. showingInfo becomes true if the info dialog
			// was open or a lookup was still pending. That choice later sets the max age passed to
			// loadPlaylistService.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingInfo || showingTrackInfo;
			// The key must stay "LastBad7Html" to match onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = showingInfo || (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// setTitleText also stores the text back into statusText, so it is saved again on the
			// next rotation.
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			
			// Read here, these three flags override the values onCreate would otherwise derive
			// from resources in the restart branch.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared on every create, so a restore has to be requested again after recreation.
		playlistRestorePending = false;
		
		// The manager reports whether a playlist load is in progress. If none is, the playlist is
		// built fresh; otherwise the activity waits for the manager's broadcasts.
		if (!Audio214229_PlaylistManager.isLoading(this))
		{
			// This is a first load and we're starting fresh. No saved playlist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214229_track_types, R.array.Audio214229_track_files);
			
			// An expandable playlist is produced by the manager service, and refreshNeeded keeps
			// the refresh item visible for it. A non-expandable one is built synchronously below.
			if (playlistExpandable)
			{
				// With nothing to restore, the max age is 86400000 ms (24 hours). When an info
				// dialog or lookup is being restored, the max age is 0.
				boolean loadPlaylist = !(showingInfo);
				
				refreshNeeded = true;
				
				// Enqueue a task to load the playlist 
				loadPlaylistService(loadPlaylist ? 86400000L : 0L);
			}
			else
			{
				// Create Expander and expand playlist on this thread
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path is set in expandPlaylist, so both ways of building the playlist
				// point at the same location.
				expander.path = "Audio214229/playlist_691273_540217_214229";
				// fromResources returns the expander that is used from here on, fed by the files,
				// titles, descriptions and types arrays. These arrays are expected to line up
				// index by index.
				expander = expander.fromResources(this,
					R.array.Audio214229_track_files,
					R.array.Audio214229_track_titles,
					R.array.Audio214229_track_descriptions,
					R.array.Audio214229_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The modes come from shared preferences, so a rebuilt playlist keeps the user's
				// last shuffle and repeat choice.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				// Set playlist
				playlist = expander.build();
				
				// On the first call this creates the adapter; later calls only swap the playlist.
				refreshPlaylistView();
			}
		}
		else
		{
			// This is a restart. We have a saved playlist.
			
			// Reload parameters which must be preserved
			if (savedInstanceState == null)
			{
				// We have no saved state, so update params from resources
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio214229_track_types, R.array.Audio214229_track_files);
				// Without saved state there is no stored flag, so whether the refresh item is
				// shown follows whether the playlist is expandable.
				refreshNeeded = playlistExpandable;
			}
			
			// While the manager is still expanding, progress is shown. If the menu is not built
			// yet, showRefreshAction only sets refreshPending, and onCreateOptionsMenu shows it
			// later.
			if (Audio214229_PlaylistManager.isExpanding(this))
			{
				// Show progress while we wait for it to load
				showRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);
		
	    // Initialize rotation tracker
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    {
		    // Records the starting rotation in lastRotation.
		    lastRotation = display.getRotation();
	    }
		
		// The -1 makes applyThemeColors take its colors from the toolbar theme, before any palette
		// swatch arrives through onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only while a lookup is pending. onCreate reads the "GettingTrackInfo" key back
		// and gets null when it is absent.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is taken from the live view only while the dialog shows. Otherwise the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		// Saves the refresh and expandability flags under the keys onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The system write-settings screen reports through code 50. Its result code is not used;
		// canWriteSettings is checked again instead.
		switch (requestCode)
		{
			case REQ_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// If the user granted write settings and a request is still pending, the flow
					// continues with the storage permission step. If not, the pending request is
					// dropped. Every request code is also passed on to super.
					if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1))
					{
						requestWritePermissionAndSet(pendingPermissionRequest, pendingPermissionArg);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Show share button on action bar and set icon
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Handle refresh menu item
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked radio entry follows the preferences. Any
		// shuffle mode other than SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
	
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int id;
				// A mode without a matching entry checks the "off" entry.
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
						
				}
				MenuItem submenuItem = submenu.findItem(id);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// With a prepared service, the message is built from its now-playing text,
				// skipping the "no track" placeholder, and the URI of a remote current item is
				// appended after a space. Otherwise the playlist's current item is described. If
				// the message is still empty, it names the app.
				String message = "";
	
				if ((audioService != null) && audioService.isPrepared())
				{
					String track = audioService.getNowPlayingText();
					if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, track);
					}
					
					AudioItem current = audioService.getCurrentItem();
					if ((current != null) && (current.isRemote()))
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += current.uri;
					}
				}
				else if (playlist != null)
				{
					// An index of -1 means no track is selected.
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						message = describeItem(playlist.getCurrentItem());
					}
				}
				
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, StringUtils.getAppName(this, toolbarThemeIndex));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
	
				handled = true;
				break;
			}
	
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as an action intent to the service's own class, not as a direct
					// call.
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
	
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The scroll position and current track are saved before expanding. expandPlaylist
				// then shows progress until the manager answers.
				savePlaylistState();
				
				expandPlaylist();
	
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
	
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
	        // Repeat choices apply only once a playlist exists. Without one, handled stays false
	        // and super gets the item.
	        case R.id.repeat_mode_off:
        	{
        		if (playlist != null)
        		{
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
        		}
        		break;
        	}
	        case R.id.repeat_mode_single:
        	{
        		if (playlist != null)
        		{
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
        		}
        		break;
        	}
	        case R.id.repeat_mode_all:
        	{
        		if (playlist != null)
        		{
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
        		}
        		break;
        	}

			case R.id.goto_current_track:
			{
				// This item only shows a toast and does not scroll the list.
				Toast.makeText(Audio214229.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		
		// Items not handled above are passed to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the list position and current track on every pause. refreshPlaylistView reads them
		// back.
		savePlaylistState();
		
		hasBeenPaused = false;
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 map to the ringtone, notification and alarm types. When the permission
			// is granted, the sound is set for the index held in pendingPermissionArg.
			case REQ_RINGTONE:
			{
				// An empty grantResults means the request was interrupted, and it is treated like
				// a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case REQ_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case REQ_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Both pending fields are cleared for every request code, including codes handed to super.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play)
		{
			// Hands the local playlist to the service and restarts at position 0. The track index
			// is the playlist's current index, or 0 without a playlist; the player type is 0.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				startService(i);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, the previous action goes to the service.
			// Otherwise only the local selection moves and the rows are redrawn, with no playback.
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev. The local advance is marked MANUAL.
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			
			// Any mode other than SEQUENTIAL counts as shuffle on, so a click turns it off.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Turn shuffle on
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// Turn shuffle off
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			// Each click moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
			// then OFF again, and shows a toast naming the new mode.
			switch (repeatMode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// For items built in onCreateItemContextMenu, the group id is the CONTEXT_* action and the
		// item id is the playlist index. An id of -1 goes straight to super.
		boolean handled = true;
		
		int id = item.getItemId();
		
		if (id != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				case CONTEXT_PLAY_ID:
				{
					// Play and select both start the chosen index through playTrack.
					playTrack(id);
					break;
				}
				
				case CONTEXT_SELECT_ID:
				{
					playTrack(id);
					break;
				}
				
				case CONTEXT_PAUSE_ID:
				{
					// Pause applies only when the service plays this playlist and the chosen row
					// is its current track; other rows are ignored. Auto-play is switched off
					// before the pause intent is sent.
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(id))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				}
				
				case CONTEXT_STOP_ID:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.matches(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(id))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(i);
							}
						}
					}
					break;
				}
				
				case CONTEXT_FROM_START_ID:
				{
					// For the track now playing, playback seeks to 0 and the cached size is reset.
					// For any other track, only the cached size is reset, which needs a bound
					// cache service. The rows are redrawn only if one of these happened.
					if ((audioService != null) && (playlist != null))
					{
						boolean listChanged = false;
						
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getUri(id), 0);
							}
							listChanged = true;
						}
						else if (cacheService != null)
						{
							// Reset streamed size of duration to zero, forcing it to stream from the beginning
							cacheService.setItemSize(playlist.getUri(id), 0);
							listChanged = true;
						}
						
						if (listChanged)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				
				case CONTEXT_TRACK_INFO_ID:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							
							// Stores the item and opens the progress dialog. onPrepareDialog for
							// id 3 then starts the lookup.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
					break;
				}
				
				case CONTEXT_SHARE_ID:
				{
					// Shares the described row as plain text, falling back to the app name if the
					// description is empty. Missing playlists or items give a toast instead.
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String message = describeItem(audioItem);
								
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, StringUtils.getAppName(this, toolbarThemeIndex));
								}
								
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio214229.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				
				case CONTEXT_RINGTONE_ID:
				{
					// Setting a sound takes two steps: the write-settings grant, which goes
					// through the system screen and resumes in onActivityResult, and then the
					// storage permission in requestWritePermissionAndSet.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestWritePermissionAndSet(REQ_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(REQ_RINGTONE, id);
						}
					}
	                break;
				}
				
				case CONTEXT_NOTIFICATION_ID:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestWritePermissionAndSet(REQ_NOTIFICATION, id);
						}
						else
						{
							requestWriteSettingsPermission(REQ_NOTIFICATION, id);
						}
					}
	                break;
				}
				
				case CONTEXT_ALARM_ID:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestWritePermissionAndSet(REQ_ALARM, id);
						}
						else
						{
							requestWriteSettingsPermission(REQ_ALARM, id);
						}
					}
	                break;
				}
				
				case CONTEXT_PLAY_AND_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						// Only downloadable items that are not live streams qualify. The third
						// argument of download is true here and false for CONTEXT_DOWNLOAD,
						// matching the AUTOPLAY extra of the intent fallback.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Without a bound cache service, the request goes to
								// AudioCacheService as a DOWNLOAD intent.
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case CONTEXT_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case CONTEXT_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							// Deletes the cached copy through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case CONTEXT_STOP_DOWNLOAD:
				{
					// Cancelling a download needs the bound cache service; there is no intent
					// fallback.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				
				default:
				{
					// Groups not listed above are passed to super.
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancels a running metadata task with interruption and drops the item, so no dialog is
		// shown for a destroyed activity.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		
		pendingTrackItem = null;
		
		// The blink timer is stopped here. The service binding itself is released earlier, in
		// onStop.
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
		
		audioService = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialogs opened through showDialog pass through here on each show. Id 2 fills its views
		// from the trackInfo fields, and id 3 starts the lookup.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Depends on trackInfoView having been inflated by onCreateDialog for id 2.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// For each optional field, the heading, divider and text appear together when
					// the value is non-empty and are all set to GONE otherwise. Album, year,
					// shoutcast and description below follow the same rule.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descHeading != null)
						{
							descHeading.setVisibility(View.VISIBLE);
						}
						if (descLine != null)
						{
							descLine.setVisibility(View.VISIBLE);
						}
						if (descTextView != null)
						{
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the description text is laid
							// out. ScrollView.scrollTo clamps to the content height, so scrolling
							// earlier could land short.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHeading != null)
						{
							descHeading.setVisibility(View.GONE);
						}
						if (descLine != null)
						{
							descLine.setVisibility(View.GONE);
						}
						if (descTextView != null)
						{
							descTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				// Copied into a final local so the listeners below keep the item even after the
				// field is cleared.
				final AudioItem item = this.pendingTrackItem;
				if (item != null)
				{
					// For live streams, the stream's metadata page is fetched unless this same URI
					// failed last time, in which case empty info is shown at once.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							// Start searching for track info asynchronously
							HtmlFetchTask.ResultListener metadataListener = new HtmlFetchTask.ResultListener()
							{
								@Override
								public void onResult(ShoutcastInfo info)
								{
									// A null result, or the shared empty instance, marks the URI
									// as bad so the next lookup of it is skipped.
									if ((info == null) || (info == ShoutcastInfo.empty()))
									{
										lastBadHtml = item.uri;
									}
									
									showTrackInfoDialog(item, info);
								}

								@Override
								public void onError(String url, int code)
								{
									// A failed lookup is no status, as a null result is.
									onResult(null);
								}
							};
							
							pendingTrackItem = item;
							// The task is kept in pendingTrackTask so that cancelling the progress
							// dialog or destroying the activity can cancel it.
							HtmlFetchTask task = new HtmlFetchTask(metadataListener);
							pendingTrackTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							// No need to search. Use blank shoutcast info for display
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// For non-live items, the listener fills the fields directly and replaces
						// the progress dialog with the info dialog.
						TrackInfoListener urlListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								String title = (info != null) ? info.title : null;
								String album = (info != null) ? info.album : null;
								String artist = (info != null) ? info.artist : null;
								String year = (info != null) ? info.year : null;
								pendingTrackTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
								
								// Falls back to the item's own title when the metadata has none.
								// The shoutcast block is cleared, and the description comes from
								// the item.
								trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO_ID);
							}
						};
						
						// Assets are opened with AssetManager.openFd under the playlist folder.
						// For example, folder "music" and URI "a.mp3" open "music/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(urlListener);
							pendingTrackTask = task;
							try
							{
								String uriStr = item.uri;
								
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									uriStr = folder + "/" + uriStr;
								}
								
								AssetFileDescriptor fd = getAssets().openFd(uriStr);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								// If the file cannot be opened, the dialog shows the item's basic
								// info. The change is posted to the handler so it runs after
								// onPrepareDialog returns.
								e.printStackTrace();
								
								// No luck finding URI? Use basic info for display.
								pendingTrackTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfoDialog(item, null);
										}
									});
								}
							}
						}
						else
						{
							// Remote non-live items are read by StreamInfoTask from their URI.
							StreamInfoTask task = new StreamInfoTask(urlListener);
							pendingTrackTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// No item? No worries. Just dismiss dialog.
					if (handler != null)
					{
						// With no item to look up, the progress dialog is removed by a posted
						// runnable rather than while it is still being prepared.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Keeps the inflated view in trackInfoView for onPrepareDialog and
				// onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a closed
				// dialog is not restored after rotation.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				// The progress dialog cancels the pending task only if one exists. removeDialog
				// discards it, so the next showDialog creates a fresh one.
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				
		        dlg.setMessage(getString(R.string.getting_track_info));
		        dlg.setIndeterminate(true);
		        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	private void applyThemeColors(int colorARGB)
	{
		// With -1, the primary color is the toolbar theme's text color, and the old value is kept
		// if the theme attribute is missing. Any other value is used as given.
		if (colorARGB == -1)
		{
			int colorsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorsTheme != 0)
			{
				Context colors = ThemeUtils.getThemedContext(this, colorsTheme);
				int color = ThemeUtils.getTextColor(colors);
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = colorARGB;
		}
		
		// The secondary color starts equal to the primary color and is replaced by the theme's
		// inactive variant of it when the toolbar theme resolves.
		secondaryColor = primaryColor;
		
		int colorsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorsTheme != 0)
		{
			Context colors = ThemeUtils.getThemedContext(this, colorsTheme);
			int color = ThemeUtils.getInactiveColor(colors, primaryColor);
			secondaryColor = color;
		}
		
		// Buttons and texts are tinted with SRC_IN, so only their shapes take the color. The
		// shuffle and repeat indicators get the secondary color.
		ImageView imgBtn = (ImageView) findViewById(R.id.play);
		if (imgBtn != null)
		{
			imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imgBtn = (ImageView) findViewById(R.id.pause);
		if (imgBtn != null)
		{
			imgBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}
		
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(primaryColor);
		}
		
		ImageView imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null)
		{
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null)
		{
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null)
		{
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null)
		{
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Showing the pause button also requires that the service plays this playlist. When both
		// buttons are found, exactly one of them is visible.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String getTypeLabel(int type)
	{
		String typeLabel;
		// Only the three RingtoneManager types have labels; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeLabel;
	}

	private boolean isDifferentFromLastBad(String html)
	{
		// A null URI counts as not different, so no lookup is started for it.
		return ((html != null) && !(html.equals(lastBadHtml)));
	}

	private String describeItem(AudioItem item)
	{
		// For example, title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)".
		// A remote item then gets " " plus its URI. An item without a title is described by its
		// URI alone. The result is wrapped in the listening_to string.
		String desc = "";
		
		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				desc = trackTitle;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					desc += " (";
					
					if (hasAlbum)
					{
						desc += album;
						
						if (hasArtist)
						{
							desc += ", " + artist;
						}
						if (hasYear)
						{
							desc += ", " + year;
						}
					}
					else if (hasArtist)
					{
						desc += artist;
						
						if (hasYear)
						{
							desc += ", " + year;
						}
					}
					else if (hasYear)
					{
						desc += year;
					}
					
					desc += ")";
				}
				
				if (item.isRemote())
				{
					if (desc.length() > 0)
					{
						desc += " ";
					}
					
					desc += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					desc = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, desc);
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before the item is read from the adapter, and the
			// adapter is indexed by the same row position.
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		
		// Nothing is played without both an item and a connected service. Auto-play is switched
		// off, and the start position is reset to 0.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
			startService(i);
			
			// Clearing the cached title view makes the next updateSeekBar refresh the title from
			// the service.
			titleView = null;
			
			if (!serviceBound)
			{
				// When not bound yet, the play intent is also used to bind. The |= keeps an
				// earlier successful bind recorded.
				bindingStarted |= bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// When already bound, the seek bar is refreshed at once.
				updateSeekBar();
			}
		}
	}

	private void setRingtone(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a playlist and a valid index. Live
		// streams are refused, and the ringtone type is refused on devices without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The work is done by SetRingtoneService, which is given the item, the
						// playlist folder and the RingtoneManager type.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage is not mounted. Can't write to non-existent storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// The main gate for reacting to playback: it is true only with a service and a playlist
		// where the local playlist matches the service's.
		return ((audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	private void setTitleText(String text)
	{
		// Stored so onSaveInstanceState can bring the play bar title back after rotation.
		statusText = text;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		
		// Before API 23 the write-settings grant is not needed, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = (Settings.System.canWrite(this));
		}
		
		return result;
	}

	private void requestWriteSettingsPermission(int request, int arg)
	{
		// The request is recorded first, so that onActivityResult can resume it after the user
		// returns from the settings screen.
		pendingPermissionRequest = request;
		pendingPermissionArg = arg;
		
		// Show explanation
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package. The answer
						// arrives in onActivityResult with code 50.
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
						startActivityForResult(i, REQ_WRITE_SETTINGS);
						break;
						
					// The negative button and cancelling the dialog both drop the pending request.
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler);
		
		builder.create().show();
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// A single Toast is reused, so quick successive mode changes replace its text instead
			// of queuing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(Audio214229.this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The mode is applied to both the local and the service playlist. The service's copy is
	 * reshuffled only when hasSameOrder reports it differs from the local one, so a shared playlist is
	 * not shuffled twice. The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The local playlist is reshuffled each time SHUFFLE is applied.
				playlist.shuffle();
			}
		}
		
		Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = mode;
			
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
				&& ((playlist != null) ? !(pl.hasSameOrder(playlist)) : true))
			{
				pl.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		
		// Save mode
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new mode right after.
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The mode goes to the service, the local playlist and the indicator, and is stored under
		// REPEAT_MODE, which getRepeatMode reads.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
				
		// Save mode
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL and
			// anything else reset the icon and tint it with the secondary color.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the plain icon, and its final
			// tint is the primary color. OFF gets the plain icon in the secondary color.
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators are redrawn from the stored preferences, not from the playlist's own
		// fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isCellularDevice()
	{
		boolean result = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			// Any phone type other than NONE counts as cellular. If there is no TelephonyManager,
			// the device is treated as cellular.
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			result = true;
		}
		
		return result;
	}

	private void requestWritePermissionAndSet(int toRingtoneType, int itemIndex)
	{
		// Recorded first, so that the rationale dialog and onRequestPermissionsResult can find the
		// request and the item index.
		pendingPermissionRequest = toRingtoneType;
		pendingPermissionArg = itemIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		     != PackageManager.PERMISSION_GRANTED)
		{
		     // Should we show an explanation?
		     if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		     {
					// Show explanation
					showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. The result will be received in onRequestPermissionsResult()
									ActivityCompat.requestPermissions(Audio214229.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
									break;
									
								default:
									pendingPermissionRequest = -1;
									pendingPermissionArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionArg = -1;
						}
					});
		     }
		     else
		     {
		        // Request the permission. The result will be received in onRequestPermissionsResult().
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toRingtoneType);
		     }
		}
		else
		{
			// Permission is already available, set ringtone
			switch (toRingtoneType)
			{
				case REQ_RINGTONE:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQ_NOTIFICATION:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQ_ALARM:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	private static String getEventName()
	{
		// Lowercases "Audio" and appends "_event", giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private void loadPlaylistService(long maxAgeMillisecs)
	{
		// Asks the manager to load the saved JSON playlist, passing the max age in milliseconds.
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
		// PlaylistManagerReceiver.
		Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.LOAD", null, this, Audio214229_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214229_playlist.json");
		i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	private void expandPlaylist()
	{
		// Enqueue a task to expand the playlist
		Intent expandIntent = new Intent("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214229_PlaylistManager.class);
		
		// The playlist handed to the manager carries the path and modes, but unlike onCreate it is
		// not filled from the resource arrays. The arrays travel as resource ids in the intent
		// instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214229/playlist_691273_540217_214229";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist is published before the service starts, so the manager has it when the
		// intent is handled.
		Audio214229_PlaylistManager.setPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214229_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214229_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214229_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214229_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214229_playlist.json");
		// The manager is asked to save after expanding. That is why the PLAYLIST_EXPANDED branch
		// does not call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Each entry uses its CONTEXT_* action as the group and the row index as the item id,
		// which is how onContextItemSelected decodes it. Track info is offered only when the item
		// exists, and the ringtone entry only on cellular devices.
		if ((playlist != null) && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				
				menu.add(CONTEXT_TRACK_INFO_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isCellularDevice())
			{
				menu.add(CONTEXT_RINGTONE_ID, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled)
			{
				menu.add(CONTEXT_NOTIFICATION_ID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
				menu.add(CONTEXT_ALARM_ID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(CONTEXT_SHARE_ID, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int itemIndex)
	{
		// Negative positions are ignored. Any other index goes to playTrack.
		if (itemIndex >= 0)
		{
			// Play this track
			playTrack(itemIndex);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service plays this playlist, so another screen's
			// playback does not change this play bar.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					
					switch (state)
					{
						// Preparing shows the new title and the pause button, stops the blinking
						// and resets the time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
							
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							
							stopBlinking();
							
							// When playback stops, the title is cleared unless it already shows
							// the "no track" text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
							
						case Playing:
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
							stopBlinking();
							break;
							
						// A pause makes the current time blink until playback resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							
							startBlinking();
							break;
					}
					
					// The rows are redrawn after every state change, so the per-row playback marks
					// follow the service.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					// An empty text shows "no track". A stopped service that still shows a real
					// title gets a blank title instead.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					
					// Update play bar title text
					setTitleText(text);
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action))
				{
					
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action))
				{
					// Service errors are shown in the title line rather than as a toast.
					String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Each tick shows or hides the current time and then flips blinkOn. Nothing changes until
	 * currentTimeView has been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so the posted dialog work runs on its thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms on the seek bar while the service plays. It stops once
	 * playback stops or the service or seek bar is gone. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	private void stopBlinking()
	{
		// Does nothing until currentTimeView is cached. Afterwards the time is forced visible so
		// it does not stay hidden mid-blink.
		if ((blinkTask != null) && (currentTimeView != null))
		{
			blinkTask.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String s)
	{
		// The view is looked up once and cached. onStop does not clear this cache.
		if (currentTimeView == null)
		{
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private void updateSeekBar()
	{
		// Looked up again on every call, because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist. When the service is
			// prepared, its max is the duration, its progress is the current position, and the
			// progress updater starts if playing.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// A null title view means the title was not set since playTrack or onStop, so
					// it is refreshed from the service.
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getCurrentPosition();
					
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalDuration = audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only for this playlist's playback. The
						// time label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				boolean isPlaying = audioService.isPlaying(); 
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Takes the service instance from the binder's serviceRef. updateSeekBar and
			// startBlinking need it set first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			// A non-empty service playlist that matches the local one replaces it, so both sides
			// share one instance. An empty or missing service playlist is replaced by the local
			// one.
			if ((playlist != null) && (audioService != null))
			{
				Playlist pl = audioService.getPlaylist();
				if ((pl != null) && (pl.size() != 0))
				{
					if (playlist.matches(pl))
					{
						playlist = pl;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
			
				// A restore request plays track 0 once the service is available.
				if (playlistRestorePending)
				{
					playTrack(0);
					
					playlistRestorePending = false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. onStop checks the flag together with bindingStarted.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	/**
	 * Reconciles cache states with the files on disk and the current playback on a background
	 * thread. It returns whether any state changed, so onPostExecute redraws only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean listChanged = false;
		
			if ((playlist != null) && (cacheService != null))
			{
				boolean isAutoPlay = CacheSettings.isCacheEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
				boolean isPlayingCurrentPlaylist = false;
				
				if (audioService != null)
				{
					// Update state of initial streaming/downloaded audio items based on current track if any
					isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					
					// With another playlist playing, the current item is AudioItem.empty(), so no
					// row counts as current.
					AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = playlist.size();
					// The loop ends early once onStop cancels the task.
					for (int i = 0, c = count; (i < c) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							// Repair out of sync download/streaming indications
							if (cacheService.hasItem(url))
							{
								CacheItem status = cacheService.getItem(url);
								
								// Remove out-of-date downloaded status
								if (status.downloaded && !(isAutoPlay && isCachedFile(url)))
								{
									cacheService.setDownloaded(url, false);
									listChanged = true;
								}
								
								// Remove out-of-date streaming/playing status
								CacheItem.Status oldState = status.status;
								// With auto download on, a queued downloadable non-live item is
								// requested again, so it keeps its place.
								if (isAutoDownload && (oldState == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Continue waiting for queued item
										cacheService.download(item.uri, false, false);
									}
								}
								else if (((oldState == CacheItem.Status.PLAYING) ||
										(oldState == CacheItem.Status.STREAMING))
										&& (!isPlayingCurrentPlaylist || !isCurrentItem))
								{
									// Track is not in current playlist. Out of date playing/streaming indication.
									cacheService.setStatus(url, CacheItem.Status.STOPPED);
									listChanged = true;
								}
							}
							
							// Add missing streaming/playing status
							if (isPlayingCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										// Make sure correct streaming indication is set
										cacheService.setStatus(url, CacheItem.Status.STREAMING);
										listChanged = true;
									}
									else
									{
										// Make sure correct playing indication is set
										cacheService.setStatus(url, CacheItem.Status.PLAYING);
										listChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									// Make sure correct paused indication is set
									cacheService.setStatus(url, CacheItem.Status.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// No current track to worry about. Just check for downloads that may be out of date.
					final int count = playlist.size();
					for (int i = 0, c = count; (i < c) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item != null)
						{
							String url = item.uri;
							
							// Repair out of sync download/streaming indications
							if (cacheService.hasItem(url))
							{
								CacheItem status = cacheService.getItem(url);
								
								// Remove out-of-date downloaded status
								if (status.downloaded && !(isAutoPlay && isCachedFile(url)))
								{
									cacheService.setDownloaded(url, false);
									
									listChanged = true;
								}
							}
						}
					}
				}
			}

			return listChanged;
		}
	
		@Override
		protected void onPostExecute(Boolean listChanged)
		{
			// A cancelled task does not touch the list.
			if (!isCancelled() && listChanged)
			{
				if (playlistView != null)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		@Override
		protected void onCancelled()
		{
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Enqueue a load request in order to reset states of saved items (may have been downloading on exit).
			cacheService.requestLoad("Audio214229_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// Clears cacheStatus together with the bound flag.
			cacheStatus = null;
		}
	};

	/**
	 * With real metadata, the song title follows the item title after a blank line, for example
	 * "Radio", two line separators, then "Song". The block below has five lines: status, current
	 * and unique listeners, peak, max and bitrate. A status of 0 shows offline. Artist,
	 * album and year are always cleared here.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			// The platform line separator joins the title lines and the five-line statistics
			// block.
			String newline = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		// Cleared right away, so a cancel arriving before the posted work runs finds no task.
		pendingTrackTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{
			// Dialog changes are posted to the handler. The progress dialog is removed before the
			// info dialog is shown, with the scroll offset reset to 0.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean isCachedFile(String url)
	{
		// Needs a bound cache service and a non-empty URL, and checks that the service's file path
		// for it exists on disk.
		return (cacheService != null) && (url != null) && (url.length() > 0)
				&& new File(cacheService.getFilePath(url)).exists();
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Before handing a new playlist to the service, the service's current track is carried
		// over. The service's playback state is copied onto it too.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.reset();
				
				if (current != newPlaylist)
				{
					// If the playlists do not match, the method returns and the service keeps its
					// own playlist.
					if (!current.matches(newPlaylist))
					{
						return;
					}
					
					// Keep the service's current track selected in the new playlist
					int index = current.getCurrentIndex();
					// The service's index is reused if it still points at its current item.
					// Otherwise that item is searched by identity and then by URI. For example,
					// index 3 holding the current item gives index 3 in the new list.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							// With no current item the index is -1, and it is passed to
							// isValidIndex as such.
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Also reached when the service had no playlist, so the new one becomes its first.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			// autoPlay is worked out before the local playlist is replaced. It is true when the
			// service has no playlist or its playlist matches the old local one.
			if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Load successful, transfer preferences to new playlist
				boolean autoPlay = (audioService != null)
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio214229_PlaylistManager.getPlaylist();
				if (pl != null)
				{
					playlist = pl;
					// The loaded playlist takes the modes from preferences, not any modes stored
					// with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIndicators();
					
					// The loaded list is written back through the manager before it is handed to
					// the service.
					savePlaylist();
	
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();
					
					// After a load, a paused service makes the time blink again.
					if ((audioService != null) && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Enqueue a task to expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, but without saving, since the expand
				// intent already asked for that. Progress is hidden whether or not a playlist came
				// back.
				boolean autoPlay = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio214229_PlaylistManager.getPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateModeIndicators();
					
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING is acted on,
				// by hiding the progress.
				String errMsg = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (errMsg != null)
				{
					PlaylistStatus errType = PlaylistStatus.valueOf(errMsg); 
					switch (errType)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}

	}
	
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			// The first call creates the adapter with this activity as context and both listeners.
			// Later calls only swap in the playlist.
			if (playlistView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214229);
				
				playlistView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				// Scrolls back to the row saved by savePlaylistState, or to 0 when none was saved.
				int listIndex = settings.getInt("listIndex", 0);
				
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (playlistRestorePending && (playlist != null) && (audioService != null))
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				
				// && binds tighter than ||, so the restore plays track 0 when the service is
				// stopped, or when it is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
				
	    		playlistRestorePending = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (pref != null)
		{
			// Reads PLAYLIST_MODE, which setPlaylistMode writes, and defaults to SEQUENTIAL when
			// the key is absent. valueOf throws on a stored name that is not a constant.
			String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (pref != null)
		{
			// Reads REPEAT_MODE, which setRepeatMode writes, and defaults to OFF when the key is
			// absent.
			String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/**
	 * Saves the first completely visible row, using 0 when none is, for refreshPlaylistView to
	 * scroll back to. The player state name and current index are saved only with a playlist, and
	 * playbackState must be non-null then.
	 */
	private void savePlaylistState()
	{
		int firstVisibleIndex;
		
		if (layoutManager != null)
		{
			firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					
					if (playlist != null)
					{
						// These keys go to the activity's own preferences file, separate from the
						// one holding the modes.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// Asks the manager to write the playlist to the JSON file. onStop does this for expandable
		// playlists unless a save is already running.
		Intent i = new Intent("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.action.SAVE", null, this, Audio214229_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214229_playlist.json");
		// Make sure latest playlist available to manager before starting
		Audio214229_PlaylistManager.setPlaylist(playlist);
		startService(i);
	}

	private void showRefreshAction()
	{
		// Replaces the refresh item's view with a spinning ProgressBar. Without the item,
		// refreshPending is set instead, and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
	        // Get our refresh item from the menu and show animation if we have one
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
    		
			refreshPending = false;
		}
		else
		{
			// We don't have a refresh item yet. Keep trying until we do
			refreshPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		// Clearing the flag stops a later menu build from showing progress again.
		refreshPending = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Playback may have previously been activated
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds unless a binding is already running. The START action intent carries player type
		// 0.
		if (!serviceBound)
		{
			if (!bindingStarted)
			{
				Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				bindingStarted = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Each receiver is registered only if its field is null, and onStop clears the fields.
		// From API 33 they are registered as not exported, so broadcasts from other apps are not
		// delivered.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(audioReceiver, audioFilter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(audioReceiver, audioFilter);
				}
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(ringtoneReceiver, setRingtoneFilter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(ringtoneReceiver, setRingtoneFilter);
				}
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214229.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					registerReceiver(playlistReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					registerReceiver(playlistReceiver, playlistFilter);
				}
			}
		}
		
		// Once the receivers are up, the play bar is brought in line with the service.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves the expandable playlist unless the manager is already saving.
		if (playlistExpandable && !Audio214229_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			// A running sync task is cancelled so it stops touching this activity's state.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even if the connection never arrived, as long as bindService was accepted. Both
		// flags are reset so onStart binds again.
		if (serviceBound || bindingStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed here. An EXPANDED status triggers a new expand,
		// and SAVED reloads with a 24-hour max age. Other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio214229_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				// Enqueue a task to expand the playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist 
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change.
		hasBeenPaused = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
}
