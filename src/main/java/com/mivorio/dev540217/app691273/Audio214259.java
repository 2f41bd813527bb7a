/*
 * Shows one playlist of audio tracks in a list with a play, pause, previous, next, shuffle and
 * repeat bar, and drives playback by sending action intents to the bound AudioService. In onCreate
 * the playlist is either built at once from resource arrays or requested from
 * Audio214259_PlaylistManager, whose LOADED and EXPANDED broadcasts later replace it and reconcile
 * it with the playlist the service holds. onStart binds the service and registers three receivers
 * and onStop undoes both, so service state, seek position and title reach the views only between
 * those calls. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local and the service playlist. A row's context menu uses the group id for the action and the
 * item id for the track index; ringtone-style actions pass through write-settings and storage
 * permission steps before SetRingtoneService is started.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control bar and, through refreshList, both the
 * item-click and context-menu listener that PlaylistAdapter calls back for each row.
 */
public class Audio214259 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for state, position, now-playing text, track-changed and error
	 * broadcasts; a TRACK_CHANGED intent matches none of the branches below and changes nothing.
	 * Every broadcast is dropped unless the service is playing a playlist that matches this
	 * activity's, so another playlist's events never reach this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				do {
					if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
						String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
						intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaybackState constant and NullPointerException when the STATE extra is
						// missing, so the sender has to put a constant name here.
						AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

						switch (state) {

							// Preparing shows the pause button, because
							// updatePlayPauseButtons(true) reports playing whenever this playlist
							// is the service's. The blinker is stopped and the time forced
							// visible, since an earlier Paused state may have left it hidden
							// mid-blink, and the clock restarts at 0:00 for the new track.
							case Preparing:
								if (playerService != null) {
									setTrackTitle(playerService.getNowPlayingText());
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

							// seekBar is nulled in onStop, so it is looked up again before being
							// reset to the start.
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

								// The title is blanked unless it already shows the no_track
								// string, so that message stays once it is shown.
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
								break;

							// updateSeekBar reads duration and position again and restarts the
							// one-second seekUpdater, which stops reposting itself whenever the
							// service is not playing.
							case Playing:
								updateSeekBar();
								updatePlayPauseButtons(true);

								if (blinker != null && currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
								break;

							// Play replaces pause, and the blinker flashes the current time until
							// a later state stops it.
							case Paused:
								updatePlayPauseButtons(false);

								if (blinker != null) {
									blinker.start();
								}
								break;

							default:
								break;
						}

						// Every state change redraws the whole list so each row can show the new
						// playback state; recyclerView is set in onCreate, before any receiver is
						// registered.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
						if (seekBar != null) {
							// The extra is in the same units as seekBar progress, whose maximum
							// updateSeekBar takes from getDuration, and TimeFormatter turns the
							// same number into the clock text; a missing extra reads as 0.
							int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");

						// Empty or missing text becomes the no_track string. Non-empty text
						// becomes an empty title while the service is stopped, unless the title
						// already shows no_track, matching the Stopped handling above.
						if (text == null || text.length() == 0) {
							text = getString(R.string.no_track);
						}
						else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
						setTrackTitle(text);
					}

					else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
						String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
						// An error message takes the title's place until the next text or state
						// update; a broadcast without a message leaves the title alone.
						if (message != null) {
							setTrackTitle(message);
						}
					}
				} while(false);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with what the player is doing, off the UI thread, and reports through its Boolean result
	 * whether anything changed so onPostExecute redraws the list once. doInBackground reads the
	 * activity's fields directly, so its playlist and cacheService have to stay in place while it
	 * runs; onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Has to be assigned before execute, since doInBackground dereferences it on its first
		 * line.
		 */
		Audio214259		activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change made while the task runs takes
				// effect on the next run.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					// matches compares playlist content rather than identity. When the service is
					// on another playlist, AudioItem.empty() is used as the comparison item for
					// isCurrentItem.
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
					AudioItem currentItem =
							(playingCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();
					for (int ix = 0; ix < itemCount; ix++) {
						// Checked before each item so cancel(true) from onStop ends the loop;
						// statuses already changed on earlier items stay changed.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(ix);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An item marked downloaded keeps that mark only when caching is
								// enabled and the file at getFilePath exists; in any other case
								// the mark is cleared and the list is flagged for a redraw.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (deleteUnused && activity.cacheService != null && uri != null && uri.length() > 0
											&& new File(activity.cacheService.getFilePath(uri)).exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.Status state = cacheItem.status;
								// With auto-download on, a QUEUED entry starts downloading here,
								// but only for downloadable items that are not live streams.
								if (downloadQueued && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status left on an item that is not
									// the player's current item of this playlist is out of date,
									// so it is reset to STOPPED.
									if (!playingCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The player's own state wins for its current item: playing sets
							// STREAMING or PLAYING depending on isStreaming, paused sets PAUSED,
							// and any other state leaves the status as the steps above set it.
							if (playingCurrentPlaylist && isCurrentItem) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.playerService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player there is no current item to compare, so only the
					// downloaded marks are checked, with the same rule as above.
					int itemCount = activity.playlist.size();
					for (int ix = 0; ix < itemCount; ix++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(ix);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (deleteUnused && activity.cacheService != null && uri != null && uri.length() > 0
											&& new File(activity.cacheService.getFilePath(uri)).exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
			// it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the UI thread after doInBackground; a cancelled run or one that changed
			// nothing leaves the list untouched.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Data

	int defaultArtIndex = -1;

	/**
	 * The playlist this screen shows and edits. onServiceConnected can swap in the service's
	 * matching instance and PlaylistManagerReceiver the manager's result, so a reference to it
	 * held across those events may no longer be the one shown.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheMonitor;

    /**
     * Set when playbackConnection connects and cleared only in onDestroy; callers check it for
     * null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService playerService;
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Both buttons are looked up lazily on first use; updatePlayPauseButtons shows exactly one of
     * them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Cleared in onStop and found again by updateSeekBar and by the Stopped branch of
	 * AudioServiceReceiver; other callers skip their work while it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Hold the context-menu action (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across the write-settings screen and the storage permission prompt, which answer through
	 * separate callbacks; -1 in both means no request is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * One Toast reused by showToast, so successive shuffle or repeat changes replace the text on
	 * screen instead of queueing several toasts.
	 */
	private Toast toast = null;

	private int toolbarColor;
	// Default control colors until the toolbar swatch is known
	private int themeColor = -536870913;
	/**
	 * The dimmed color applyThemeColors derives from themeColor, used for the shuffle and repeat
	 * indicators while they are off.
	 */
	private int accentColor = -536870913;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bindRequested turns true when bindService is called and serviceBound only once the
	 * connection arrives; onStart checks both so it never binds twice, and onStop unbinds when
	 * either is set, which also withdraws a bind still pending.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	private static boolean isFirstLaunch = true;
	/**
	 * Static, so every instance shares one helper for isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching actions
	 * in onContextItemSelected; shareActionEnabled decides whether share is an always-visible
	 * toolbar action or is removed.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Which visibility the next blinker tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	// Private Data

	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display at creation time, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh item from the last options menu, or null when the menu has not been built or the
	 * refresh item was removed; showRefreshAction and hideRefreshAction act through it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a request to show the refresh spinner that came before refreshMenuItem existed;
	 * onCreateOptionsMenu honours it, and it survives rotation through the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the track arrays describe a playlist that the playlist manager loads or expands,
	 * rather than one built directly from resources; saved across rotation.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Requests one automatic playTrack(0); onCreate sets it false, and onServiceConnected or
	 * refreshList consumes it, whichever first sees it with a service and a playlist.
	 */
	private boolean needsListRefresh;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the track-info dialog is up or is to be reopened after rotation; its OK and
	 * cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog so a recreated dialog opens at the same place.
	 */
	int trackInfoScrollY;

	/**
	 * Text for each section of the info dialog; onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The last stream URL whose fetch failed with code -1 or -3; isNewHtml compares against it so
	 * that URL is not fetched again. volatile makes a write from any thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * The one metadata task running for the info dialog; cancelling the progress dialog or
	 * destroying the activity cancels it, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose info is being fetched. It is parcelled into the saved bundle, and while it or
	 * the dialog is active onCreate reloads the playlist with a zero maximum age.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Last text given to setTrackTitle, saved across rotation and compared with the no_track
	 * string by AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled in by onPrepareDialog each time it
	 * is shown.
	 */
	private View trackInfoView;

	/**
	 * Adopts the playback service and syncs playlists. If the service holds none, it is given this
	 * one without auto-play. If the service's playlist matches, this activity switches to the
	 * service's instance so both share one current index and state, and the adapter is repointed.
	 * If they differ, the service keeps its own list. Afterwards a pending needsListRefresh plays
	 * track 0 and both indicators are redrawn from the stored modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, clocks and title reflect the service before any playlist
			// is handed over.
			updateSeekBar();

			if (playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (needsListRefresh) {
					playTrack(0);
					needsListRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to load the records stored under this screen's
	 * file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;

			cacheService.requestLoad("Audio214259_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The bound flag and cacheMonitor are cleared; cacheService keeps its reference.
			cacheMonitor = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// With blinkVisible starting false, the first tick hides the time, the next shows it,
			// and so on. Callers that stop the blinker set the view VISIBLE themselves, because it
			// may stop on a hidden tick.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second: sets the seek bar and clock, then reposts itself only while
	 * isPlaying is true, so pausing or stopping ends the loop until updateSeekBar starts it again.
	 * A position of -1 means none is known, and the clock then shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int currentPos = playerService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * A background of -1 means the swatch has no color, so the control bar keeps its own; the text
     * color is passed on, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
		applyThemeColors(textColor);
	}

    // OVERRIDES

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
    	// permission is now held, the stored action moves on to the storage step; otherwise the
    	// stored action is dropped.
    	if (requestCode == 50) {
			if (canWriteSettings()) {
				// If *we* requested permission, handle the request now.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control-bar clicks. Play hands the whole local playlist to the service and starts it at the
	 * playlist's current index, so the row picked in the list plays even if the service was on
	 * another list; pause and stop only send actions to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.stop) {
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list redraws so the highlighted
                // row changes, without starting playback.
                if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}

			else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between
				// the two.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();

		// The item id carries the track index and the group id carries the action. See
		// onCreateItemContextMenu, which adds the items that way.
		if (index != AdapterView.INVALID_POSITION) {
			// Groups 1 to 3 set the item as ringtone, notification or alarm sound. Write-settings
			// permission comes first; once it is held, requestStoragePermission checks storage and
			// calls setAsMedia. For example, group 2 with both permissions already granted ends in
			// setAsMedia(index, TYPE_NOTIFICATION).
			switch (item.getGroupId()) {

				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				// Shares describeTrack's text as a plain-text ACTION_SEND, falling back to the
				// listening_to string around the app name when the track has nothing to describe.
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						do {
							if (playlist != null) {
								AudioItem track = playlist.getItem(index);
								if (track != null) {
									String text = describeTrack(track);
									if (text.length() == 0) {
										text = getString(R.string.listening_to, StringUtils.getAppName(this, defaultArtIndex));
									}
									sendIntent = new Intent("android.intent.action.SEND");
									sendIntent.setType("text/plain");
									sendIntent.putExtra("android.intent.extra.TEXT", text);
								}
								else {
									Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
									toast.show();
								}
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
								toast.show();
							}

						} while (false);
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				// Keeps the item and opens progress dialog 3; its onPrepareDialog starts the
				// fetch, and the result replaces it with the info dialog.
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				// Downloads a downloadable, non-live track; 11 asks for autoplay and 12 does not.
				// With no bound cache service the same request goes to AudioCacheService as a
				// DOWNLOAD intent carrying the uri and the AUTOPLAY flag.
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				// Both ids play the chosen row at once through playTrack.
				case 14:
				case 15:
					// Play now
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only on the row that is current in the playlist the service
				// is playing; on any other row they do nothing. startPosition and auto-play are
				// reset first.
				case 16:
					// Pause current track
					if (playerService != null && playlist != null) {
						if (playlist.matches(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop current track
					if (playerService != null && playlist != null) {
						if (playlist.matches(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;

				// On the current row of the service's playlist the player seeks to 0 and the
				// cached size is zeroed when the cache is bound; on other rows only the size is
				// zeroed, and only with a bound cache. The list redraws when either path ran.
				case 18:
					if (playerService != null && playlist != null) {
						boolean removed = false;

						if (playlist.matches(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(index), 0);
							}
							removed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
							removed = true;
						}
						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy directly, or through a DELETE intent to
				// AudioCacheService when it is not bound.
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteItem(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				// Group ids not listed here go to the parent activity.
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Order matters: the control bar is inflated before its buttons are looked up, the recycler
	 * gets its layout manager before refreshList can set an adapter, and the saved bundle is read
	 * before the playlist step, which uses showingTrackInfo and pendingTrackItem to choose the
	 * load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio214259_activity_title);

		// With NO_ID as inflated id, the inflated root keeps the id set in its own layout; if
		// inflation returns nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status is shown at once, so the title is not blank until the service
			// reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play of track 0 starts off for every new instance.
		needsListRefresh = false;

		// While the playlist manager is already loading or expanding, no new request is sent; its
		// broadcast later delivers the playlist to PlaylistManagerReceiver.
		boolean isRunning = Audio214259_PlaylistManager.isLoadingOrExpanding(this);
		if (!isRunning) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio214259_track_types, R.array.Audio214259_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload immediately while track info is being shown or fetched
				long period = 86400000L;
				if (showingTrackInfo || pendingTrackItem != null) {
					period = 0;
				}
				// The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
				// latter makes the receiver call expandPlaylist.
				startPlaylistLoad(period);
			}
			else {
				// A fixed playlist is built here from the four resource arrays with the stored
				// shuffle and repeat modes, and refreshList attaches it to the list at once. The
				// path string is the same one expandPlaylist builds.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path =
						"Audio214259" + "/" +
                                "playlist" + "_" +
                                "691273" + "_" +
                                "540217" + "_" +
                                "214259";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio214259_track_files,
						R.array.Audio214259_track_titles,
						R.array.Audio214259_track_descriptions,
						R.array.Audio214259_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// If we have a saved instance, we already know if playlist is expandable.
				// If not, retrieve from resources.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio214259_track_types, R.array.Audio214259_track_files);
			}

			// Shows the refresh spinner, or defers it until the options menu exists.
			if (Audio214259_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

		// getDefaultDisplay may return null, and rotation then stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's text color until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int code) {
		Dialog dialog = null;

		// Dialog 2 shows the collected track info; its OK and cancel handlers clear
		// showingTrackInfo so it is not reopened after rotation. Dialog 3 is an indeterminate
		// progress dialog shown while metadata loads.
		switch (code) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case 3:
				// "getting track info.." dialog
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes dialog 3, so the next
						// showDialog(3) builds a new dialog and onPrepareDialog starts a new
						// fetch; with no task running, the cancel only closes the dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(code);
				break;
		}
		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item becomes an always-visible action with its icon, or is removed when
		// shareActionEnabled is false.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a spinner requested while
		// the menu did not exist is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Cancels any metadata fetch and stops the blinker. Unbinding and receivers are handled in
	 * onStop, so only the service reference is dropped here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		if (blinker != null) {
			blinker.stop();
		}

		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Builds share text from the player when it has a prepared track: the now-playing
			// title wrapped in listening_to, unless it is empty or no_track, plus the uri for
			// remote tracks. For example, title "Song A" on a remote item gives listening_to("Song
			// A"), a space and the uri. Without a prepared player the local current item goes
			// through describeTrack, and an empty result falls back to the app name.
			case R.id.share: {
				String text = "";

				if (playerService != null && playerService.isPrepared()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem track = playerService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StringUtils.getAppName(this, defaultArtIndex));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Saves list position and state, then asks the playlist manager to expand again; the
			// spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle items leave handled false, so the parent's onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes need a playlist; without one the item passes to the parent.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track: {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch behind dialog 3.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int code, Dialog dialog) {
		super.onPrepareDialog(code, dialog);

		if (code == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					do {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							}
							else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}

						// Each section's heading, divider and text are shown together when the
						// value is non-empty and hidden together otherwise, so no empty heading
						// remains; album, year, stream status and description repeat the same
						// pattern.
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);

								// scrollTo is posted so it runs after the dialog lays out the new
								// text.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					} while(false);
				}
			}
		}
		else if (code == 3) {
			// Captured as final because the listeners below run after this method returns.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch station info from their URL unless that URL last failed with
				// a kept error code, in which case the dialog opens without station info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						HtmlFetchTask.ResultListener taskListener = new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo, null);
							}

							@Override
							public void onError(String url, int code) {
								// Only error codes -3 and -1 keep the URL in lastBadHtml.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
								showTrackInfo(item, ShoutcastInfo.empty(), null);
							}
						};

						HtmlFetchTask task = new HtmlFetchTask(taskListener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoListener taskListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(item, ShoutcastInfo.empty(), trackInfo);
						}
					};

					// Asset tracks are opened from the app's assets with the playlist folder as
					// prefix when one is set; for example folder "audio" and uri "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskListener);
						metadataTask = task;

						try {
							String uri = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						}
						catch (IOException ioex) {
							// When the asset cannot be opened, the info dialog still opens with
							// the playlist's title and description only. The work is posted so
							// dialog 3 is removed after this prepare call returns rather than
							// during it.
							ioex.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Every other track passes its uri to StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(taskListener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so dialog 3 is closed once
				// this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
	 * the saved choice each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1 to 3 are the context-menu actions used as request codes; when the first result
		// is granted, the track stored in pendingItemIndex is set as that sound. The pending pair
		// is cleared after every result, granted or not.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. EXPANDED status triggers a new expansion; SAVED reloads
		// with a one-day maximum age, 24 * 60 * 60 * 1000 = 86,400,000 ms, the same period
		// onCreate uses.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio214259_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long period = 24 * 60 * 60 * 1000;
				startPlaylistLoad(period);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		Object state = super.onRetainCustomNonConfigurationInstance();
		return state;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when set, so onCreate reads null otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured and written only while the info dialog is up; otherwise
		// onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	 * Reads the player type, binds, registers the receivers, then calls updateSeekBar, which uses
	 * playerService if it is still set from an earlier bind; a new connection refreshes the bar
	 * again in onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; both flags are checked so a
		// bind still pending is not repeated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// receiver register
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// From API 33 (TIRAMISU) a runtime receiver registered with RECEIVER_NOT_EXPORTED
				// takes broadcasts only from this app; older releases take no flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, intentFilter);
				}
			}
		}

		// Results from SetRingtoneService arrive on these two actions.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(ringtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(ringtoneReceiver, intentFilter);
				}
			}
		}

		// The playlist manager reports load, save, expand and error results on these actions,
		// which PlaylistManagerReceiver handles.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistReceiver, intentFilter);
				}
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio214259_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only bindRequested is set also withdraws a bind that has not connected
		// yet.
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

		// View references are dropped so the next updateSeekBar and setTrackTitle look them up
		// again; a null trackTitleView also makes updateSeekBar rewrite the title from the
		// service.
		trackTitleView = null;
		seekBar = null;

		// Stops any refresh spinner and clears startProgressWhenReady, so it is not restarted by
		// the next menu.
		hideRefreshAction();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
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

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214259_activity_title);
	}

	// **********
	// PRIVATE
	// **********

	private void requestStoragePermission(final int requestCode, final int itemIndex) {

		// The pair is stored first because both the rationale dialog and the permission result
		// read it later. Without storage permission the user either sees the rationale dialog,
		// whose OK requests the permission under pendingRequestCode, or the request goes out at
		// once; either way the answer reaches onRequestPermissionsResult. With the permission
		// held, setAsMedia runs now.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once they confirm.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes this listener to both buttons, so which
								// tells OK from Cancel; Cancel and any other value drop the
								// pending action.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio214259.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// Result of the request is handled by the onRequest*Result() override.
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared after acting, so a later callback finds no pending action.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Sends LOAD to the playlist manager with the JSON file name and expirationMillis as the
	 * maximum age; onCreate passes 0 while track info is involved and one day otherwise, and
	 * onRestart passes one day.
	 */
	private void startPlaylistLoad(long expirationMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.LOAD", null,
				this, Audio214259_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
				"Audio214259_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The stored name is read from the shared mode preferences with OFF as default. Enum.valueOf
	 * never returns null (an unknown stored name throws IllegalArgumentException), so the fallback
	 * to the playlist, the service and then OFF runs only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (playerService != null) {
				mode = playerService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; the playlist and
	 * service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (playerService != null) {
				mode = playerService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is, since the layout manager then returns
	 * -1), the playback state name and the current index in this activity's own preferences;
	 * refreshList scrolls back to listIndex. commit writes before it returns.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Compares the two playlists through matches rather than by identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return playerService != null && playlist != null &&
			playlist.matches(playerService.getPlaylist());
	}

	/**
	 * The local list is reshuffled when shuffle turns on. The service's list gets the mode too,
	 * and is shuffled separately only when there is no local list or hasSameOrder reports a
	 * different order from it. The mode is then stored for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses themeColor; off, and any other value, resets
	 * the icon and uses the dimmer accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon. In ALL_TRACKS two filters are set in a row, and the
	 * second, themeColor with SRC_IN, is the one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the local list and the indicator, then into preferences so
	 * getRepeatMode returns it next; a toast appears only when text is given, which the menu path
	 * does not do.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The playlist handed to the manager carries only path, modes and owner class; the intent adds
	 * the four resource array ids to fill it, the JSON file name, and SAVE_AFTER_EXPANDING so the
	 * result is written out. setCurrentPlaylist runs before the intent is sent. The result returns
	 * as PLAYLIST_EXPANDED, which also stops the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio214259_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path =
				"Audio214259" + "/" +
                        "playlist" + "_" +
                        "691273" + "_" +
                        "540217" + "_" +
                        "214259";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio214259_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio214259_track_files);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio214259_track_titles);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio214259_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio214259_track_types);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
				"Audio214259_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Places the current playlist in the manager's slot before sending SAVE with the JSON file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.action.SAVE", null,
				this, Audio214259_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
				"Audio214259_playlist.json");
		Audio214259_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean hide) {
		// Pause is visible only when hide is true and the service plays this playlist;
		// updatePlayPauseButtons(true) while the service plays another list still shows play.
		boolean playing = (hide && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up on each call because onStop clears it. It is enabled only for the
	 * playlist the service plays; with a prepared track it takes max from getDuration, the
	 * position and both clocks, and starts seekUpdater while playing. A new listener is attached
	 * each call, seeking only for user drags and only while this playlist is current.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					// The title is rewritten only when trackTitleView is null, as after onStop or
					// playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					int currentPos = playerService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = playerService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingCurrentPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				// The buttons follow the service's isPlaying here, not a broadcast state.
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String text) {
		// Kept in statusText so the title survives rotation through the saved bundle.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws,
	 * and setAsMedia's callers pass only those three.
	 */
	private String getTypeName(int type) {
		String typeName = null;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone is set only on a device with
	 * telephony; each failure shows a toast. Then SetRingtoneService gets the item, the playlist
	 * folder and the type. For example a live stream with TYPE_ALARM shows
	 * unable_to_set_live_stream with the alarm name.
	 */
	private void setAsMedia(int whichTrack, int setFlags) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(whichTrack)) {
					track = playlist.getItem(whichTrack);
				}
				if (track != null) {
					do {
						if (track.type.isLiveStream()) {
							Toast toast = Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream, getTypeName(setFlags)),
									Toast.LENGTH_LONG);
							toast.show();
							break;
						}
						else if (!hasTelephony() && setFlags == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
							break;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", setFlags);
						startService(intent);
					}while(false);
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(setFlags)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE means
	 * none, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			telephony = true;
		}
		return telephony;
	}

	/**
	 * Moves the local cursor, reads the item from the adapter, hands the whole playlist to the
	 * service and starts play at that index. trackTitleView is cleared so the next updateSeekBar
	 * writes the new title. If the service is not bound yet, the same intent is used to bind and
	 * onServiceConnected refreshes the bar. Nothing is sent when there is no adapter, no item at
	 * that index or no service.
	 */
	private void playTrack(int whichTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(whichTrack);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(whichTrack);
		}
		if (track != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				playerService.setAutoPlay(false);
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", whichTrack);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Before API 23 (M) there is no per-app write-settings grant, so it counts as allowed.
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
	 * Stores the pending action, then asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues with the stored
	 * action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {

		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same callback serves both buttons; a back press or outside touch calls cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener okCallback,
										  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(text)
				.setPositiveButton(android.R.string.ok, okCallback)
				.setNegativeButton(android.R.string.cancel, okCallback)
				.setOnCancelListener(cancelListener)
				.create().show();
    }

    // Icon
    private void showRefreshAction() {
		// The refresh item's action view becomes a ProgressBar spinner; without a menu item yet,
		// the request is kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
        }
        else {
			startProgressWhenReady = true;
        }
    }

	private void hideRefreshAction() {
		// Removing the action view brings back the plain refresh icon.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as context and as both listeners, and
	 * later only swaps the playlist in; then scrolls back to the row savePlaylistState stored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist, R.layout.audio_list_row_audio214259));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Auto-play track 0 after a refresh only if the service is stopped, or if it is paused
			// on some other playlist. The flag is cleared either way so this runs at most once.
			if (needsListRefresh && playlist != null && playerService != null) {
				boolean isSamePlaylist = playlist.matches(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

    @Override
    public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();
		}
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int whichTrack) {
        // Each entry uses its action as group id and the track index as item id, which
        // onContextItemSelected decodes; the ringtone entry also needs telephony. An invalid index
        // or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(whichTrack)) {
			AudioItem item = playlist.getItem(whichTrack);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, whichTrack, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, whichTrack, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, whichTrack, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, whichTrack, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, whichTrack, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * True for any non-null URL other than the last bad one; null is never new, so no fetch starts
	 * for it.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNewHtml = true;
		}
		return isNewHtml;
	}

	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		// Task fields are cleared at once so a later cancel of dialog 3 finds no task; dialog work
		// is posted to the handler created with the activity, so it runs on that thread's looper.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Station info counts only when it is not the ShoutcastInfo.empty() instance,
					// compared by identity. The title gets the station's song after a blank line,
					// and the status block lists online or offline (status 0 picks offline),
					// listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
								separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Tags from a TrackInfo fill artist, album and year; without tags these
					// sections are empty and onPrepareDialog hides them.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, apply the stored modes and reconcile
	 * it with the service. If the service's list has different content, the break leaves it alone
	 * inside the loop. Otherwise the service's current track is carried over: its index is kept
	 * when the item there is still the one playing, else the item is searched by identity and then
	 * by uri. Then the new list goes to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old list: true when the service has no playlist or matches that list.
				boolean foundPlaylist = (playerService != null &&
						(playerService.getPlaylist() == null ||
						playerService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio214259_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					do {
						if (playerService != null && newPlaylist != null) {
							Playlist servicePlaylist = playerService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.reset();

								if (servicePlaylist != playlist) {
									if (!servicePlaylist.matches(newPlaylist)) {
										break;
									}
									// Keep the track that is playing selected in the new playlist
									int index = servicePlaylist.getCurrentIndex();
									// For example, the service's list points at index 3 but plays
									// another item; indexOf finds that item at 5 in the new list,
									// so 5 becomes current. If neither search finds it, -1 fails
									// isValidIndex and the loaded index stays.
									if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
										AudioItem track = playerService.getCurrentItem();
										if (track != null) {
											index = newPlaylist.indexOf(track);
											if (index == -1) {
												index = newPlaylist.indexOfUri(track.uri);
											}
										}
										else {
											index = -1;
										}
									}
									if (newPlaylist.isValidIndex(index)) {
										newPlaylist.setCurrentIndex(index);
									}
								}
								// Copies the service's playback state into the new list so its
								// rows draw the right state.
								newPlaylist.playbackState = playerService.getState();
							}
							playerService.setPlaylist(playlist);
							playerService.startPosition = 0;
						}
					} while (false);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through savePlaylist, then the bar and the
					// blinker catch up with a paused service.
					savePlaylist();

					if (foundPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					updateSeekBar();

					if (playerService != null && isPlayingCurrentPlaylist()) {
						if (playerService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean foundPlaylist = (playerService != null &&
						(playerService.getPlaylist() == null ||
						playerService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio214259_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					do {
						if (playerService != null && newPlaylist != null) {
							Playlist servicePlaylist = playerService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.reset();

								if (servicePlaylist != playlist) {
									if (!servicePlaylist.matches(newPlaylist)) {
										break;
									}
									// Keep the track that is playing selected in the new playlist
									int index = servicePlaylist.getCurrentIndex();
									if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
										AudioItem track = playerService.getCurrentItem();
										if (track != null) {
											index = newPlaylist.indexOf(track);
											if (index == -1) {
												index = newPlaylist.indexOfUri(track.uri);
											}
										}
										else {
											index = -1;
										}
									}
									if (newPlaylist.isValidIndex(index)) {
										newPlaylist.setCurrentIndex(index);
									}
								}
								newPlaylist.playbackState = playerService.getState();
							}
							playerService.setPlaylist(playlist);
							playerService.startPosition = 0;
						}
					} while (false);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (foundPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
				// The spinner stops whether or not the manager delivered a playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev540217.app691273.Audio214259.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for names that are not PlaylistStatus constants; only
				// ERROR_EXPANDING has an effect, stopping the spinner.
				String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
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
	 * With -1, themeColor comes from the toolbar theme's text color when that attribute resolves
	 * and keeps its earlier value otherwise; any other value is used as given. accentColor is the
	 * theme's inactive variant of themeColor, or themeColor itself without a theme. Transport
	 * buttons, title and clocks take themeColor, and both indicators are reset to accentColor
	 * whatever their mode.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(Audio214259.this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio214259.this, themeRes));
			}
		} else {
			themeColor = textColor;
		}
		accentColor = themeColor;
		int themeRes = ThemeUtils.resolveResourceId(Audio214259.this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor =
				ThemeUtils.getInactiveColor(
						ThemeUtils.getThemedContext(Audio214259.this, themeRes), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, a track with
	 * only a title and a year gives "Song (1999)". A shown uri is added after a space. With no
	 * title, the uri alone is used. The result is wrapped in the listening_to string, or is empty
	 * when there is nothing to describe.
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		if (track != null) {

			if (track.title != null && track.title.length() > 0) {
				text = track.title;

				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean appendArtist = (artist != null && artist.length() > 0);
				boolean appendAlbum = (album != null && album.length() > 0);
				boolean appendYear = (year != null && year.length() > 0);

				if (appendArtist || appendAlbum || appendYear) {
					text += " (";
					if (appendArtist) {
						text += artist;
						if (appendAlbum) {
							text += ", " + album;
						}
						if (appendYear) {
							text += ", " + year;
						}
					} else if (appendAlbum) {
						text += album;
						if (appendYear) {
							text += ", " + year;
						}
					} else if (appendYear) {
						text += year;
					}
					text += ")";
				}
				if (track.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else if (track.uri != null && track.uri.length() > 0) {
				text = track.uri;
			} else {
				text = "";
			}
		}
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return text;
	}
}
