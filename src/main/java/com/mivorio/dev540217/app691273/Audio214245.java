/*
 * Shows a track list in a RecyclerView and drives a separate AudioService with start intents for
 * play, pause, stop, previous and next. The service reports back through broadcasts, which update
 * the seek bar, times, title and buttons only while its list matches this activity's `playlist`.
 * Expandable lists go through Audio214245_PlaylistManager: the activity fills the manager's static
 * playlist slot, starts it with an action, and takes the results from its broadcasts. Shuffle and
 * repeat modes persist in a named preferences file, while scroll position and current track go to
 * the activity's own preferences. Binding and receivers live from onStart to onStop.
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
 * Serves as the click listener for every control button and as both the item-click and
 * context-menu listener of PlaylistAdapter, which is why refreshTrackList passes `this` three
 * times when it creates the adapter.
 */
public class Audio214245 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is a progress
	 * dialog whose onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO then shows the
	 * fetched fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Item whose info is being fetched. It is set from the context menu, cleared when a result
	 * arrives or the fetch is cancelled, and saved in instance state so onCreate knows a fetch was
	 * under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Fields shown by the track info dialog. onPrepareDialog hides a field's heading, divider and
	 * text when its value is null or empty, and all of these fields round-trip through instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the info dialog. It is read from the live dialog in
	 * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the info dialog, kept so that onPrepareDialog and onSaveInstanceState can
	 * find its child views.
	 */
	View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until OK or cancel closes it. onCreate uses it
	 * to choose a zero max age when it reloads the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose page fetch failed with code -1 or -3; isNewHtml refuses to
	 * refetch that same URL. The field is volatile, so a write made on one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Stop handling
	 * compares it with the no_track string, and it is saved and restored across recreation.
	 */
	private String statusText;

	private int controlsBackgroundColor;

	/**
	 * Set when the service binds and cleared only in onDestroy; a disconnect leaves the last
	 * reference in place.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both are set by cacheConnection. Cache menu actions call the service directly while it is
	 * non-null and fall back to start intents otherwise.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			}
			else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action) == true) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both take the manager's current
	 * playlist, give it the persisted shuffle and repeat modes, and push it to the UI and the
	 * service. NOT_LOADED falls back to a fresh expansion, and an ERROR_EXPANDING status stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
				// Computed before `playlist` is replaced, so it tests the service against the list
				// shown so far. It is true when the service has no list or holds one matching the
				// old list, meaning the service should follow this activity to the new list.
				boolean serviceWillRefresh = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true));
				// Modes come from preferences first, so a list read from the JSON file takes the
				// user's current shuffle and repeat choices rather than the ones it was saved
				// with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio214245_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the UI refresh, so the new list already carries the service's
					// current index and playback state when the adapter draws it.
					reloadServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back through the manager: savePlaylist
					// fills the static slot, then starts SAVE. The expanded branch below skips
					// this step because expansion is started with SAVE_AFTER_EXPANDING.
					savePlaylist();

					// This second hand-over also covers the case where reloadServicePlaylist
					// returned early because the new tracks no longer match the service's list. If
					// the service was following the old list, it is switched to the new one
					// anyway.
					if (serviceWillRefresh == true) {
						// startPosition is reset to 0 here, as in every other hand-over to the
						// service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Refreshes the max, the times and the buttons against the new list; the seek
					// bar stays disabled when the service is on another list.
					updateSeekBar();

					// Loaded while the service is paused on this playlist: keep the time blinking.
					if ((audioService != null) && (isServicePlayingThisPlaylist() == true)) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
				// With no loaded list, the playlist is rebuilt from the resource arrays.
				// expandPlaylist also starts the refresh spinner, which the EXPANDED or
				// ERROR_EXPANDING broadcast later stops.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
			}
			else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
				// Same hand-over as the LOADED branch, but without saving. The spinner is stopped
				// even when the manager's slot held no playlist.
				boolean serviceWillRefresh = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio214245_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reloadServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceWillRefresh == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.ERROR".equals(action) == true) {
				String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					// Only ERROR_EXPANDING stops the spinner; other errors leave the UI as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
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
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
	 * service holds a list that does not match this activity's, so playback of another list never
	 * moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingThisPlaylist() == true) {
				if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action) == true) {
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					// A missing or unknown STATE extra makes valueOf throw NullPointerException or
					// IllegalArgumentException, so each state broadcast has to carry a
					// PlaybackState name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
					switch (playbackState) {
						// Preparing: the title comes from the service, the pause button shows,
						// blinking stops with the time left visible, and the position resets to
						// 0:00 before the track starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						case Stopped: {
							// onStop nulls seekBar, so it may need to be looked up again here.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already reads no_track, so the
							// placeholder survives a stop while a track name or an error message
							// does not. A null statusText leaves the title alone.
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track)) == false) {
									setTrackTitle("");
								}
							}

							break;
						}

						case Playing: {
							// updateSeekBar sets the max from the new track's duration and
							// restarts the one-second progressUpdater loop, which ends by itself
							// when playback stops.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								// While paused, the current time blinks. Preparing, Playing and
								// Stopped each stop the timer and force the time visible, so it is
								// never left hidden.
								blinkTimer.start();
							}
							break;
						}

						default:
							break;
					}

					// Every state change redraws all rows so that row state follows the service.
					// recyclerView is set in onCreate, before any receiver is registered in
					// onStart.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action) == true) {
					// Without a seek bar, the position broadcast changes nothing, not even the
					// time text.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text that arrives while
					// the service is stopped is blanked unless the title already reads no_track.
					// With statusText "Song A" the title becomes "", but a no_track title is
					// replaced by the new text.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					}
					else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if (statusText != null) {
								if (statusText.equals(getString(R.string.no_track)) == false) {
									text = "";
								}
							}
						}
					}

					setTrackTitle(text);
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action) == true) {
				}
				else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action) == true) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					// Service errors replace the title; a broadcast without a message leaves it
					// unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Connection for AudioService. It is bound from onStart, and from playTrack when no binding
	 * exists yet, and it is unbound in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
			// other binder makes this cast throw.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The seek bar is refreshed first so that it reflects whatever the service is already
			// doing. When the service is paused, the time starts blinking at once.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this activity's list with auto
				// play off, so nothing starts until a track is chosen.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already holds a matching list, the activity and the adapter
					// adopt the service's instance, so index and state changes made by the service
					// appear here. A service list that does not match is left alone.
					if (playlist.matches(servicePlaylist) == true) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh flagged before the service was bound plays the first track now.
				// Clearing the flag limits this to a single play.
				if (playlistRefreshPending == true) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio214245_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView currentTimeView;
	/**
	 * Each tick flips the current time between visible and invisible. Callers stop the timer and
	 * then force VISIBLE, because stopping it can leave the view in its hidden phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Phase of the next blink tick: true makes the next tick show the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Polls the service once a second while it is playing. It reposts itself only while isPlaying
	 * is true, so the loop ends by itself when playback pauses or stops; updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position, and the time then reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String progressText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(progressText);
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private Playlist playlist;
	private PlaylistLoader cacheBinding;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Passed as -1 to StringUtils.getAppName when the fallback share text is built.
	 */
	int shareSourceId = -1;

	private TextView totalTimeView;

	// Context menu request state.
	private int pendingRequestCode = -1;
	/**
	 * Sound request carried across permission dialogs and the system settings screen. The code is
	 * 1, 2 or 3 (ringtone, notification, alarm), the same values as the context menu groups. Both
	 * fields return to -1 once the request is handled or declined.
	 */
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused, so rapid shuffle or repeat taps replace the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	// Player and theme.
	private int activeTint = -536870913;
	/**
	 * Both are replaced in applyToolbarColors. The active tint colours the buttons and time text
	 * and marks an active shuffle or repeat mode; the inactive tint marks a mode that is off.
	 */
	private int inactiveTint = -536870913;
	/**
	 * serviceBinding turns true once bindService has been requested, and serviceBound once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Enabled options.
	private boolean ringtoneMenuEnabled = false;
	/**
	 * With these values, the row context menu offers only track info and share.
	 * onContextItemSelected checks the same flags again before it acts.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls the toolbar share action, which is separate from the per-row share entry governed
	 * by shareMenuEnabled.
	 */
	private boolean shareOptionEnabled = true;

	// Cache and refresh state.
	private boolean playlistRefreshPending;
	/**
	 * Reconciles cache entries in the background; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created during construction on the main thread, so the runnables it posts run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the track arrays describe a playlist that needs expanding. The list then comes
	 * from the playlist manager and is saved on stop, and the toolbar shows a refresh action.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Records a spinner requested before the options menu existed; onCreateOptionsMenu starts it
	 * once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set in onCreate for expandable lists
	 * and carried through instance state.
	 */
	private boolean needRefreshAction;
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Builds share text for a row: the title, then whichever of artist, album and year are
	 * present, comma-separated in parentheses, then the URI after a space for remote items.
	 * Example: title "Intro", no artist, album "Live" and year "1999" give "Intro (Live, 1999)".
	 * With no title the URI alone is used, and with neither an empty string; the listening_to
	 * format wraps the result either way.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist == true) {
						details = details + artist;
						if (hasAlbum == true) {
							details = details + ", " + album;
						}
						if (hasYear == true) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum == true) {
						details = details + album;
						if (hasYear == true) {
							details = details + ", " + year;
						}
					}
					else if (hasYear == true) {
						details = details + year;
					}
					text = details + ")";
				}

				if (item.isRemote() == true) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Selects a track and asks the service to play it. The index is set on the activity's list
	 * first, and the item is looked up through the adapter. With no adapter item or no service,
	 * only the selection changes. Otherwise the service gets this list with position 0 and auto
	 * play off, followed by a play intent that names the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				// The same intent starts the service and, while unbound, is reused to bind with
				// Context.BIND_AUTO_CREATE.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Dropping the cached title view makes updateSeekBar fetch the title from the
				// service again, because it sets the title only while this reference is null.
				trackTitleView = null;
				if (serviceBound == false) {
					// On the unbound path, onServiceConnected refreshes the seek bar once the
					// connection arrives.
					serviceBinding = bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214245_activity_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Finds the view lazily and caches it; before the controls are inflated it does nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the label for a RingtoneManager type, used in error toasts. Any type other than
	 * alarm, notification or ringtone throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

	/**
	 * statusText is updated before the view lookup, so it holds the text even when the view does
	 * not exist yet.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
	 * saved by savePosition. A pending refresh plays track 0 only when the service is stopped, or
	 * paused on a different list. In every other case the flag is simply cleared, so current
	 * playback continues.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214245));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file, not the named file that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if ((playlistRefreshPending == true) && (playlist != null) && (audioService != null)) {
				boolean servicePlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (servicePlayingThisPlaylist == false))) {
					playTrack(0);
				}

				playlistRefreshPending = false;
			}
		}
	}

	/**
	 * Reads the persisted mode, defaulting to SEQUENTIAL when the key is absent; a stored name the
	 * enum does not know makes valueOf throw. The fallback to the list's mode, then the service's,
	 * then SEQUENTIAL, applies only when no preferences object comes back.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, for the REPEAT_MODE key and with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return repeatMode;
	}

	/**
	 * Records the first fully visible row, plus the list's playback state and current index, in
	 * the activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
	 * fully on screen, for example with an empty list, and that is stored as 0. commit writes
	 * synchronously, so the values are saved before the caller continues.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Starts a LOAD of the saved JSON list and passes maxAgeMillisecs to the manager; the outcome
	 * arrives as a LOADED or NOT_LOADED broadcast. Callers pass either one day, 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms, or 0 from onCreate when a track info fetch or dialog was active.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.LOAD", null, this, Audio214245_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214245_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Despite its name, it does not check playback state. It is true whenever the service holds a
	 * list that matches this one according to Playlist.matches, even while stopped or paused, and
	 * false when either side is missing.
	 */
	private boolean isServicePlayingThisPlaylist() {
		boolean servicePlayingThisPlaylist = (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) == true);
		return servicePlayingThisPlaylist;
	}

	/**
	 * The static slot is filled before the SAVE intent starts, so the manager finds this list when
	 * it handles the request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.SAVE", null, this, Audio214245_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214245_playlist.json");
		Audio214245_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void reloadServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service and carries over the service's current track and
		// playback state when both lists hold the same tracks. Nothing happens when the service or
		// newPlaylist is null.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (servicePlaylist != newPlaylist) {
					// A list with different tracks is never handed to the service from here; this
					// early return also skips the startPosition reset at the end.
					if (servicePlaylist.matches(newPlaylist) == false) {
						return;
					}

					// Keeps the service's own index when it points at the item being played.
					// Otherwise the item is searched in the new list with indexOf, then by URI.
					// Example: service index -1 and a current item whose URI sits at row 2 of the
					// new list give 2. With no current item the result is -1.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if ((selectedIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()) == false)) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = newPlaylist.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							selectedIndex = -1;
						}
					}

					// An index of -1, or one out of range, leaves the new list's own selection
					// untouched.
					if (newPlaylist.isValidIndex(selectedIndex) == true) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}

				// Copied so that the list the adapter redraws carries the service's state. This
				// line is reached only when the service already had a list.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no playlist, which then receives the new list with
			// no index change. startPosition is cleared on every path that gets here.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Fills the info dialog fields from the item and, for live streams, from ShoutcastInfo, then
	 * replaces the progress dialog with the info dialog. Task and item are cleared first so the
	 * fetch counts as finished. The work is posted to the main-thread handler, so the dialog calls
	 * happen on the UI thread whichever thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable updater = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compared by reference with ShoutcastInfo.empty(), the instance passed after
					// failures and for URLs that failed before; in that case only the item title
					// is shown.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// The stream's song title sits two line separators below the item
							// title.
							trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						String statusText = (shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String listenersText = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						String peakText = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						String maxText = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						String bitRateText = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						// Status, listener counts, peak, maximum and bit rate, one per line.
						trackInfoShoutcast = statusText + newLine + listenersText + newLine + peakText + newLine + maxText + newLine + bitRateText;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Live stream info has no artist, album or year, so those rows are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			};
			handler.post(updater);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the same repeat icon and differ only in tint; ONE_TRACK switches to
	 * the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Null or empty text shows nothing; the shared toast is created on first use.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by `which`; the back key or a tap
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The pause button shows only when playing is true and the service is on this list; after each
	 * call exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean needPauseButton = playing && isServicePlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (needPauseButton == true) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (needPauseButton == true) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebinds the seek bar to the service, looking it up fresh each time because onStop drops the
	 * reference. While the service is on this list, the bar is enabled and, once the service is
	 * prepared, gets the duration as max plus the current position and both time texts. Otherwise
	 * the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isServicePlayingThisPlaylist() == true)) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared() == true) {
					seekBar.setMax(audioService.getDuration());
					// Only a cleared reference, after playTrack or onStop, pulls the now-playing
					// text from the service, so a title set by a broadcast is not overwritten on
					// every refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String progressText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(progressText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						String totalText = TimeFormatter.format(totalTime);
						setTotalTimeText(totalText);
					}
					else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second poll, which reposts itself only while playing.
					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call. A user drag seeks the service only
				// while it is still on this list, but the time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser == true) && (audioService != null)) {
							if (isServicePlayingThisPlaylist() == true) {
								audioService.seekTo(progress);
							}

							String progressText = TimeFormatter.format(progress);
							setCurrentTimeText(progressText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the service's actual playing state, not the broadcast that
				// triggered this refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the activity list, the indicator and the preferences
	 * file. Persisting matters because getRepeatMode reads preferences, so the repeat button's
	 * cycle continues from the mode stored here.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((displayText != null) && (displayText.length() > 0)) {
			showToast(displayText);
		}
	}

	/**
	 * Sets the mode on both lists and shuffles the activity's list when shuffle turns on. The
	 * service's list is shuffled only when hasSameOrder says its order differs from the activity's
	 * list, and always when there is no activity list. The mode is then persisted for
	 * getShuffleMode and for lists built or loaded later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? (servicePlaylist.hasSameOrder(playlist) == false) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((displayText != null) && (displayText.length() > 0)) {
			showToast(displayText);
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
	 * Records the request, then runs setItemAsSound at once if storage writing is already granted.
	 * Otherwise it either explains first, in a dialog whose OK asks with the stored code, or asks
	 * directly. The answer arrives in onRequestPermissionsResult, which uses pendingItemIndex.
	 * Codes 1, 2 and 3 select ringtone, notification and alarm.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio214245.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission has already been granted.
			switch (requestCode) {
				case 1: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			// The immediate path needs no later callback, so the pending request is cleared here.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Explains first; on OK it opens the system write-settings screen for this package with
	 * request code 50. onActivityResult continues with the storage step once access is granted.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the row is valid, the item
	 * is not a live stream and, for ringtones, that there is a phone radio. Each failure shows a
	 * long toast. Otherwise SetRingtoneService receives the item, the list's folder and the type;
	 * its RINGTONE_SET and ERROR actions are the ones SetRingtoneReceiver listens for.
	 */
	private void setItemAsSound(int index, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == true) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) == true) ? playlist.getItem(index) : null;
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream() == true) {
					String soundTypeName = getSoundTypeName(soundType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
				}
				else {
					if ((hasTelephony() == false) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as
	 * writable.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A device that reports PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; a
	 * missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Puts a ProgressBar in the refresh item. If the menu is not built yet, the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * primaryColor -1 means there is no swatch colour, so the active tint comes from the toolbar
	 * theme's text colour and stays unchanged if the theme attribute is missing. The inactive tint
	 * is derived from the active one through the same theme. Shuffle and repeat start at the
	 * inactive tint, and the indicator updates later tint the modes that are on as active.
	 */
	private void applyToolbarColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeTint = primaryColor;
		}

		inactiveTint = activeTint;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}

		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles the control buttons. Play hands this list to the service and plays its current
	 * index, or 0 without a list; pause and stop need a bound service. Previous and next go to the
	 * service only while it is on this list; otherwise they only move this list's selection and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (buttonId == R.id.prev) {
				if (isServicePlayingThisPlaylist() == true) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (buttonId == R.id.next) {
				if (isServicePlayingThisPlaylist() == true) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on and toggles back to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is
				// persisted and announced with a toast.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one that failed; while lastBadHtml is null,
	 * every non-null URL counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (html.equals(lastBadHtml) == false);
	}

	/**
	 * Row menu items carry the action in their group id and the row index in their item id, as
	 * added by onCreateItemContextMenu. Id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			int index = id;
			AudioItem audioItem;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: {
					// Sound actions first make sure system settings are writable, then storage
					// writing; both steps end in setItemAsSound with the same code.
					if (ringtoneMenuEnabled == true) {
						if (canWriteSettings() == true) {
							requestStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;
				}
				case 2: {
					if (notificationMenuEnabled == true) {
						if (canWriteSettings() == true) {
							requestStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;
				}
				case 3: {
					if (alarmMenuEnabled == true) {
						if (canWriteSettings() == true) {
							requestStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;
				}
				// Shares the row as plain text and falls back to the app name when
				// getNowPlayingText returns an empty string.
				case 4: {
					if (shareMenuEnabled == true) {
						Intent intent = null;
						String messageText = "";
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								messageText = getNowPlayingText(selectedItem);
								if (messageText.length() == 0) {
									messageText = getString(R.string.listening_to, StringUtils.getAppName(this, shareSourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}
				// Remembers the row and shows the progress dialog; onPrepareDialog for that dialog
				// starts the actual fetch.
				case 6: {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}
				// Downloads through the bound cache service when one is available, otherwise
				// through a DOWNLOAD start intent. Group 11 sets the autoplay flag and group 12
				// clears it. Live streams and items that are not downloadable are ignored.
				case 11: {
					audioItem = (playlist != null) ? playlist.getItem(index) : null;
					if ((audioItem != null) && (audioItem.isDownloadable() == true)) {
						if (audioItem.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				case 12: {
					audioItem = (playlist != null) ? playlist.getItem(index) : null;
					if ((audioItem != null) && (audioItem.isDownloadable() == true)) {
						if (audioItem.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}

					break;
				}
				// Cancelling needs the bound cache service; this group has no intent fallback.
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}
				// Groups 14 and 15 both play the row.
				case 14: {
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the service's current track on a
				// matching list.
				case 16: {
					if ((audioService != null) && (playlist != null) && ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) == true)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}

					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null) && ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) == true)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}
				// For the service's current track, this seeks to 0 and resets the cached size. For
				// other rows only the cached size is reset, which needs the bound cache service.
				// Rows redraw only when something changed.
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;
						if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) == true) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}

							updated = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
								updated = true;
							}
						}

						if (updated == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				// Deletes the cached copy through the bound service, or through a DELETE start
				// intent when none is bound.
				case 19: {
					audioItem = (playlist != null) ? playlist.getItem(index) : null;
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}

					break;
				}
				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores saved state. It then
	 * decides where the list comes from. If the playlist manager is idle, an expandable list is
	 * loaded through the manager, while a fixed list is built from the resource arrays at once. If
	 * the manager is busy, its later broadcast supplies the list. Tints are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio214245_activity_title);

		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking a
			// new one.
			View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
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

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView has to exist in the layout, since later code uses it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean haveTrackInfoItem = false;
		if (savedInstanceState != null) {
			// Chained assignment: both fields get the saved flag, and a saved pending item below
			// also counts as an active fetch.
			haveTrackInfoItem = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here have to match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				haveTrackInfoItem = true;
			}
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistRefreshPending = false;
		if (Audio214245_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214245_track_types, R.array.Audio214245_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				// Zero max age while a track info fetch or dialog was active, otherwise one day:
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = ((showingTrackInfo == true) || (haveTrackInfoItem == true)) ? 0L : 24L * 60L * 60L * 1000L;
				loadPlaylistIfStale(maxAge);
			}
			else {
				// Fixed lists are built synchronously from the file, title, description and type
				// arrays with the persisted modes, so the list exists before onStart binds the
				// service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio214245/playlist_691273_540217_214245";
				expander = expander.fromResources(this, R.array.Audio214245_track_files, R.array.Audio214245_track_titles, R.array.Audio214245_track_descriptions, R.array.Audio214245_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshTrackList();
			}
		}
		else {
			// The playlist manager is still busy; restore the expandable state and the refresh spinner.
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these values; after recreation the restored ones
				// stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio214245_track_types, R.array.Audio214245_track_files);
			}

			if (Audio214245_PlaylistManager.isExpanding(this) == true) {
				startRefreshSpinner();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * DIALOG_TRACK_INFO inflates its view each time the dialog is created and keeps it in
	 * trackInfoView; OK or cancel ends showingTrackInfo. Cancelling the progress dialog stops any
	 * running fetch and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(Audio214245.this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio214245.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, cancelling leaves trackInfoItem set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share action is either pinned to the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled == true) {
			MenuItem unwrappedItem = menu.findItem(R.id.share);
			if (unwrappedItem != null) {
				unwrappedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (unwrappedItem != null) {
					unwrappedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					unwrappedItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a pending info fetch with interruption and drops the service reference, which a
	 * disconnect alone never clears.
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
	}

	/**
	 * Toolbar share prefers the prepared service's now-playing text, skipped when it is empty or
	 * the no_track placeholder, plus the URI of a remote current item. Without a prepared service
	 * it uses the list's current row, and with nothing at all it uses the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String messageText = "";
				if ((audioService != null) && (audioService.isPrepared() == true)) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0)) {
						if (text.equals(getString(R.string.no_track)) == false) {
							messageText = getString(R.string.listening_to, text);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote() == true)) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				}
				else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						messageText = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, StringUtils.getAppName(Audio214245.this, shareSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}

			// The scroll position is saved before expanding, so refreshTrackList can restore it
			// when the expanded list arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(Audio214245.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		// Items not handled here still reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private void expandPlaylist() {
		// Publishes a playlist built without fromResources, carrying the current modes, in the
		// manager's static slot. It then asks the manager to expand the resource arrays and save
		// the result to the JSON file.
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214245_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214245/playlist_691273_540217_214245";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio214245_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214245_track_files);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214245_track_titles);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214245_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214245_track_types);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214245_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives, or
		// until onStop.
		startRefreshSpinner();
	}

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For DIALOG_TRACK_INFO, it fills the view from the trackInfo fields. For
	 * DIALOG_GETTING_TRACK_INFO, it starts the fetch, so a fetch begins each time the progress
	 * dialog is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if ((showingTrackInfo == true) && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the track_has_no_title string.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text are hidden together when the value is null or empty;
				// the same pattern repeats for album, year, stream info and description.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out.
							// trackInfoScrollY is 0 for a fresh dialog and holds the saved offset
							// after recreation.
							Runnable scroller = new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};

							scrollView.post(scroller);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch the stream's page unless that URL is the last one that
				// failed; in that case the dialog shows basic info at once.
				if (audioItem.type.isLiveStream() == true) {
					if (isNewHtml(audioItem.uri) == true) {
						trackInfoItem = audioItem;
						HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the URL as bad; after other failures
								// the next request tries again.
								if ((code == -1) || (code == -3)) {
									lastBadHtml = url;
								}

								showTrackInfo(audioItem, ShoutcastInfo.empty());
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					// A successful read replaces the title only when it is non-empty. Artist,
					// album and year default to "". A failed read falls back to basic info.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							if ((info != null) && (info.title != null) && (info.title.length() > 0)) {
								trackInfoTitle = info.title;
							}
							else {
								trackInfoTitle = audioItem.title;
							}

							trackInfoShoutcast = "";
							trackInfoArtist = ((info != null) && (info.artist != null)) ? info.artist : "";
							trackInfoAlbum = ((info != null) && (info.album != null)) ? info.album : "";
							trackInfoYear = ((info != null) && (info.year != null)) ? info.year : "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Bundled assets are read through an AssetFileDescriptor; anything else goes
					// to StreamInfoTask with the URI.
					boolean local = audioItem.isAsset();
					if (local == true) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String trackUri = audioItem.uri;
							String folderName = (playlist != null) ? playlist.folder : null;
							// Assets are read from the list's folder, so folder "music" and URI
							// "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI
							// alone.
							String assetFileName = (folderName != null) && ("".equals(folderName) == false) ? folderName + "/" + trackUri : trackUri;
							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetFileName);
							task.execute(new AssetFileDescriptor[]{assetDescriptor});
						}
						catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								Runnable runner = new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}
								};

								handler.post(runner);
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is closed on a later main-thread
				// turn, after showDialog has returned.
				if (handler != null) {
					Runnable runner = new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					};

					handler.post(runner);
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the persisted shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem unwrappedChild = menu.findItem(R.id.shuffle_mode);
		if (unwrappedChild != null) {
			SubMenu subMenu = unwrappedChild.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				unwrappedChild = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (unwrappedChild != null) {
					unwrappedChild.setChecked(true);
				}
			}
		}

		unwrappedChild = menu.findItem(R.id.repeat_mode);
		if (unwrappedChild != null) {
			SubMenu subMenu = unwrappedChild.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						resourceId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resourceId = R.id.repeat_mode_all;
						break;
					}
					case OFF: {
						resourceId = R.id.repeat_mode_off;
						break;
					}
					default:
						break;
				}

				unwrappedChild = subMenu.findItem(resourceId);
				if (unwrappedChild != null) {
					unwrappedChild.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from requestStoragePermission and use the row stored in
	 * pendingItemIndex; a denial does nothing. The pending request is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Expandable lists are refreshed on return. An EXPANDED status runs the expansion again, a
	 * SAVED status reloads the file with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable == true) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio214245_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylistIfStale(24L * 60L * 60L * 1000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * trackInfoItem is stored only when set, and the scroll offset only while the info dialog has
	 * a view. A missing TrackInfoScrollY key is restored as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollViewName = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewName != null) {
				trackInfoScrollY = scrollViewName.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START intent, registers the three receivers and refreshes the seek
	 * bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds at most once. Each receiver is registered
		// once here and removed in onStop.
		if ((serviceBound == false) && (serviceBinding == false)) {
			Intent bindIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			serviceBinding = bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// From API 33 (TIRAMISU), receivers registered at runtime must declare their
				// export state; RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, intentFilter);
				}
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214245.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, filter);
				}
			}
		}

		// audioService keeps its reference across a stop, so the seek bar can be refreshed here
		// before the new connection arrives.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels cache
	 * syncing and unbinds. Every receiver is unregistered and nulled so that onStart registers it
	 * again. Cached view references are dropped, and the time is forced visible after the blink
	 * stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable == true) {
			if (Audio214245_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if ((serviceBound == true) || (serviceBinding == true)) {
			unbindService(audioConnection);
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

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * -1 for either colour means the swatch has none. The controls background is then left alone,
	 * and applyToolbarColors falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. On return,
	 * the storage step runs only if access was granted and a request is still pending; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id is the row, which
	 * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position) == true)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneMenuEnabled == true) && (hasTelephony() == true)) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled == true) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled == true) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled == true) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback.
	 * doInBackground runs on a worker thread and reads the activity's fields directly. `activity`
	 * has to be set before execute, because it is dereferenced without a check. The task returns
	 * whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio214245 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			// Nothing is checked without a list and a bound cache service.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheFiles = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, rows are compared against
					// AudioItem.empty() as the current item.
					AudioItem currentItem = (servicePlayingThisPlaylist == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// isCancelled is checked on each row, so a cancel from onStop ends the pass
					// early.
					for (int index = 0; (index < playlistSize) && (isCancelled() == false); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(trackUri) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.downloaded == true) {
									boolean hasFile = false;
									// With caching disabled, hasFile stays false, so every entry
									// marked as downloaded is reset to not downloaded.
									if ((cacheFiles == true) && (activity.cacheService != null) && (trackUri != null) && (trackUri.length() > 0)) {
										hasFile = new File(activity.cacheService.getFilePath(trackUri)).exists();
									}

									if (hasFile == false) {
										activity.cacheService.setDownloaded(trackUri, false);
										changed = true;
									}
								}

								CacheItem.Status state = cacheItem.status;
								// Queued entries start downloading only when auto download is on
								// and the item is downloadable and not a live stream.
								if ((queueEnabled == true) && (state == CacheItem.Status.QUEUED)) {
									if ((item.isDownloadable() == true) && (item.type.isLiveStream() == false)) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track is reset to STOPPED.
									if ((servicePlayingThisPlaylist == false) || (currentTrack == false)) {
										activity.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry gets STREAMING or PLAYING while the
							// service plays, or PAUSED while it is paused; a stopped service
							// leaves the entry as it is.
							if ((servicePlayingThisPlaylist == true) && (currentTrack == true)) {
								if (activity.audioService.isPlaying() == true) {
									boolean streaming = activity.audioService.isStreaming();
									if (streaming == true) {
										activity.cacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else {
									if (activity.audioService.isPaused() == true) {
										activity.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service, only missing files are checked.
					int playlistSize = activity.playlist.size();
					for (int index = 0; (index < playlistSize) && (isCancelled() == false); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.hasItem(trackUri) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUri);
								if (cacheItem.downloaded == true) {
									boolean hasFile = false;
									if ((cacheFiles == true) && (activity.cacheService != null) && (trackUri != null) && (trackUri.length() > 0)) {
										hasFile = new File(activity.cacheService.getFilePath(trackUri)).exists();
									}

									if (hasFile == false) {
										activity.cacheService.setDownloaded(trackUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only when the pass changed something and the task was not cancelled.
			if ((isCancelled() == false) && (changed == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
