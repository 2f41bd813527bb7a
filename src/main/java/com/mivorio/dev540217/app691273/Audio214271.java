/*
 * Shows a playlist of audio tracks in a list with player controls and drives an AudioService by
 * sending it action intents, while a bound reference to that service supplies position, state and
 * the playlist it is playing. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved as a json file by Audio214271_PlaylistManager, which hands playlists
 * over through its static current playlist and answers with broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns the service's broadcasts into seek
 * bar, title, play/pause and blinking-time updates, but only while the service is playing this
 * activity's playlist. Shuffle and repeat modes are stored in a named preferences file and copied
 * onto both the local playlist and the service's playlist. Setting a track as ringtone,
 * notification or alarm sound runs a chain of write-settings and storage permission requests, with
 * pendingRequestCode and pendingPosition carrying the choice across it.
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

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio from a playlist.	Streaming is supported.
 */
public class Audio214271 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	///
	/// General
	///
	private static boolean enabled = true;
	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle; it is saved across rotation and compared with the
	 * no_track string by AudioServiceReceiver before the title is blanked.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	///
	/// Audio service
	///
	private AudioService audioService;
	/**
	 * The three receivers are registered in onStart only while null and are unregistered and set
	 * back to null in onStop, so null here means "not registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set by cacheServiceConnection; while cacheService is null, download and delete requests fall
	 * back to start intents for AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	///
	/// Track info window
	///
	private View trackInfoView;
	/**
	 * Track info fields: filled by fillTrackInfo or by the TrackInfoListener, shown by
	 * onPrepareDialog and kept across rotation through the saved bundle; a null or empty value
	 * hides that section of the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; when it survives a rotation, onCreate loads the
	 * playlist with a maximum age of 0 instead of the default.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last live-stream url whose fetch failed with code -1 or -3; volatile, so a write made on
	 * one thread is seen by readers on another.
	 */
	volatile String lastBadHtml;

	///
	/// Playlist and loader
	///
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; while true, the next service connection or refreshAdapter call
	 * starts track 0 and clears it.
	 */
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item, kept only when needsRefresh is true; while null, showRefreshAction can
	 * only record that a spinner is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the options menu existed, so onCreateOptionsMenu
	 * shows it later; also saved across rotation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list; compared with the service's playlist through matches() to
	 * decide whether the controls reflect this activity.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	///
	/// Pending permission request and context menu options
	///
	int defaultColorAttr = -1;
	/**
	 * Pending permission flow: the request code is the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and the position is the list row; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Gates for the context menu entries: sound setting is off and sharing is on unless changed
	 * elsewhere; shareMenuEnabled gates the toolbar share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	///
	/// Dialogs and requests
	///

	private static final int TRACK_INFO_DIALOG_ID							= 2;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int METADATA_PROGRESS_DIALOG_ID					= 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SYSTEM_SETTINGS			= 50;
	/**
	 * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS			= 86400000L;

	///
	/// Extras for intents sent to service
	///

	private static final String ACTION_AUDIO_SERVICE_START				= "com.mivorio.dev540217.app691273.audio.action.START";
	/**
	 * Action and extra names read by the audio service; they must match the strings it expects or
	 * the intents are ignored.
	 */
	private static final String EXTRA_PLAYER_TYPE							= "com.mivorio.dev540217.app691273.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX							= "com.mivorio.dev540217.app691273.extra.TRACK_INDEX";
	private static final String EXTRA_NOW_PLAYING_TEXT					= "com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE						= "com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE";

	///
	/// State saved when rotating, etc
	///
	
	private static final String STATE_GETTING_TRACK_INFO						= "GettingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; only their agreement
	 * between the two matters.
	 */
	private static final String STATE_LAST_BAD_HTML							= "LastBad7Html";
	private static final String STATE_IS_SHOWING_TRACK_INFO					= "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE							= "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM							= "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST						= "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR							= "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST					= "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION				= "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y						= "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT								= "StatusText";
	private static final String STATE_IS_REFRESHING								= "StartProgressWhenActionReady";
	private static final String STATE_NEEDS_REFRESH_ACTION					= "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE					= "PlaylistIsExpandable";

	///
	/// Broadcasts from the audio service to this activity
	///

	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED			= "com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED";
	/**
	 * Broadcast actions the audio service sends; onStart adds each to the AudioServiceReceiver
	 * filter.
	 */
	private static final String AUDIO_SERVICE_ERROR							= "com.mivorio.dev540217.app691273.broadcast.ERROR";
	private static final String ACTION_SERVICE_STATE_CHANGED				= "com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED";
	private static final String EXTRA_SERVICE_STATE							= "com.mivorio.dev540217.app691273.extra.STATE";
	private static final String ACTION_POSITION_CHANGED					= "com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED						= "com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED";

	///
	/// Ringtone service
	///

	private static final String ACTION_RINGTONE_SET							= "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET";
	/**
	 * Actions and extras shared with SetRingtoneService.
	 */
	private static final String ACTION_RINGTONE_ERROR						= "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR";
	private static final String EXTRA_RINGTONE_AUDIO_ITEM					= "com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_RINGTONE_AUDIO_FOLDER				= "com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE							= "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE";

	///
	/// Playlist manager
	///

	private static final String ACTION_PLAYLIST_LOAD						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.action.LOAD";
	/**
	 * Actions sent to Audio214271_PlaylistManager and the broadcasts it answers with, plus the
	 * extras it reads.
	 */
	private static final String ACTION_PLAYLIST_SAVE						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED					= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED					= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR						= "com.mivorio.dev540217.app691273.Audio214271.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME								= "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS			= "com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID							= "com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID							= "com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID					= "com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID					= "com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING					= "com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS									= "com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS";

	///
	/// Audio cache
	///

	private static final String ACTION_CACHE_DOWNLOAD						= "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD";
	/**
	 * Actions and extras for AudioCacheService start intents, used when no bound cache service is
	 * available.
	 */
	private static final String ACTION_CACHE_DELETE							= "com.mivorio.dev540217.app691273.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI								= "com.mivorio.dev540217.app691273.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY								= "com.mivorio.dev540217.app691273.extra.AUTOPLAY";

	/**
	 * Keys in this activity's private preferences (getPreferences): scroll position, playback
	 * state name and current track index.
	 */
	private static final String PREF_LIST_INDEX								= "listIndex";
	private static final String PREF_PLAYER_STATE							= "playerState";
	private static final String PREF_CURRENT_TRACK							= "currentTrack";

	/**
	 * Shuffle and repeat modes live in this separately named preferences file, read by
	 * loadPlaylistMode and loadRepeatMode.
	 */
	private static final String PREFS_NAME										= "com.mivorio.dev540217.app691273.AudioActivity";
	private static final String PREF_REPEAT_MODE								= "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE							= "PLAYLIST_MODE";

	///
	/// Music controls
	///

	private static final String EXTRA_SEEK_POSITION							= "com.mivorio.dev540217.app691273.extra.SEEK_POSITION";
	/**
	 * Set to null in onStop and looked up again by updateSeekBar or the Stopped broadcast.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Maps a RingtoneManager type to its label for messages; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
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
	/**
	 * Builds the share or status text. For example, title "Song", album "A", no artist, genre
	 * "Rock", with a shareable url "u" gives "Song (A, Rock) u". An item with no title falls back
	 * to its url with no details. A null item gives an empty text. Only a non-empty text is passed
	 * through the listening_to format string; otherwise the result is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText;
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
				else {
					nowPlayingText = "";
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String genre = item.genre;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				// Details are joined with ", " in album, artist, genre order, skipping any that
				// are missing; for example artist "B" and genre "Rock" with no album add " (B,
				// Rock)".
				if (haveAlbum || haveArtist || haveGenre) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist) {
							nowPlayingText += ", " + artist;
						}
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					}
					else if (haveArtist) {
						nowPlayingText += artist;
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					}
					else if (haveGenre) {
						nowPlayingText += genre;
					}
					nowPlayingText += ")";
				}
				// A remote url is appended after a space even when no details were found, so title
				// "Song" with url "u" gives "Song u".
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}
		else {
			nowPlayingText = "";
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	/**
	 * Asks the playlist manager to read the json playlist file; the reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the age limit is
	 * passed through unchanged.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// Try to load the playlist
		Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio214271_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, "Audio214271_playlist.json");
		loadIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, maxAgeInMilliseconds);
		startService(loadIntent);
	}
	/**
	 * Shows exactly one of play and pause; playing counts only when the service plays this
	 * playlist, so playback of another playlist still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Set the play/pause icon visibility
		boolean playing = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * SHUFFLE only recolors whatever drawable is already set; the other modes reset the shuffle
	 * drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode /* not nullable */) {
		ImageButton b = findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (mode) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted active,
	 * OFF and any other mode inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode /* not nullable */) {
		ImageView b = findViewById(R.id.indicator_repeat);
		if (b != null) {
			switch (mode) {
				case OFF:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * True when a service is connected and its playlist matches the local one; it does not check
	 * whether audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return 		(audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist()));
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Updates the bar and time once, then reposts itself one second later only while the service
	 * is playing, so the loop ends on pause or stop and updateSeekBar starts it again; once onStop
	 * sets seekBar to null a pending run does nothing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int ms = audioService.getCurrentPosition();
					// The service reports -1 when it has no position, which is shown as 0:00.
					if (ms != -1) {
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else {
						seekBar.setProgress(ms);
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
	 * Lowercases "Audio" and adds a suffix, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only a non-null url that differs from lastBadHtml counts as new.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored; the single Toast is created on first use.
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

	///
	/// Playlist context menu
	///

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and its item id is the list position, which onContextItemSelected
		// decodes; track info appears only for a non-null item and ringtone only on devices with a
		// phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 goes to the superclass; any other id is the list position and the group id picks
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position;
		boolean ret = true;
		switch (item.getItemId()) {
			case -1:
				ret = super.onContextItemSelected(item);
				break;

			default:
				position = item.getItemId();
				switch (item.getGroupId()) {
					case 1:
						if (ringtoneAllowed) {
							// Without write-settings access the user is first sent to the settings
							// screen and onActivityResult continues to the storage step; with it,
							// the storage permission step runs at once.
							if (canWriteSettings()) {
								requestStoragePermission(1, position);
							}
							else {
								requestSettingsPermission(1, position);
							}
						}
						break;

					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(2, position);
							} else {
								requestSettingsPermission(2, position);
							}
						}
						break;

					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermission(3, position);
							} else {
								requestSettingsPermission(3, position);
							}
						}
						break;

					case 4:
						if (shareAllowed) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String text = getNowPlayingText(audioItem);
									// When the item yields no text, the share text falls back to
									// "listening to" with the app name.
									if (text.length() == 0) {
										text = getString(R.string.listening_to, StringUtils.getAppName(this, defaultColorAttr));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;

					case 6:
						// Track Info
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioItem.type.isLiveStream();
								trackInfoItem = audioItem;
								// Stores the item for onPrepareDialog, which starts the metadata
								// fetch when the progress dialog is shown.
								showDialog(METADATA_PROGRESS_DIALOG_ID);
							}
						}
						break;

					case 11:
						// Download then play
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							// Live streams and items that are not downloadable are skipped; a
							// bound cache service is called directly, otherwise a start intent
							// with the same uri and autoplay flag does the work.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								}
								else {
									Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						break;

					case 12:
						// Download
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								}
								else {
									Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
									startService(downloadIntent);
								}
							}
						}
						break;

					case 13:
						// Cancel download
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;

					case 14:
						// Play asset
						playTrack(position);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case 15:
						// Play asset
						playTrack(position);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case 16:
						// Pause
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							// Pause and stop act only when the chosen row is the current track of
							// the playlist the service is playing.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
						break;

					case 17:
						// Stop
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
						break;

					case 18:
						// Delete
						boolean redraw = false;
						// Resets the cached size for the row's uri to 0 and redraws the list; when
						// the row is the current track of the service's playlist it also seeks the
						// player to 0. Without a cache service and a non-current row nothing
						// changes.
						if (audioService != null && playlist != null) {
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemSize(playlist.getUri(position), 0);
								}
								redraw = true;
							}
							else if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
								redraw = true;
							}
							if (redraw) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						// Remove from cache
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteItem(audioItem.uri);
								} else {
									Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						// Unknown groups return the superclass result directly rather than through
						// ret.
						return super.onContextItemSelected(item);
				}
				break;
		}
		return ret;
	}

	///
	/// Scrubber
	///

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		// Only user drags reach the service; setProgress calls from progressUpdater arrive with
		// fromUser false, so they never seek. The time label follows the drag whenever a service
		// is connected, but seeking happens only when it plays this playlist.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Nothing to do
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Nothing to do
		}
	};

	/** User interface (player controls) */

	private ImageButton playButton;
	/**
	 * Cached view lookups, filled on first use in onCreate or updatePlayPauseButtons.
	 */
	private ImageButton pauseButton;
	private TextView trackTitleView;

	///
	/// Indicators
	///

	private int activeColor = -536870913;
	/**
	 * Starting value only; applyToolbarColor, called at the end of onCreate, replaces both colors.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return;
	}

	/** Service connections: parameters for bindService() */

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service object straight from the binder's serviceRef, then syncs playlists: a
		// non-empty matching service playlist replaces the local one so both share the same
		// instance and current index, an empty or missing one receives the local playlist, and a
		// non-matching one is left alone.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder gives direct access to it.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused restarts the blinking time.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Now that we have the service, set up the playlist
			if (playlist != null && audioService != null) {
				// If the player is already playing, reflect that in UI
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistViewAdapter != null) {
							playlistViewAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Icons are set from the stored modes, not from the service.
			updateShuffleIcon(loadPlaylistMode());
			updateRepeatIcon(loadRepeatMode());
		}

		// Only the flag changes; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 ** Connection to the audio cache service
	 */

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connection the cache service is asked to load its state file for this activity.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio214271_cache.dat");
		}

		// Also drops playlistLoader.
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/** Blinks the current time while playback is paused */

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current time between visible and invisible, so the label blinks
		// while paused.
		public void run() {
			if (currentTimeView != null) {
				if (blinkerShouldBeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkerShouldBeVisible = !blinkerShouldBeVisible;
			}
		}
	});

	// Flag for blinker, true if it starts visible
	private boolean blinkerShouldBeVisible = false;

	/** Handler for GUI thread: used to show track info results */

	private final Handler handler = new Handler();

	/** Audio service binding state */

	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService so onStart and playTrack do not bind again before the
	 * connection callback; both flags are cleared in onStop after unbinding.
	 */
	private boolean serviceStarting = false;

	/** Display rotation when created */
	private int displayRotation = -1;

	/** Callback method when a player control is clicked */
	@Override
	public void onClick(View v) {
		// A null view is ignored; each control returns after handling its own id.
		int id = 0;
		if (v != null) {
			id = v.getId();
		}
		else {
			return;
		}
		if (id == R.id.play) {
			// Play
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service gets the local playlist and starts at its current index, or 0 when
				// there is no playlist.
				serviceIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(serviceIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return;
		}
		if (id == R.id.prev) {
			// When the service is not playing this playlist, previous and next only move the local
			// index and redraw the list so the highlight follows.
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// Move the track index only, nothing is playing
				playlist.previous();
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				// Move the track index only, nothing is playing
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// The shuffle button toggles SEQUENTIAL and SHUFFLE, starting from the stored mode.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = loadPlaylistMode();
			String message;
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setPlaylistMode(mode, message);
			return;
		}
		// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
		// for each step.
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			String message = "";
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;

				default:
					return;
			}
			setRepeatMode(repeatMode, message);
			return;
		}
	}

	/**
	 * Looks the bar up again on every call because onStop clears it; it is enabled only while the
	 * service plays this playlist, takes its max from the track duration once prepared, and starts
	 * progressUpdater when playing.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when trackTitleView is null, which playTrack
					// forces by clearing it before starting a track.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
		        }
		        else {
	        		seekBar.setProgress(0);
		        }
		        // The listener is attached even before the track is prepared, but seeks are only
		        // passed on for this playlist.
		        seekBar.setOnSeekBarChangeListener(seekListener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/** Called when first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires listeners, restores saved state, then picks the playlist
		// source: wait for a busy playlist manager, load the json file for an expandable playlist,
		// or build directly from resource arrays.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio214271_activity_title);
		boolean loadNow = false;
		// Find inflation stub
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Do inflation
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its layout file.
			musicControlsStub.setInflatedId(-1);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Get UI elements
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The list view is expected in every layout; later code calls it without null checks.
		recyclerView = findViewById(R.id.recycler);

		// Improve performance
		recyclerView.setHasFixedSize(true);
		// The same layoutManager is read by savePlaybackState and refreshAdapter for the scroll
		// position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveTrackInfoItem = false;
		// A non-null bundle means a restart such as rotation; the restored title is shown at once
		// through setTrackTitle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			haveTrackInfoItem = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(STATE_IS_REFRESHING);
			needsRefresh = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// Reset for this instance only
		refreshPending = false;

		// While the manager is loading or expanding, nothing is built here and its broadcast
		// supplies the playlist; on a fresh start the expandable flags are still worked out so the
		// refresh item appears.
		if (Audio214271_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio214271_track_types, R.array.Audio214271_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio214271_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// An expandable playlist is loaded from the json file below; otherwise it is built in
			// place from the four resource arrays and shown immediately.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214271_track_types, R.array.Audio214271_track_files);
			if (playlistExpandable) {
				loadNow = true;
				needsRefresh = true;
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio214271/playlist_691273_540217_214271";
				expander = expander.fromResources(
						this,
						R.array.Audio214271_track_files,
						R.array.Audio214271_track_titles,
						R.array.Audio214271_track_descriptions,
						R.array.Audio214271_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		if (loadNow) {
			// A pending or open track info dialog loads with age 0; otherwise the 24 h default
			// applies.
			loadPlaylist(showingTrackInfo || haveTrackInfoItem ? 0L : DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation at creation is recorded in displayRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 makes applyToolbarColor take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		return;
	}

	/** Saves instance state to a temporary bundle on rotation */

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads 0.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View svTrackInfoBody = trackInfoView.findViewById(R.id.scrollview);
			if (svTrackInfoBody != null) {
				trackInfoScrollY = svTrackInfoBody.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
 		outState.putBoolean(STATE_IS_REFRESHING, startProgressPending);
		outState.putBoolean(STATE_NEEDS_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
		return;
	}

	/**
	 * The track info dialog clears showingTrackInfo when dismissed with OK or cancelled;
	 * cancelling the progress dialog stops a running fetch and removes the dialog, so the next
	 * showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater li = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case METADATA_PROGRESS_DIALOG_ID:
				ProgressDialog pd = new ProgressDialog(this);
				dlg = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(METADATA_PROGRESS_DIALOG_ID);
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
	 * For track info it fills each section, hiding its heading, line and text when the value is
	 * empty; for the progress dialog it starts the fetch that will later show track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Sections are refreshed only while showingTrackInfo is true, which the fetch
				// callbacks set just before showDialog.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tvTitle = trackInfoView.findViewById(R.id.title_text);
					if (tvTitle != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tvTitle.setText(trackInfoTitle);
						}
						else {
							tvTitle.setText(getString(R.string.track_has_no_title));
						}
					}
					final View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView tvArtist = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (vArtistHeading != null) {
							vArtistHeading.setVisibility(View.VISIBLE);
						}
						if (vArtistLine != null) {
							vArtistLine.setVisibility(View.VISIBLE);
						}
						if (tvArtist != null) {
							tvArtist.setText(trackInfoArtist);
							tvArtist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vArtistHeading != null) {
							vArtistHeading.setVisibility(View.GONE);
						}
						if (vArtistLine != null) {
							vArtistLine.setVisibility(View.GONE);
						}
						if (tvArtist != null) {
							tvArtist.setVisibility(View.GONE);
						}
					}
					final View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView tvAlbum = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (vAlbumHeading != null) {
							vAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (vAlbumLine != null) {
							vAlbumLine.setVisibility(View.VISIBLE);
						}
						if (tvAlbum != null) {
							tvAlbum.setText(trackInfoAlbum);
							tvAlbum.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vAlbumHeading != null) {
							vAlbumHeading.setVisibility(View.GONE);
						}
						if (vAlbumLine != null) {
							vAlbumLine.setVisibility(View.GONE);
						}
						if (tvAlbum != null) {
							tvAlbum.setVisibility(View.GONE);
						}
					}
					final View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View vYearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView tvYear = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (vYearHeading != null) {
							vYearHeading.setVisibility(View.VISIBLE);
						}
						if (vYearLine != null) {
							vYearLine.setVisibility(View.VISIBLE);
						}
						if (tvYear != null) {
							tvYear.setText(trackInfoYear);
							tvYear.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vYearHeading != null) {
							vYearHeading.setVisibility(View.GONE);
						}
						if (vYearLine != null) {
							vYearLine.setVisibility(View.GONE);
						}
						if (tvYear != null) {
							tvYear.setVisibility(View.GONE);
						}
					}
					final View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView tvShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (vShoutcastHeading != null) {
							vShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (vShoutcastLine != null) {
							vShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tvShoutcast != null) {
							tvShoutcast.setText(trackInfoShoutcast);
							tvShoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (vShoutcastHeading != null) {
							vShoutcastHeading.setVisibility(View.GONE);
						}
						if (vShoutcastLine != null) {
							vShoutcastLine.setVisibility(View.GONE);
						}
						if (tvShoutcast != null) {
							tvShoutcast.setVisibility(View.GONE);
						}
					}
					final View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView tvDescription = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (vDescriptionHeading != null) {
							vDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (vDescriptionLine != null) {
							vDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (tvDescription != null) {
							tvDescription.setText(trackInfoDescription);
							tvDescription.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out its
							// text; before that the scroll range is not yet known.
							final ScrollView svTrackInfoBody = trackInfoView.findViewById(R.id.scrollview);
							if (svTrackInfoBody != null) {
								svTrackInfoBody.post(new Runnable() {
									@Override
									public void run() {
										svTrackInfoBody.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (vDescriptionHeading != null) {
							vDescriptionHeading.setVisibility(View.GONE);
						}
						if (vDescriptionLine != null) {
							vDescriptionLine.setVisibility(View.GONE);
						}
						if (tvDescription != null) {
							tvDescription.setVisibility(View.GONE);
						}
					}
				}
				break;

			case METADATA_PROGRESS_DIALOG_ID:
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					// Live streams query stream info only when their url differs from lastBadHtml.
					// Otherwise an empty info is shown straight away.
					if (audioItem.type.isLiveStream()) {
						if (hasNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							// Error codes -1 and -3 record the url in lastBadHtml, so later
							// requests for it skip the fetch; any error still shows an empty info.
							HtmlFetchTask.ResultListener shoutcastListener = new HtmlFetchTask.ResultListener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									showTrackInfo(audioItem, info);
								}

								@Override
								public void onError(String url, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							};
							HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
						}
						else {
							// A url already recorded as bad shows the dialog without fetching.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else {
						trackInfoItem = audioItem;
						// On the result, clears the task, removes the progress dialog and fills
						// the fields; an empty metadata title falls back to the playlist title,
						// and an empty stream text hides that section.
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								String title = info != null ? info.title : null;
								String album = info != null ? info.album : null;
								String artist = info != null ? info.artist : null;
								String year = info != null ? info.year : null;
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(METADATA_PROGRESS_DIALOG_ID);
								trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG_ID);
							}
						};
						// Assets are read through a file descriptor; with playlist folder "a" and
						// uri "b.mp3" the path is "a/b.mp3", and with no folder it is just
						// "b.mp3".
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								// Load the asset and show track info when done
								String assetName = audioItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Audio214271.this, R.string.could_not_get_info_for_asset_no_message, Toast.LENGTH_LONG).show();
											removeDialog(METADATA_PROGRESS_DIALOG_ID);
										}
									});
								}
							}
						}
						else {
							// Any other item has its uri passed to StreamInfoTask.
							StreamInfoTask fileTask = new StreamInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item to describe, the dialog is removed and a message posted
					// instead.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio214271.this, R.string.could_not_load_track_metadata_no_message, Toast.LENGTH_LONG).show();
								removeDialog(METADATA_PROGRESS_DIALOG_ID);
							}
						});
					}
				}
				break;

		}
		return;
	}

	///
	/// Playlist and state save
	///

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pins the share item when enabled, keeps the refresh item only when needsRefresh, and
		// shows a spinner that was requested before the menu existed.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		switch (id) {
			// A prepared service supplies the text: its now-playing title unless it is the
			// no_track text, plus a remote item's url, e.g. title "X" and url "u" give the
			// listening_to text for "X" followed by " u".
			case R.id.share: {
				// Share what we are listening to
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else {
					// Without a prepared service, the local current item is described through
					// getNowPlayingText.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlayingText = getNowPlayingText(audioItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StringUtils.getAppName(this, defaultColorAttr));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position and playback state are saved before expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			// The shuffle items leave consumed false, so the superclass still receives them.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				// Repeat items change the mode only when a playlist exists.
				if (playlist != null) {
					Playlist.RepeatMode nextMode = null;
					switch (id) {
						case R.id.repeat_mode_off:
							nextMode = Playlist.RepeatMode.OFF;
							break;

						case R.id.repeat_mode_single:
							nextMode = Playlist.RepeatMode.ONE_TRACK;
							break;

						case R.id.repeat_mode_all:
							nextMode = Playlist.RepeatMode.ALL_TRACKS;
							break;

					}
					if (nextMode != null) {
						setRepeatMode(nextMode, null);
						consumed = true;
					}
				}
				break;
			}
			case R.id.goto_current_track: {
				// This item always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the stored modes; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleMenuItem = subMenu.findItem(checkedItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedItemId;
				switch (repeatMode) {
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;

					default:
						checkedItemId = R.id.repeat_mode_off;
				}
				repeatMenuItem = subMenu.findItem(checkedItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds to the audio service once, registers the three receivers, then refreshes the seek bar
	 * from any state the service already has.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Skipped while bound or while a bind is still outstanding.
		if (!serviceBound && !serviceStarting) {
			Intent serviceIntent = new Intent(ACTION_AUDIO_SERVICE_START, null, this, AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			serviceStarting = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(ACTION_SERVICE_STATE_CHANGED);
			audioServiceIntentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(ACTION_POSITION_CHANGED);
			audioServiceIntentFilter.addAction(ACTION_TRACK_CHANGED);
			audioServiceIntentFilter.addAction(AUDIO_SERVICE_ERROR);
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// From API 33 the receivers are registered as not exported, so only broadcasts
				// from this app reach them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, audioServiceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
				}
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneServiceIntentFilter = new IntentFilter(ACTION_RINGTONE_SET);
			ringtoneServiceIntentFilter.addAction(ACTION_RINGTONE_ERROR);
			ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(ringtoneReceiver, ringtoneServiceIntentFilter);
				}
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			playlistIntentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			playlistIntentFilter.addAction(ACTION_PLAYLIST_SAVED);
			playlistIntentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			playlistIntentFilter.addAction(ACTION_PLAYLIST_ERROR);
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, playlistIntentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, playlistIntentFilter);
				}
			}
		}
		updateSeekBar();
	}

	/**
	 * For expandable playlists only: an EXPANDED status expands again and a SAVED one reloads the
	 * file with the 24 h limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio214271_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	/**
	 ** Handle permissions replies
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the context menu groups; on a grant the sound is set for the
		// pending row, and the pending values are cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
		return;
	}

	/**
	 * Back from the write-settings screen: if access was granted and a request is pending, the
	 * storage step follows; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode,resultCode, data);
	}

	/**
	 * Saved state is already read in onCreate, so nothing more is restored here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		return;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	///
	/// Ringtone or alarm sound
	///

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both results from SetRingtoneService arrive here but neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here
			if (ACTION_RINGTONE_SET.equals(action)) {
			}
			else if (ACTION_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for a ringtone, that the device has a phone radio; each
	 * failure shows its own toast, otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setAsSound(int position, int type) {
		// This never gets called if permission not granted
		String message;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						boolean canSet = true;
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							canSet = false;
						}
						if (canSet) {
							Intent setTypeIntent = new Intent(this, SetRingtoneService.class);
							setTypeIntent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
							setTypeIntent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
							setTypeIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
							startService(setTypeIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Marks the position current, gives the playlist to the service and asks it to play that
	 * index; nothing happens when the adapter has no item there or no service is connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Put track index in playlist
			playlist.setCurrentIndex(position);
		}
		// Get the item from the adapter
		AudioItem audioItem = null;
		// The item is read from the adapter, so the adapter must already hold the playlist.
		PlaylistAdapter playlistViewAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistViewAdapter != null) {
			audioItem = playlistViewAdapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(serviceIntent);
				// Clearing the cached view makes the next updateSeekBar refresh the title.
				trackTitleView = null;
				// The play intent doubles as the bind intent when the service is not bound yet.
				if (!serviceBound) {
					serviceStarting = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Compared by reference with ShoutcastInfo.empty(); any other non-null info builds the
		// stream text.
		if (info != null && info != ShoutcastInfo.empty()) {
			String CRLF = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + CRLF + CRLF + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// With a stream song title "Y" and item title "X", the title becomes "X", a blank line
			// and "Y"; the stream text lists status (online when non-zero), listeners, peak,
			// maximum and bitrate on separate lines.
			String shoutcast = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcast += CRLF;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += CRLF;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += CRLF;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += CRLF;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = shoutcast;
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
	 * Clears the task state at once; the dialog work is posted to the handler so it runs on the UI
	 * thread whichever thread the callback arrives on.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo /* not nullable */) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(METADATA_PROGRESS_DIALOG_ID);
					fillTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(audioItem.uri);
				}
			});
		}
		return;
	}

	/**
	 ** Attaches the playlist to the list adapter.
	 */

	private void refreshAdapter() {
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
		// index stored by savePlaybackState.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214271));
			} else {
				PlaylistAdapter playlistViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistViewAdapter != null) {
					playlistViewAdapter.setPlaylist(playlist);
				}
			}

			// Scroll to the saved list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// With a refresh pending, track 0 starts if the service is stopped, or paused on a
			// different playlist.
			if (refreshPending && playlist != null && audioService != null) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
		return;
	}

	/**
	 * The stored name wins; the playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Load the mode from preferences
		Playlist.RepeatMode ret = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			ret = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			}
			else if (audioService != null) {
				ret = audioService.getRepeatMode();
			}
			else {
				ret = Playlist.RepeatMode.OFF;
			}
		}
		return ret;
	}
	/**
	 * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			ret = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			}
			else if (audioService != null) {
				ret = audioService.getShuffleMode();
			}
			else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	/**
	 * Sets the mode on both the local and the service playlist and shuffles the local one; the
	 * service playlist is shuffled only when there is no local playlist or hasSameOrder reports a
	 * different order, so a shared instance is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String notificationMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next load sees the new mode.
				editor.commit();
			}
		}
		if (notificationMessage != null && notificationMessage.length() > 0) {
			showToast(notificationMessage);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it and
	 * shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (notificationMessage != null && notificationMessage.length() > 0) {
			showToast(notificationMessage);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Get the first fully visible index
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				// Not visible
				firstCompletelyVisibleItemPosition = 0;
			}

			// Save the position and playlist state
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItemPosition);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
		return;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds, stops the blinker leaving the time visible, unregisters receivers
	 * and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio214271_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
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
		// Looked up again when needed
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		return;
	}

	///
	/// Rotation
	///

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so refreshAdapter can restore it.
		savePlaybackState();
		retainingInstance = false;
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		return;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// This activity allows toolbars
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks reachability of the parent through the shared helper with the "material" tag.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214271_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 leaves the controls background unchanged; the text color then drives the
		// tint of the controls.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Before API 23 no runtime grant is needed, so writing is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		else {
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasPhoneRadio() {
		boolean hasIt = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// Wifi-only tablet, not a phone
				hasIt = false;
			}
		}
		return hasIt;
	}

	/**
	 * Records the pending request first so dialog and result callbacks can use it; with storage
	 * already granted it sets the sound at once and clears the pending values.
	 */
	private void requestStoragePermission(int permission, int position) {
		pendingRequestCode = permission;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first and its OK button makes the
			// request with pendingRequestCode as the code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio214271.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				// The reply arrives in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permission);
			}
		}
		else {
			switch (permission) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
		return;
	}

	/**
	 * Records the pending request, then offers the system write-settings screen; cancelling or
	 * declining clears the pending values.
	 */
	private void requestSettingsPermission(int permission, int position) {
		pendingRequestCode = permission;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask for the permission; the answer arrives in onActivityResult
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The screen is opened for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
		return;
	}

	/**
	 * The same listener serves both buttons; its which argument tells OK from cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
		return;
	}

	/**
	 * Shows a spinner on the refresh item when it exists; otherwise records the wish so
	 * onCreateOptionsMenu can show it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
		return;
	}

	/**
	 * Restores the refresh icon and clears any pending spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
		return;
	}

	/**
	 * The text is stored even when the view is missing, so it survives rotation through
	 * statusText.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
		return;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
		return;
	}

	private void applyToolbarColor(int toolbarColor) {
		// Get colors to use
		if (toolbarColor == -1) {
			// With -1 the active color is the toolbar theme's text color; any other value is used
			// as given.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = toolbarColor;
		}
		// The inactive color derives from the active one when a toolbar theme is found and
		// otherwise equals it.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView v = findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		v = findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color until updateShuffleIcon and
		// updateRepeatIcon recolor them.
		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the UI with status
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if (ACTION_SERVICE_STATE_CHANGED.equals(action)) {
					String state = intent.getStringExtra(EXTRA_SERVICE_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The state extra must be a PlaybackState name, since valueOf throws for any
					// other value.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Playing:
							// Playing runs updateSeekBar, which restarts progressUpdater, and
							// stops the blinker with the time left visible.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Preparing shows the new title and resets time and bar to zero before the
						// track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player blanks the title unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// The list is redrawn after every state change so rows can show the new
					// playback state.
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else if (ACTION_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					String message = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// An empty text becomes no_track; a non-empty one is blanked while the service
					// is stopped and the title is not already no_track.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					}
					setTrackTitle(message);
				} else if (ACTION_TRACK_CHANGED.equals(action)) {
				} else if (AUDIO_SERVICE_ERROR.equals(action)) {
					// Error details replace the title only when present.
					String detail = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (detail != null) {
						setTrackTitle(detail);
					}
				}
			}
			return;
		}
	}

	/**
	 * Points the service at a freshly loaded playlist, carrying over the current track and
	 * playback state when the service's playlist matches it; a non-matching service playlist
	 * returns without any hand-over.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (servicePlaylist != loadedPlaylist) {
					// Within matching playlists the service's index is reused directly when it
					// still points at the playing item; otherwise the item is searched in the
					// loaded list, first as an item and then by uri.
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loadedPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index not found (-1) leaves the loaded list's current index as it was.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The state is copied whenever the service has a playlist, even when it is the
				// same instance.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// With no service playlist the loaded one is handed over directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies playlists from the manager: loaded or expanded playlists take the stored modes, are
	 * synced with the service and shown; a missing file triggers expansion; an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service with the
				// previous local playlist.
				boolean isAudioServicePlaylistSameAsOurs = ((audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode previousPlaylistMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio214271_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = previousPlaylistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded playlist is written back to the file after the stored modes are
					// applied.
					savePlaylist();
					if (isAudioServicePlaylistSameAsOurs) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						// A paused service playing this playlist gets the blinking time back.
						if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							// Get the blinker going again
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same steps as for a loaded playlist, but without saving here, because the expand
				// intent already asks the manager to save; the spinner stops afterwards.
				boolean isAudioServicePlaylistSameAsOurs = ((audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode previousPlaylistMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio214271_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = previousPlaylistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());
					if (isAudioServicePlaylistSameAsOurs) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action)) {
				// No message, doing nothing
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
				// screen.
				String statusString = intent.getStringExtra(EXTRA_STATUS);
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds an empty playlist with the stored modes, hands it to the manager through its static
	 * current playlist, then asks it to fill it from the four resource arrays and save the result;
	 * the spinner runs until EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio214271_PlaylistManager.class);

		// Create an expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214271/playlist_691273_540217_214271";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Hand the empty playlist to the playlist manager
		Audio214271_PlaylistManager.setCurrentPlaylist(expander.build());

		// Try to expand the playlist
		expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio214271_track_types);
		expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio214271_track_files);
		expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio214271_track_titles);
		expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio214271_track_descriptions);
		expandIntent.putExtra(EXTRA_FILENAME, "Audio214271_playlist.json");
		expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);

		// Show the refresh
		showRefreshAction();
	}
	/**
	 * The playlist is handed over through the manager's static current playlist before the save
	 * intent is sent; the PLAYLIST_SAVED reply changes nothing here.
	 */
	private void savePlaylist() {
		Intent loadIntent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio214271_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, "Audio214271_playlist.json");
		Audio214271_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}


	/** Audio cache */

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Audio214271 activity;

		// Brings the cache states in line with the playlist and the player
		@Override
		protected final Object doInBackground(Object[] arg) {
			// Reconciles each cached playlist item with the player, checking isCancelled on every
			// item so a cancel from onStop ends the loop early; returns whether the list needs
			// redrawing.
			int count;
			boolean refreshRequired = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteStreamedContent = CacheSettings.isCacheEnabled();
				boolean deleteUnpinnedQueuedContent = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, the item compared against is
					// AudioItem.empty().
					boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem itemToTest = activity.playlist.getItem(i);
						if (itemToTest != null) {
							String audioUrl = itemToTest.uri;
							boolean currentItem = itemToTest.isSameAs(currentAudioItem);
							if (activity.cacheService.hasItem(audioUrl)) {
								boolean deleteContent;
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
								// For a downloaded entry, deleteContent ends true only when
								// caching is enabled and its file exists; in every other case the
								// entry's downloaded flag is cleared.
								if (cacheItem.downloaded) {
									deleteContent = false;
									if (deleteStreamedContent) {
										if (activity.cacheService != null) {
											if (audioUrl != null && audioUrl.length() > 0) {
												String fileName = activity.cacheService.getFilePath(audioUrl);
												File file = new File(fileName);
												if (file.exists()) {
													deleteContent = true;
												}
											}
										}
									}
									if (!deleteContent) {
										activity.cacheService.setDownloaded(audioUrl, false);
										refreshRequired = true;
									}
								}
								CacheItem.Status state = cacheItem.status;
								// With auto-download on, a queued downloadable non-stream item is
								// requested again.
								if (deleteUnpinnedQueuedContent && state == CacheItem.Status.QUEUED) {
									if (itemToTest.isDownloadable() && !itemToTest.type.isLiveStream()) {
										activity.cacheService.download(itemToTest.uri, false, false);
									}
								}
								else if (state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status on any item other than the
									// service's current one is reset to STOPPED.
									if (!playlistIsCurrent || !currentItem) {
										activity.cacheService.setStatus(audioUrl, CacheItem.Status.STOPPED);
										refreshRequired = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistIsCurrent && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioUrl, CacheItem.Status.STREAMING);
										refreshRequired = true;
									}
									else {
										activity.cacheService.setStatus(audioUrl, CacheItem.Status.PLAYING);
										refreshRequired = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(audioUrl, CacheItem.Status.PAUSED);
									refreshRequired = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the downloaded flags are reconciled, with the
					// same file rule as above.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem itemToTest = activity.playlist.getItem(i);
						if (itemToTest != null) {
							String audioUrl = itemToTest.uri;
							if (activity.cacheService.hasItem(audioUrl)) {
								boolean deleteContent = false;
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
								if (cacheItem.downloaded) {
									deleteContent = false;
									if (deleteStreamedContent) {
										if (activity.cacheService != null) {
											if (audioUrl != null && audioUrl.length() > 0) {
												String fileName = activity.cacheService.getFilePath(audioUrl);
												File file = new File(fileName);
												if (file.exists()) {
													deleteContent = true;
												}
											}
										}
									}
									if (!deleteContent) {
										activity.cacheService.setDownloaded(audioUrl, false);
										refreshRequired = true;
									}
								}
							}
						}
					}
				}
			}
			// Otherwise (no playlist or no cache service) no refresh is required.
			return new Boolean(refreshRequired);
		}

		// Runs on GUI thread with the result of doInBackground()
		@Override
		protected final void onPostExecute(Object arg) {
			boolean needsRefresh = (Boolean)arg;
			// Redraws only when not cancelled and the background pass changed something.
			if (!isCancelled() && needsRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		}

		@Override
		protected final void onCancelled() {
			return;
		}
	}

}
