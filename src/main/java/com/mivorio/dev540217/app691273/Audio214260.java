/*
 * Shows a list of audio tracks, drives a separately bound player service through intents and keeps
 * its on-screen controls in step with the broadcasts that service sends back. onCreate builds the
 * track list straight from resource arrays, or asks a playlist manager service to load or expand a
 * saved list, whose result arrives through PlaylistManagerReceiver. onStart binds the player
 * service and registers three broadcast receivers, and onStop undoes both, so every control update
 * depends on that pairing. Shuffle and repeat changes are written to this screen's playlist, to
 * the service's copy and to shared preferences, from which the getters read them back.
 * Long-pressing a row opens a menu whose group id picks an action: share, download, show track
 * info through dialogs 3 and 2, or a write-settings then storage-permission chain that ends in a
 * ringtone service.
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

import com.mivorio.dev540217.app691273.Playlist.AdvanceReason;
import com.mivorio.dev540217.app691273.Playlist.ExpandMode;
import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio214260 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this screen and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * The manager service receives this file name for each load, expand-then-save and save
	 * request, so all three touch the same stored playlist.
	 */
	static final String PLAYLIST_FILENAME = "Audio214260_playlist.json";
	/**
	 * Handed to the cache service's requestLoad as soon as that service connects.
	 */
	static final String CACHE_FILENAME = "Audio214260_cache.dat";

	/**
	 * These five actions go onto one filter in onStart, and AudioServiceReceiver picks its branch
	 * by comparing the intent's action with them.
	 */
	private static final String ACTION_STATE_CHANGED = "com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED";
	private static final String ACTION_NOWPLAYINGTEXT_CHANGED = "com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.mivorio.dev540217.app691273.broadcast.ERROR";

	/* package */ int colorIndex = -1;

	// Tracks a request for a permission or setting.
	private int pendingRequestType = -1;
	/**
	 * With pendingRequestType, remembers which track and which sound type (1 ringtone, 2
	 * notification, 3 alarm) a permission chain is for while dialogs and system screens are open;
	 * -1 in both means no request is pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingTrackIndex = -1;

	// The player service.
	private AudioService audioService;
	/**
	 * Becomes true when playerConnection connects; serviceBinding is set before each bindService
	 * call, so onStart does not bind twice and onStop still unbinds when the connection has not
	 * arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlayerType playerType = PlayerType.STREAM;

	// Assorted UI components
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on first use in showToast and then reused with setText, so a fast run of shuffle or
	 * repeat taps replaces the message on screen instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Toolbar theme colors.
	private int themeTextColor = 0xDFFFFFFF;
	/**
	 * The dimmed form of themeTextColor, used for the shuffle and repeat indicators when they are
	 * off; applyToolbarTheme recomputes both colors.
	 */
	private int themeTintColor = 0xDFFFFFFF;

	// Context menu and share options.
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * shareEnabled gates context-menu group 4 both when the menu is built and when an item is
	 * handled; shareIconEnabled decides in onCreateOptionsMenu whether the share action is pinned
	 * to the toolbar or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	// The track info dialog.
	private View trackInfoView;
	/**
	 * Read from the dialog's scroll view in onSaveInstanceState and reapplied in onPrepareDialog
	 * after the description text is set, so the dialog reopens at the same scroll offset.
	 */
	int trackInfoScrollY;

	/**
	 * These fields fill dialog 2; a null or empty value hides that field's heading, divider and
	 * text, and all of them survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch; it is cancelled by the progress dialog's cancel listener or by onDestroy,
	 * and cleared when showTrackInfo starts.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; it is saved as a parcelable so a recreated screen can
	 * force a playlist reload and retry.
	 */
	AudioItem gettingTrackInfo;

	// The toolbar color.
	private int toolbarColor;

	/**
	 * Mirrors the last text handed to setTrackTitle, even when the view was missing; the Stopped
	 * and now-playing branches compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	// The display rotation at startup.
	private int displayRotation = -1;
	/**
	 * Flipped by the blinker on each tick; when true the next tick shows the current time, when
	 * false it hides it.
	 */
	private boolean blinkOn = false;

	// Manages the current playlist.
	private Playlist playlist;
	/**
	 * True when the list comes from the playlist manager rather than fixed resources; it decides
	 * whether onStop saves the list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	// The audio cache service.
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheLoader;

	// Various broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Updates the controls from player broadcasts, but only while the service is playing a
	 * playlist that matches this screen's; every action is ignored otherwise, so another screen's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// Not our playlist.
			} else if (ACTION_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

				// The extra must carry the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for a missing or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting: the pause button is shown, the seek bar and time
					// reset to zero, and the blinker is stopped with the time forced visible so a
					// half-finished blink cannot leave it hidden.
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

					// onStop nulls seekBar, so it is looked up again here; the title is blanked
					// only when it does not already read no_track, which keeps that placeholder on
					// screen.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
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
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// The blinker starts here and is stopped again by the Preparing, Stopped and
					// Playing branches.
					case Paused:
						// Blink the time when paused.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Every row is rebound after any state change so the list reflects the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// The position shares its units with the seek bar maximum, which updateSeekBar
					// sets from getDuration, and TimeFormatter turns it into the label.
					int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String time = TimeFormatter.format(seekPosition);
					setCurrentTimeText(time);
				}
			} else if (ACTION_NOWPLAYINGTEXT_CHANGED.equals(action)) {
				// This local shadows the field; an empty text becomes no_track, and a non-empty
				// one is blanked while the service is stopped and the field is not no_track,
				// matching the Stopped branch so a late text broadcast cannot refill the title
				// after a stop.
				String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio214260.this.statusText != null && !Audio214260.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			} else if (ACTION_TRACK_CHANGED.equals(action)) {
			} else if (ACTION_ERROR.equals(action)) {
				// An error message replaces the track title; a broadcast without one changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Handles the replies to load, expand and save requests sent to the playlist manager service;
	 * the playlist itself travels through the manager's static getPlaylist slot, not through the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updatePlayer = true;
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer turns false when there is no service or the service holds a
				// different playlist, so loading never replaces another screen's playback; a
				// service with no playlist at all still receives this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}

				// Shuffle and repeat are read from preferences before the swap, so the received
				// list takes on the user's current modes rather than the ones stored with it.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio214260_PlaylistManager.getPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track and state into the new
					// list; refreshPlaylistView then rebinds the adapter and restores the saved
					// scroll row.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list goes straight back to the manager for writing to
					// PLAYLIST_FILENAME.
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A list swapped in while playback is paused restarts the time blink that
					// refreshPlaylistView and the swap do not touch.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays
				// through an expand request.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled as for PLAYLIST_LOADED, except that no save is sent here, because
				// expandPlaylist already asked the manager to save after expanding.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updatePlayer = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio214260_PlaylistManager.getPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner started by expandPlaylist is cleared once the expanded list
				// arrives.
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the manager's error statuses, only ERROR_EXPANDING needs action here,
				// clearing the refresh spinner; a missing status extra is ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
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

	/**
	 * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post through
	 * it so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/* package */ boolean showingTrackInfo;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Whether the refresh menu item is kept; onCreate sets it for expandable playlists and it
	 * survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the next service connection or list refresh starts playback from track 0;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;

	/**
	 * isNewHtml compares stream URLs against this value and skips the HTML fetch for a match;
	 * volatile makes a write on one thread visible to the others.
	 */
	volatile String lastBadHtml;
	private boolean retainingConfig;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// The service gets this screen's playlist before the play intent, so it plays this list
		// from the current index, or from 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves itself; otherwise only the local cursor
			// moves and the rows redraw, so the next play starts from the new index.
			if (isPlayingPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle between ON and OFF.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
			RepeatMode repeatMode = getRepeatMode();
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
				default:
					break;
			}
		}
	}

	/**
	 * Looks the seek bar up again each call, since onStop nulls it; it stays disabled unless the
	 * service plays this playlist, and when the track is prepared the maximum, both time labels
	 * and a one-second progress tick are set from the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				String positionText;

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					// -1 stands for no position and shows as 0:00; getDuration is checked the same
					// way below.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						positionText = TimeFormatter.format(seekPosition);
						setCurrentTimeText(positionText);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
						setCurrentTimeText(positionText);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						positionText = TimeFormatter.format(duration);
						setTotalTimeText(positionText);
					} else {
						positionText = "0:00";
						setTotalTimeText(positionText);
					}
					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every second while the service is
						// playing, so this call starts the ticking.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call, replacing the earlier one.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only drags by the user reach seekTo; setProgress calls from
								// broadcasts arrive with fromUser false and so do not feed back
								// into the service. The time label follows the thumb even when
								// another playlist is playing.
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									String posString = TimeFormatter.format(progress);
									setCurrentTimeText(posString);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				// The play or pause button is picked from the service's live playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each tick toggles the current-time view between visible and invisible; the paused branches
	 * start it and the other playback states and onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * The item id carries the track index and the group id chooses the action; ids of -1 go to the
	 * superclass, and any group not handled here returns the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		Intent shareIntent;
		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			// Group ids here must match those added in onCreateItemContextMenu. Groups 1 to 3
			// also serve as the request type and permission request code for ringtone,
			// notification and alarm.
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need the system write-settings grant on Android 6 and later,
				// then storage permission, before startSetRingtone runs with the matching
				// RingtoneManager type.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// Shares describeItem's text for the row; when that is empty the listening_to
				// string is filled with the app name instead.
				case 4:
					if (shareEnabled) {
						shareIntent = null;
						String trackDesc = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								trackDesc = describeItem(audioItem);
								if (trackDesc.length() == 0) {
									trackDesc = getString(R.string.listening_to, StringUtils.getAppName(this, colorIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// showDialog(3) opens the progress dialog, and onPrepareDialog starts the fetch
				// for gettingTrackInfo.
				case 6: // Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				// Uses the bound cache service when connected, otherwise starts it with a DOWNLOAD
				// intent; the AUTOPLAY extra and the third download argument are true here and
				// false for group 12.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent serviceIntent;
								serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Just download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent serviceIntent;
								serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				// Needs a bound cache service, because no fallback intent is sent for cancelling.
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // Play from the beginning
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play selected track
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16: // Pause playback
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17: // Stop playback
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// The cache entry's size is set to 0; for the playing row the service is also
				// rewound to 0 with autoplay off, and the rows redraw when anything changed.
				case 18: // Forget progress
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service when connected, else through a DELETE
				// intent.
				case 19: // Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group handled above reports true, even when its guard let nothing happen.
			handled = true;
		}
		return handled;
	}

	/**
	 * Builds an empty expander with the current modes and this class as owner, parks it in the
	 * manager's static slot, then starts the EXPAND request naming the four resource arrays. The
	 * slot must be filled before startService so the manager finds it, and the spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214260_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214260/playlist_691273_540217_214260";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio214260_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214260_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214260_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214260_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214260_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch sends no
		// save of its own.
		expandIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Below Android 6 the write-settings permission is granted at install, so the check returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE, as on a device without
	 * cellular service, counts as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item with a spinning ProgressBar when the menu exists, otherwise
	 * records the request in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	/**
	 * True when the service is bound and holds a playlist matching this screen's; most control
	 * updates are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL; a
	 * stored name that is not a ShuffleMode makes valueOf throw. The playlist and service
	 * fallbacks run only when getSharedPreferences returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String valueFromPrefs = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(valueFromPrefs);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode, reading REPEAT_MODE with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String valueFromPrefs = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(valueFromPrefs);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (-1), plus the playlist's state and
	 * current index in this screen's own preferences; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and a
	 * remote item then adds " " plus its URI. An untitled item uses its URI alone, and an item
	 * with neither gives "", which the caller replaces with the app-name text.
	 */
	private String describeItem(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String album;
			String artist;
			String published;

			title = audioItem.title;
			if (title != null && title.length() > 0) {
				album = audioItem.album;
				artist = audioItem.artist;
				published = audioItem.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean havePublished = published != null && published.length() > 0;

				if (haveAlbum || haveArtist || havePublished) {
					title = title + " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (havePublished) {
							title = title + ", " + published;
						}
					} else if (haveArtist) {
						title = title + artist;
						if (havePublished) {
							title = title + ", " + published;
						}
					} else if (havePublished) {
						title = title + published;
					}
					title = title + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					title = audioItem.uri;
				} else {
					title = "";
				}
			}
		}
		// The result passes through the listening_to format, or is empty when the title is empty.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Runs every 1000 ms while the service plays and stops posting itself once playback stops; -1
	 * shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, takes the service from the binder, refreshes the seek bar and reconciles
	 * playlists. An empty service receives this list without autoplay; a matching one is adopted,
	 * so both sides share one object; a different one is left playing untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Blink the time if the service is paused.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so send it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopt the service's copy of the same playlist.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Update the adapter with the new playlist.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A start requested before the service connected runs now, from track 0.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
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
	 * Once connected, the cache service is asked to load its state from CACHE_FILENAME.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound =  true;
			cacheService.requestLoad(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 3 is the progress dialog, and preparing it picks the fetch. A live stream gets an
	 * HTML fetch unless its URL equals lastBadHtml, which shows empty metadata instead. An asset
	 * gets an AssetInfoTask on a descriptor under the playlist folder; anything else gets a
	 * StreamInfoTask on its URI.
	 */
	@Override
	protected void onPrepareDialog(int messageId, Dialog dialog) {
		super.onPrepareDialog(messageId, dialog);
		if (messageId == 3) {
			final AudioItem pendingItem = gettingTrackInfo;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						gettingTrackInfo = pendingItem;
						AudioBrowserTrackCallback callback = new AudioBrowserTrackCallback(this, pendingItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfo = pendingItem;
					AudioBrowserInfoCallback callback = new AudioBrowserInfoCallback(this, pendingItem);
					if (pendingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = pendingItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
							// or null folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new AudioBrowserSetupRunnable(this, pendingItem));
							}
						}
					} else {
						StreamInfoTask fileTask = new StreamInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new AudioBrowserErrorRunnable(this));
				}
			}
		} else if (messageId == 2) {
			// Dialog 2 is refilled each time it is shown; artist, album, year, metadata and
			// description each show their heading, divider and text when non-empty, or set all
			// three to GONE so the layout closes up.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView trackInfoTextView;
				// The track name
				trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTextView != null) {
					String trackTitle = trackInfoTitle;
					if (trackTitle != null && trackTitle.length() > 0) {
						trackInfoTextView.setText(trackInfoTitle);
					} else {
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				// The artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The shoutcast metadata
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// The description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll it back to where it was last time.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has measured the new
							// text; scrolling at once would be clamped to the old content height.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Managed dialogs are created once and cached. Cancelling dialog 3 cancels the fetch and
	 * removes the dialog so a later request builds it afresh. Dialog 2 keeps its inflated view in
	 * trackInfoView for onPrepareDialog to refill.
	 */
	@Override
	protected Dialog onCreateDialog(int requestedId) {
		Dialog dialog;
		switch (requestedId) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
				break;

			default:
				dialog = super.onCreateDialog(requestedId);
				break;
		}
		return dialog;
	}

	/**
	 * Clears the fetch state, then on the main thread closes the progress dialog, fills the info
	 * fields and shows dialog 2. Identity with the shared ShoutcastInfo.empty() instance means
	 * there is no metadata; artist, album and year are emptied here whatever the source.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);

							if (metadata != null && metadata != ShoutcastInfo.empty()) {
								String lineSep = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									// A non-empty stream song title goes under the item title
									// after a blank line.
									trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								// A non-zero status reads as online; the listener counts and
								// bitrate follow, one per line.
								trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
										+ lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
										+ lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
										+ lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}

							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * A null URL counts as not new, so no HTML fetch starts for it.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it gives for the
	 * URL.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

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
	 * The local list is reshuffled when shuffle turns on, while the service's copy is reshuffled
	 * only when its order differs from the local one, so a shared or already matching order is not
	 * shuffled twice. The mode is then stored as PLAYLIST_MODE and any message is toasted.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the current icon in the full text color; off or any other mode sets the
	 * plain icon in the dimmed tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon, stores REPEAT_MODE and
	 * toasts any message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF draws the plain icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain
	 * icon in the full text color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Send the items to the service and launch the player.
	private void playTrack(int index) {
		// The local index is set first so the service receives a list already pointing at the
		// track; the item comes from the adapter, so nothing plays without an adapter or a bound
		// service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;
			// If the service is not bound yet the play intent also binds it; otherwise the seek
			// bar is refreshed straight away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and with the player, then reports
	 * whether anything changed so onPostExecute can redraw. The activity field must be set before
	 * execute, since no constructor fills it.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
		Audio214260 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean doAgain;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean hasCurrentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in, so no row
					// matches as current.
					AudioItem currentItem = hasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					doAgain = false;

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String mediaKey = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(mediaKey)) {
								CacheItem cacheItem = activity.cacheService.getItem(mediaKey);

								// A downloaded flag is cleared unless caching is enabled and the
								// file still exists on disk.
								if (cacheItem.downloaded && !(autoDelete && activity.hasCachedFile(mediaKey))) {
									activity.cacheService.setDownloaded(mediaKey, false);
									doAgain = true;
								}

								CacheItem.Status filePlayerState = cacheItem.status;
								// With auto-download on, a queued entry starts downloading when
								// the item is downloadable and not a live stream.
								if (autoDownload && filePlayerState == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((filePlayerState == CacheItem.Status.PLAYING || filePlayerState == CacheItem.Status.STREAMING) && (!hasCurrentTrack || !isCurrentItem)) {
									activity.cacheService.setStatus(mediaKey, CacheItem.Status.STOPPED);
									doAgain = true;
								}
							}

							// The current track's entry follows the service: streaming, playing,
							// or paused.
							if (hasCurrentTrack && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(mediaKey, CacheItem.Status.STREAMING);
										doAgain = true;
									} else {
										activity.cacheService.setStatus(mediaKey, CacheItem.Status.PLAYING);
										doAgain = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(mediaKey, CacheItem.Status.PAUSED);
									doAgain = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					doAgain = false;

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String mediaKey = item.uri;
							if (activity.cacheService.hasItem(mediaKey) && activity.cacheService.getItem(mediaKey).downloaded && !(autoDelete && activity.hasCachedFile(mediaKey))) {
								activity.cacheService.setDownloaded(mediaKey, false);
								doAgain = true;
							}
						}
					}
				}
			} else {
				doAgain = false;
			}
			return new Boolean(doAgain);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean doAgain) {
			// A cancelled task does not touch the list, which onStop may already have left.
			if (!isCancelled() && doAgain && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheStatusTask cacheStatusTask;

	/**
	 * Negative positions, such as a row index of -1, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
	 * play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * statusText is recorded before the view lookup, so the saved state keeps the title even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
		this.statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    /**
     * The adapter is created on first use with this screen as click and context-menu listener, and
     * later only receives the new playlist; the list then scrolls to the row savePreferences
     * stored.
     */
    private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214260));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int startIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(startIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				// A pending start plays track 0 when the service is stopped, or paused on another
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0); // Start playing.
				}
				refreshPending = false;
			}
		}
    }

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int resultCode) {
		String name;
		switch (resultCode) {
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
				throw new IllegalArgumentException("Invalid type: " + resultCode);
		}
		return name;
	}

	/**
	 * Records the pending request, then starts the ringtone step at once if storage permission is
	 * granted. Otherwise it asks for the permission, with request code equal to requestType so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to a sound type, showing a rationale
	 * dialog first when the platform suggests one.
	 */
	private void ensureStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio214260.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50; the
	 * package in the URI must equal the app's id or the screen opens for another app. The answer
	 * comes back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Needs external storage in the mounted state and a valid index. Live streams are refused, and
	 * a ringtone also needs a phone radio. The item, playlist folder and type then go to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int index, final int resultCode) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedRingtoneItem = null;
				if (playlist.isValidIndex(index)) {
					selectedRingtoneItem = playlist.getItem(index);
				}
				if (selectedRingtoneItem != null) {
					if (selectedRingtoneItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(resultCode)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneRadio() && resultCode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", selectedRingtoneItem);
					serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", resultCode);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(resultCode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * After the write-settings screen, a granted permission moves on to the storage step with the
	 * remembered track; a refusal clears the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						ensureStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults, as when the request is interrupted, is treated as a refusal; the
	 * pending request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Builds the long-press menu for a valid row: group id is the action and item id the track
	 * index, which onContextItemSelected reads back. Track info is offered only when the item
	 * exists, and a ringtone also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		boolean valid = false;
		AudioItem audioItem = null;
		if (playlist != null && playlist.isValidIndex(index)) {
			valid = true;
			audioItem = playlist.getItem(index);
		}
		if (valid) {
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneRadio()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio214260_activity_title);
		boolean fetchTrackInfo = false;

		// Inflate the music controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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

		// Set up the playlist recycler adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the saved state, if there is any.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info dialog that was showing or loading forces a fresh playlist load below.
			fetchTrackInfo = showingTrackInfo || gettingTrackInfo != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// While the manager is already busy no new request is made; a fresh start only works out
		// expandability, and the spinner shows only during an expand.
		if (Audio214260_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio214260_track_types,
						R.array.Audio214260_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio214260_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio214260_track_types,
					R.array.Audio214260_track_files);
			if (playlistExpandable) {
				// 86,400,000 ms is 24 h (24 × 60 × 60 × 1000), the maximum age passed to the
				// manager; 0 is passed when track info was showing or being fetched.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || fetchTrackInfo) {
					maxAgeMillis = 0;  // Force refresh
				}
				needRefreshAction = true;
				loadPlaylist(maxAgeMillis);
			} else {
				// This is the initial playlist for fixed entry apps.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio214260/playlist_691273_540217_214260";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio214260_track_files,
						R.array.Audio214260_track_titles,
						R.array.Audio214260_track_descriptions,
						R.array.Audio214260_track_types);
				resourceExpander.expandMode = ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout wrapper = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.setupAds(this, wrapper);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * -1 means no swatch color, so the text color comes from the toolbar theme; the tint is that
	 * theme's inactive form of the text color. Transport buttons and time labels take the text
	 * color, while the shuffle and repeat indicators start with the tint.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			themeTextColor = swatchTextColor;
		}
		themeTintColor = themeTextColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			themeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), themeTextColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and any spinner requested
	 * before the menu existed is shown now; otherwise the item is removed and refreshMenuItem is
	 * cleared so showRefreshAction only records requests.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int action = item.getItemId();
		switch (action) {
			case R.id.share:
				// Prefers the service's now-playing text, plus the URI for remote items, once the
				// track is prepared; otherwise it describes the local current item, and finally
				// falls back to the app-name text.
				String trackName = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = describeItem(playlist.getCurrentItem());
				}
				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to, StringUtils.getAppName(this, colorIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll row is saved first, so refreshPlaylistView can return to it when the
				// expanded list arrives.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		return handled  ||  super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given maximum age; the reply arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.LOAD", null, this, Audio214260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.action.SAVE", null, Audio214260.this, Audio214260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list goes through the manager's static slot, so it must be set before the SAVE
		// request starts.
		Audio214260_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * For a distinct but matching list, carries the service's current track over: the service's
	 * index is kept if it still points at the item the service is on, otherwise the item is found
	 * in the new list, then by URI. Example: the service's index is 3 but it is on item Y, which
	 * sits at 5 in the new list, so the new list's index becomes 5. A non-matching service list
	 * returns without changes.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
			    Playlist.reset();
				if (servicePlaylist != newPlaylist) {
					// Only sync with the matching playlist.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service has a list, so savePreferences
				// and the rows see it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Cancels any running info fetch, stops blinking and drops the service reference, which onStop
	 * has already unbound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row and playback state are saved each time the screen leaves the foreground.
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * For expandable lists, an EXPANDED status is expanded again, and a SAVED status is reloaded
	 * with the 24 h maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio214260_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the screen is kept across a configuration change and reset in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Saves the current media player state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate, including "LastBad7Html"; the scroll offset
		// is read from the live view only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// The parent screen names come from the activity_000_classes string array.
		String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio214260_activity_title); }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds the player with a START action, marking serviceBinding first so another onStart does
	 * not bind again, and registers the three receivers. On Android 13 and later they are
	 * registered not exported, so broadcasts from other apps are not delivered.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOWPLAYINGTEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(audioServiceReceiver, filter);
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
					this.registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(ringtoneReceiver, filter);
				}
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214260.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(playlistReceiver, filter);
				}
			}
		}
		// The seek bar is refreshed from any service already connected; a new connection refreshes
		// it again in onServiceConnected.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds, and
	 * unregisters and nulls each receiver so onStart registers fresh ones. Cached views are
	 * dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio214260_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch color of -1 leaves the controls background alone; the text color is applied either
	 * way, with -1 there falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Use the swatch color to color the music controls background.
			LinearLayout controlsWrapperLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsWrapperLayout != null) {
				controlsWrapperLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}
}
