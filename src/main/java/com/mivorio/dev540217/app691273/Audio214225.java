/*
 * Shows a playlist of audio tracks in a list and drives a bound AudioService from the transport
 * buttons, list taps, the options menu and per-row context menus. onStart binds the service and
 * registers three broadcast receivers, and onStop undoes both. The service connection and the
 * receivers then keep the seek bar, title, play/pause buttons and list in step with what the
 * service and the playlist manager report. A playlist is either built at once from resource arrays
 * or, when expandable, loaded from or expanded into a JSON file by Audio214225_PlaylistManager,
 * and its result comes back as a broadcast that adoptPlaylist passes to the service. Shuffle and
 * repeat modes persist in shared preferences, ringtone-style requests pass through write-settings
 * and storage permission steps, and track info is fetched behind dialog 3 and shown in dialog 2.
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
import android.support.v7.app.AlertDialog;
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

public class Audio214225 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean loggingEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable is its
	 * only use here.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Passed to StringUtils.getAppName to build the share text used when no track description is
	 * available; nothing here assigns it again.
	 */
	int noTrackTextId = -1;
	/**
	 * The six trackInfo strings hold the sections of the track-info dialog (id 2). showTrackInfo
	 * fills them, onPrepareDialog shows a section only when its text is non-empty, and
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
	 * start the fetch, and cleared when results are shown or the fetch fails or is cancelled. It
	 * is saved as "GettingTrackInfo" so that onCreate can reload the playlist with a zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream uri whose HTML fetch reported an error; isNewHtml refuses to refetch that one
	 * uri. It is volatile so that a write from the fetch callback, which may run off the main
	 * thread, is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0,
	 * onSaveInstanceState captures the live value, and onPrepareDialog re-applies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
	 * fills the dialog only while it is set, and it decides whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays describe a playlist that has to be expanded by the playlist
	 * manager. Only then does onRestart reload or expand and onStop save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both a playlist and the service exist. onServiceConnected
	 * and refreshPlaylistView each consume it and reset it to false.
	 */
	private boolean pendingPlayback;
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner should be showing while the refresh menu item does not
	 * exist yet. onCreateOptionsMenu applies it, and it survives recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean alarmSoundAllowed = false;
	/**
	 * Set by onServiceConnected and cleared on disconnect or in onStop; it stops onStart from
	 * binding a second time.
	 */
	private boolean boundToService = false;
	private boolean cacheBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	/**
	 * The result of the last bindService call. onStop unbinds when either this or boundToService
	 * is set, which covers a bind that succeeded but has not connected yet.
	 */
	private boolean serviceStartRequested = false;
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	private PlaylistLoader playbackCallback;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	private Audio214225.CacheStateTask cacheStateTask;
	/**
	 * accentColor tints active controls and indicatorColor tints inactive shuffle/repeat
	 * indicators. Both keep these defaults until applyToolbarTheme replaces them.
	 */
	private int accentColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * pendingRequestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackIndex is the row. They survive the confirm dialog, the system settings screen
	 * and the permission prompt, and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * The refresh item from the last options menu. It is null before the menu exists or when the
	 * menu drops the item, and in that case showRefreshAction only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private int toolbarColor;
	/**
	 * Runs when AudioService connects and reconciles the two playlists. If the service already
	 * holds a non-empty list that matches ours, the activity adopts the service's instance so both
	 * share one cursor and state. If the service holds none or an empty one, it is given ours. A
	 * non-matching service list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder carries a reference to the service object, which is reached directly
			// because the service runs in this process.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			boundToService = true;
			updateSeekBar();
			// Playback paused while the activity was away resumes the blinking time display.
			if( audioService.getState() == AudioService.PlaybackState.Paused ) {
				if( blinkHelper != null ) {
					blinkHelper.start();
				}
			}
			if( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if( playlist.matches(servicePlaylist) )
					{
						// Adopting the service's object means later local cursor moves, such as
						// prev/next while stopped, act on the list the service will play.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Deferred autoplay from before the service was bound starts now, at track 0.
				if( pendingPlayback ) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			// The indicators are drawn from the persisted preferences, not from either playlist.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			boundToService = false;
		}
	};
	/**
	 * Connection for AudioCacheService. On connect it asks the service to load the named cache
	 * file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestLoad("Audio214225_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playbackCallback = null;
		}
	};
	/**
	 * Blink tick used while playback is paused. BlinkTimer is started on Paused and stopped on
	 * Stopped, Playing, Preparing and onDestroy, and those paths also force the view back to
	 * visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if( timeCurrentView != null ) {
				if( blinkVisible ) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created during activity construction on the main thread, so posts run there. Fetch callbacks
	 * use it to touch dialogs.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Written once in onCreate from the display's rotation.
	 */
	private int lastRotation = -1;
	/**
	 * Refreshes the seek bar and current-time text, then reposts itself one second later only
	 * while the service reports playing. The loop therefore ends by itself on pause or stop, and
	 * updateSeekBar restarts it. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int currentPosition = audioService.getCurrentPosition();
					if( currentPosition != -1 ) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the per-row menu. Each entry's group id selects the action and its item id carries
	 * the row position, and onContextItemSelected reads both back. The track-info entry (group 6)
	 * appears only for a real item. Ringtone also needs telephony, and every other entry depends
	 * on its allowed flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if( playlist == null || !playlist.isValidIndex(position) ) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if( ringtoneAllowed && hasTelephony() ) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if( notificationSoundAllowed ) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if( alarmSoundAllowed ) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if( shareAllowed ) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the transport and indicator buttons wired in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if( view == null ) {
			return;
		}
		int viewId = view.getId();
		// Play hands the activity's list to the service and starts the list's current index, or 0
		// when there is no list. The service then broadcasts state changes back to
		// AudioServiceReceiver.
		if( viewId == R.id.play ) {
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackNumber;
				if( playlist != null ) {
					trackNumber = playlist.getCurrentIndex();
				} else {
					trackNumber = 0;
				}
				playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackNumber);
				playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if( viewId == R.id.pause ) {
			if( audioService != null ) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if( viewId == R.id.stop ) {
			if( audioService != null ) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if( viewId == R.id.prev ) {
			// When the service is playing our list, previous/next are sent to the service.
			// Otherwise only the local cursor moves and the list is redrawn, so nothing starts
			// playing.
			if( isPlayingCurrentPlaylist() ) {
				Intent advanceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(advanceIntent);
			} else if( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackRecycler.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if( viewId == R.id.next ) {
			if( isPlayingCurrentPlaylist() ) {
				Intent advanceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(advanceIntent);
			} else if( playlist != null ) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackRecycler.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if( viewId == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode rather
			// than the playlist's field.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if( viewId == R.id.indicator_repeat ) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step shows
			// its own toast.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch( repeatMode ) {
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

	/**
	 * Dispatches context-menu picks on the group id set in onCreateItemContextMenu, with the item
	 * id as the row. Item id -1 is left to the superclass, and so is any unknown group. Every
	 * group listed here reports handled, even when its guard stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int position = menuItem.getItemId();
		if( position == -1 ) {
			handled = super.onContextItemSelected(menuItem);
		} else {
			switch( menuItem.getGroupId() ) {
				// Groups 1 to 3 share one chain. If system settings are writable, it goes straight
				// to the storage permission step. Otherwise the user is first sent to the
				// write-settings screen, and onActivityResult resumes with the same group and row.
				case 1: 
					if( ringtoneAllowed ) {
						if( canWriteSettings() ) {
							requestStoragePermissionForSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2: 
					if( notificationSoundAllowed ) {
						if( canWriteSettings() ) {
							requestStoragePermissionForSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3: 
					if( alarmSoundAllowed ) {
						if( canWriteSettings() ) {
							requestStoragePermissionForSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares a text description of the chosen row. When describeTrack yields an empty
				// string, the app-name fallback text is used instead.
				case 4: 
					if( shareAllowed ) {
						String trackPlaying;
						Intent sendIntent = null;
						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem(position);
							if( audioItem != null ) {
								trackPlaying = describeTrack(audioItem);
								if( trackPlaying.length() == 0 ) {
									trackPlaying = getString(R.string.listening_to, StringUtils.getAppName(this, noTrackTextId));
								}
								sendIntent = new Intent("android.intent.action.SEND");
								sendIntent.setType("text/plain");
								sendIntent.putExtra("android.intent.extra.TEXT", trackPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if( sendIntent != null ) {
							startActivity(sendIntent);
						}
					}
					break;
				// Only records the item and opens the progress dialog; onPrepareDialog for id 3
				// then starts the actual fetch.
				case 6: 
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if( audioItem != null ) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a non-live downloadable item, with autoplay on or off.
				// A bound cache service is called directly, otherwise a DOWNLOAD intent starts it.
				case 11: 
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( audioCacheService != null ) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: 
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
							if( audioCacheService != null ) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling a download needs a bound cache service; without one, nothing happens.
				case 13: 
					if( playlist != null ) {
						if( audioCacheService != null ) {
							AudioItem audioItem = playlist.getItem(position);
							if( audioItem != null ) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14: 
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 15: 
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// list the service is playing. For any other row they do nothing.
				case 16: 
					if( audioService != null ) {
						if( playlist != null ) {
							boolean notify = false;
							if( playlist.matches(audioService.getPlaylist()) ) {
								if( playlist.isCurrentIndex(position) ) {
									notify = true;
								}
							}
							if( notify ) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(playIntent);
							}
						}
					}
					break;
				case 17: 
					if( audioService != null ) {
						if( playlist != null ) {
							boolean notify = false;
							if( playlist.matches(audioService.getPlaylist()) ) {
								if( playlist.isCurrentIndex(position) ) {
									notify = true;
								}
							}
							if( notify ) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				// Rewinds: the service's current track seeks to 0, and the cached item size for
				// the row is reset to 0. For a row that is not current, only the cache size is
				// reset. The list is redrawn when either happened.
				case 18: 
					if( audioService != null ) {
						if( playlist != null ) {
							boolean notify = false;
							if( playlist.matches(audioService.getPlaylist()) ) {
								if( playlist.isCurrentIndex(position) ) {
									notify = true;
								}
							}
							if( notify ) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if( audioCacheService != null ) {
									audioCacheService.setItemSize(playlist.getUri(position), 0);
								}
								notify = true;
							} else if( audioCacheService != null ) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
								notify = true;
							}
							if( notify ) {
								RecyclerView.Adapter adapter = trackRecycler.getAdapter();
								if( adapter != null ) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the row's cached file, through the bound cache service or through a
				// DELETE intent when it is not bound.
				case 19: 
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if( audioItem != null ) {
							if( audioCacheService != null ) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		return handled;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Saves the list scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		int layoutId;
		layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	/**
	 * True only when the service holds a playlist that matches ours; most controls and
	 * broadcasts depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrent;
		playingCurrent = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return playingCurrent;
	}

	/**
	 * SHUFFLE only recolours the existing icon with accentColor. Every other mode resets the icon
	 * and uses the inactive indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( indicator != null ) {
			switch( shuffleMode ) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon. For ALL_TRACKS the last setColorFilter call wins, so
	 * it shows in accentColor like ONE_TRACK and differs only by icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if( indicator != null ) {
			switch( repeatMode ) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing our list, and play shows otherwise,
	 * so exactly one of the two is visible. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause;
		showPause = isPlaying && isPlayingCurrentPlaylist();
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
			if( showPause ) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( showPause ) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still survives in
	 * saved state.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Looks up and caches the current-time view. The blink timer and the state receiver also use
	 * the cached view.
	 */
	private void setCurrentTimeText(String timeText) {
		if( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if( timeCurrentView != null ) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if( timeTotalView == null ) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if( timeTotalView != null ) {
			timeTotalView.setText(timeText);
		}
	}

	private void applyToolbarTheme(int foregroundColor) {
		// -1 means: derive the foreground color from the toolbar theme
		if( foregroundColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( toolbarTheme != 0 ) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = foregroundColor;
		}

		// With no toolbar theme, indicators fall back to the accent colour itself, so active and
		// inactive look alike.
		indicatorColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( toolbarTheme != 0 ) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Play, pause, prev, next, the title and both time texts take accentColor. Shuffle and
		// repeat start in indicatorColor until their update methods recolour them for the active
		// mode.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if( playImage != null ) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if( pauseImage != null ) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if( trackTitleText != null ) {
			trackTitleText.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if( currentTimeText != null ) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if( prevImage != null ) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if( nextImage != null ) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if( shuffleImage != null ) {
			shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if( repeatImage != null ) {
			repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if( totalTimeText != null ) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to data, are ignored.
	 */
	@Override
	public final void onItemClick(int itemPosition) {
		if( itemPosition >= 0 ) {
			playTrack(itemPosition);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is bound. trackTitleView is cleared so that updateSeekBar re-reads the service's
	 * now-playing text. If the connection has dropped, the same intent is used to bind again, and
	 * the |= keeps an earlier successful request recorded.
	 */
	private void playTrack(int playIndex) {
		if( playlist != null ) {
			playlist.setCurrentIndex(playIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
		AudioItem item = null;
		if( adapter != null ) {
			item = adapter.getItem(playIndex);
		}
		if( item != null ) {
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playIndex);
				startService(serviceIntent);
				trackTitleView = null;
				if( !boundToService ) {
					serviceStartRequested |= bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Called from fetch callbacks, so the dialog work is posted to the main thread. The task and
	 * pending item are cleared first, so a later save or recreation does not restart the fetch.
	 * The progress dialog is removed before the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo shoutcastInfo, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		final Handler handler = mainHandler;
		if( handler != null ) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						final String newline = System.getProperty("line.separator");
						// With no stream metadata the shoutcast section stays empty and is hidden.
						// Otherwise the stream's song title is added under the item title,
						// separated by a blank line.
						if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
							trackInfoTitle = selectedItem.title;
							trackInfoShoutcast = "";
						} else {
							if (shoutcastInfo.getSongTitle().length() > 0) {
								trackInfoTitle = selectedItem.title + newline + newline + shoutcastInfo.getSongTitle();
							} else {
								trackInfoTitle = selectedItem.title;
							}
							// Builds five lines: online/offline status (any non-zero status counts
							// as online), current and unique listeners, peak, max and bitrate.
							StringBuilder text = new StringBuilder();
							int status;
							status = shoutcastInfo.status;
							String statusLine;
							if (status != 0) {
								statusLine = getString(R.string.metadata_status_online);
							}
							else {
								statusLine = getString(R.string.metadata_status_offline);
							}
							trackInfoShoutcast = text.append(statusLine).append(newline).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newline).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(newline).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(newline).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
						}
						// Artist, album and year are blanked here unless a file's tags give them, so
						// onPrepareDialog hides those three sections for streams and untagged files.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						if (trackInfo != null) {
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
						}
						// The description comes from the playlist item in every case, and the
						// scroll position restarts at the top for each new showing.
						trackInfoDescription = selectedItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(selectedItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Only the most recent failing uri is remembered. After A fails, A gives false and B gives
	 * true. If B then fails, A gives true again.
	 */
	private boolean isNewHtml(String metadataUrl) {
		boolean foundNew;
		foundNew = metadataUrl != null && !metadataUrl.equals(lastBadHtml);
		return foundNew;
	}

	/**
	 * The final step before setAsSound. Request codes 1, 2 and 3 become sound types 1, 2 and 4,
	 * the values getSoundTypeName accepts. If storage permission is missing, the system prompt's
	 * result returns to onRequestPermissionsResult with the same code.
	 */
	private void requestStoragePermissionForSound(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemPosition;
		int permissionResult = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when the permission is
		// missing.
		if( permissionResult != 0 ) {
			// After an earlier denial, a confirm dialog explains the need first. Declining or
			// cancelling it clears the pending request.
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface deferDialog, int deferResponse) {
						switch( deferResponse ) {
							case DialogInterface.BUTTON_POSITIVE: 
								ActivityCompat.requestPermissions(
									Audio214225.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE: 
							default: 
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface deferDialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestCode);
			}
		} else {
			// Permission is already held, so the sound is applied right away and the pending pair
			// is cleared.
			switch( requestCode ) {
				case 1: 
					setAsSound(itemPosition, 1);
					break;
				case 2: 
					setAsSound(itemPosition, 2);
					break;
				case 3: 
					setAsSound(itemPosition, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks before opening the system write-settings screen for this package. The answer comes back
	 * to onActivityResult under request code 50, with the pending pair still set.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemPosition;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface deferDialog, int deferResponse) {
				switch( deferResponse ) {
					case DialogInterface.BUTTON_POSITIVE: 
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE: 
					default: 
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface deferDialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Accepts only the three sound type values that setAsSound receives, and throws for anything
	 * else.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundType;
		switch( ringtoneType ) {
			case 1: 
				soundType = getString(R.string.ringtone);
				break;
			case 2: 
				soundType = getString(R.string.notification_sound);
				break;
			case 4: 
				soundType = getString(R.string.alarm_sound);
				break;
			default: 
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundType;
	}

	/**
	 * Needs mounted external storage. The index is re-validated because pendingTrackIndex may be
	 * stale after the playlist was replaced. Live streams are refused, and a ringtone is refused
	 * on devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		String storageState;
		storageState = Environment.getExternalStorageState();
		if( "mounted".equals(storageState) ) {
			if( playlist != null ) {
				AudioItem item = null;
				if( playlist.isValidIndex(itemIndex) ) {
					item = playlist.getItem(itemIndex);
				}
				if( item != null ) {
					if( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if( !hasTelephony() && ringtoneType == 1 ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.action.LOAD", null, this, Audio214225_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214225_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track. If the service is playing some other playlist (no match), nothing is handed
	 * over. Otherwise the current index is taken from the service's own playlist when that entry
	 * is the item the service is actually playing. Failing that, the edited list is searched for
	 * the playing item, first by item and then by uri. An index that is not valid in the edited
	 * list is left unset.
	 */
	private void adoptPlaylist(Playlist editedPlaylist) {
		if( audioService != null ) {
			if( editedPlaylist != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null ) {
					Playlist.reset();
					// When the service already holds this very object, there is no index to
					// repair; only the playback state is copied.
					if( servicePlaylist != editedPlaylist ) {
						if( !servicePlaylist.matches(editedPlaylist) ) {
							return;
						}
						int savedIndex = servicePlaylist.getCurrentIndex();
						boolean sameAsService = false;
						if( savedIndex != -1 ) {
							if( AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem()) ) {
								sameAsService = true;
							}
						}
						if( !sameAsService ) {
							AudioItem servicePlayingItem = audioService.getCurrentItem();
							if( servicePlayingItem != null ) {
								savedIndex = editedPlaylist.indexOf(servicePlayingItem);
								if( savedIndex == -1 ) {
									savedIndex = editedPlaylist.indexOfUri(servicePlayingItem.uri);
								}
							} else {
								savedIndex = -1;
							}
						}
						if( editedPlaylist.isValidIndex(savedIndex) ) {
							editedPlaylist.setCurrentIndex(savedIndex);
						}
					}
					// Runs whenever the service already had a list, including the same-object
					// case, so the new list carries the service's current state.
					editedPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(editedPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Registers a playlist built with the current modes and path as the manager's current
	 * playlist, then sends the ids of the four resource arrays to expand. The manager is also told
	 * to save the result. Completion arrives as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING, and either one hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214225_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio214225/playlist_691273_540217_214225";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio214225_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214225_track_files);
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214225_track_titles);
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214225_track_descriptions);
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214225_track_types);
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214225_playlist.json");
		expanderIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards. It then restores the
	 * scroll row saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if( trackRecycler != null ) {
			RecyclerView.Adapter recyclerAdapter = trackRecycler.getAdapter();
			if( recyclerAdapter == null ) {
				trackRecycler.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio214225));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
				if( adapter != null ) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null ) {
				int listIndex = prefs.getInt("listIndex", 0);
				if( layoutManager != null ) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Deferred autoplay starts track 0 only when the service is stopped, or paused on a
			// different list. A service playing or paused on this list is left alone. The flag is
			// cleared in every case.
			if( pendingPlayback && playlist != null && audioService != null ) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean shouldPlay = false;
				if( audioService.isStopped() ) {
					shouldPlay = true;
				} else if( audioService.isPaused() ) {
					if( !samePlaylist ) {
						shouldPlay = true;
					}
				}
				if( shouldPlay ) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	/**
	 * Binds the service unless a bind is already active or requested, and registers each receiver
	 * once per start; onStop releases all of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if( boundToService ) {
		} else {
			if( !serviceStartRequested ) {
				Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
				// The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
				// creates the service if it is not running.
				serviceStartRequested = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				// From Android 13 a dynamic receiver must declare its export state. Not exported
				// means broadcasts from other apps are not delivered here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(audioServiceReceiver, filter);
				}
			}
		}
		if( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(setRingtoneReceiver, filter);
				}
			}
		}
		if( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(playlistManagerReceiver, filter);
				}
			}
		}
		// Refreshes the controls at once if the service is already bound; otherwise
		// onServiceConnected does it when the connection arrives.
		updateSeekBar();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214225_activity_title);
	}

	/**
	 * Lowercases the type name and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio".toLowerCase() + "_event";
		return event;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Codes 1 to 3 map to sound types 1, 2 and 4, and proceed only when the first result is
	 * granted. An empty result array, from an interrupted request, counts as denial. The pending
	 * pair is cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch( requestCode ) {
			case 1: 
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2: 
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3: 
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it as
	 * REPEAT_MODE. commit writes synchronously. Menu callers pass null, so no toast is shown for
	 * them.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String displayMessage) {
		if( audioService != null ) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if( playlist != null ) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if( prefs != null ) { 
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if( displayMessage != null && displayMessage.length() > 0 ) {
			showToast(displayMessage);
		}
	}

	/**
	 * Sets and shuffles the local list first. The service's list takes the same mode, and in
	 * SHUFFLE it is reshuffled only when hasSameOrder reports that its order differs from the
	 * local list. The mode persists as PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String displayMessage) {
		if( playlist != null ) {
			playlist.shuffleMode = newMode;
			if( newMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = newMode;
			if( newMode == Playlist.ShuffleMode.SHUFFLE ) {
				boolean notSame = true;
				if( playlist != null) {
					notSame = !servicePlaylist.hasSameOrder(playlist);
				}
				if( notSame ) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if( prefs != null ) { 
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if( displayMessage != null && displayMessage.length() > 0 ) {
			showToast(displayMessage);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf either returns a constant or throws
	 * on an unknown name. The playlist/service/default fallback therefore runs only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if( prefs != null ) { 
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if( shuffleMode == null ) {
			if( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as loadShuffleMode, for REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
		if( prefs != null ) { 
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if( repeatMode == null ) {
			if( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		Object retObject = super.onRetainCustomNonConfigurationInstance();
		return retObject;
	}

	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0. It also
	 * stores the playlist's state name and current index in the activity-private preferences.
	 */
	private void savePlaybackState() {
		if( layoutManager != null ) {
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( savedIndex == -1 ) {
				savedIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt("listIndex", savedIndex);
					if( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings check, so settings count as writable.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Without a TelephonyManager the device is treated as having telephony. Otherwise a phone type
	 * other than NONE counts.
	 */
	private boolean hasTelephony() {
		boolean hasCellular;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null ) {
			hasCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasCellular = true;
		}
		return hasCellular;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the setting is now granted and a
	 * request is pending, the chain continues with the storage permission step; otherwise the
	 * pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if( requestCode == 50 ) {
			if( canWriteSettings() ) {
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * For expandable playlists the manager's status is checked again. EXPANDED starts a new
	 * expansion, and SAVED reloads with 86400000 ms, which is 24 hours, as the max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio214225_PlaylistManager.getStatus(this);
			if( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Example: title "Song", album "A", artist "B", year "C" and a remote item give "Song (A,
	 * B, C)", a space and the uri. Without a title, only the uri is used and no parenthesised
	 * details are added. Without either, the text is empty. In every case the result is wrapped in
	 * the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if( item != null ) {
			description = item.title;
			if( description == null || description.length() <= 0 )
			{
				description = item.uri;
				if( description == null || description.length() <= 0 ) {
					description = "";
				} else {
					description = item.uri;
				}
			} else {
				boolean hasAlbum = false;
				String trackAlbum = item.album;
				if( trackAlbum != null && trackAlbum.length() > 0 ) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				String trackArtist = item.artist;
				if( trackArtist != null && trackArtist.length() > 0 ) {
					hasArtist = true;
				}
				boolean hasComment = false;
				String trackComment = item.year;
				if( trackComment != null && trackComment.length() > 0 ) {
					hasComment = true;
				}
				// Only the parts present are joined with ", ", so album "A" with year "C" and no
				// artist gives " (A, C)".
				if( hasAlbum || hasArtist || hasComment ) {
					description += " (";
					if( hasAlbum ) {
						description += trackAlbum;
						if( hasArtist ) {
							description += ", " + trackArtist;
						}
						if( hasComment ) {
							description += ", " + trackComment;
						}
					} else if( hasArtist ) {
						description += trackArtist;
						if( hasComment ) {
							description += ", " + trackComment;
						}
					} else if( hasComment ) {
						description += trackComment;
					}
					description += ")";
				}
				if( item.isRemote() ) {
					if( description.length() > 0 ) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Checks the submenu entry that matches each persisted mode before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode) ;
		if( modeMenuItem != null ) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if( subMenu != null ) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int id;
				if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem modeMenuSubItem = subMenu.findItem(id);
				if (modeMenuSubItem != null) {
					modeMenuSubItem.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode) ;
		if( modeMenuItem != null ) {
			SubMenu subMenu = modeMenuItem.getSubMenu();
			if( subMenu != null ) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id;
				switch( repeatMode ) {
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
				MenuItem modeMenuSubItem = subMenu.findItem(id);
				if (modeMenuSubItem != null) {
					modeMenuSubItem.setChecked(true);
				}
			}
		}
		boolean handled;
		handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch( menuItem.getItemId() ) {
			case R.id.stop: 
				if( audioService != null ) {
					Intent activityIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(activityIntent);
				}
				break;
			// While the service is prepared, the text uses its now-playing string, unless that is
			// the no_track placeholder, and adds the uri for remote items. Without a prepared
			// service it describes the playlist's current item. Empty text falls back to the
			// app-name message.
			case R.id.share: 
				String trackPlaying;
				trackPlaying = "";
				if( audioService != null && audioService.isPrepared() ) {
					String nowPlaying = audioService.getNowPlayingText();
					if( nowPlaying != null && nowPlaying.length() > 0 ) {
						String noTrackText = getString(R.string.no_track);
						if( !nowPlaying.equals(noTrackText) ) {
							trackPlaying = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem item = audioService.getCurrentItem();
					if( item != null && item.isRemote() ) {
						if( trackPlaying.length() > 0 ) {
							trackPlaying += " ";
						}
						trackPlaying += item.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					trackPlaying = describeTrack(playlist.getCurrentItem());
				}
				if( trackPlaying.length() == 0 ) {
					trackPlaying = getString(R.string.listening_to, StringUtils.getAppName(this, noTrackTextId));
				}
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", trackPlaying);
				startActivity(sendIntent);
				break;
			// The scroll position is saved before expanding, so refreshPlaylistView can return to
			// it when the expanded list arrives.
			case R.id.refresh: 
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// handled is cleared after switching mode, so super.onOptionsItemSelected also runs
			// for these two items.
			case R.id.shuffle_mode_on: 
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off: 
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat items take effect only when a playlist exists; otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_off: 
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single: 
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all: 
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track: 
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default: 
				handled = false;
				break;
		}
		if( !handled ) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Inflates the options menu. Share is forced into the action bar or removed, depending on
	 * showShareAction. The refresh item is kept only for expandable playlists, and a refresh
	 * started before the menu existed gets its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean created;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if( showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		created = super.onCreateOptionsMenu(menuInflater, menu, false);
		return created;
	}

	/**
	 * A background value of -1 leaves the controls' background unchanged. The text colour is
	 * passed on, and applyToolbarTheme also treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackColor, int swatchTextColor) {
		if( swatchBackColor != -1 ) {
			toolbarColor = swatchBackColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if( controlsLayout != null ) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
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
	 * Dialog 2 is the track-info view, and its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress shown during
	 * a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final ProgressDialog pd;
		switch( id ) {
			case 2: 
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			case 3:
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and clears the pending
				// item, so a save or recreation does not start the fetch again.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if( id == 2 ) {
			if( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if( titleText != null ) {
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText.setText(trackInfoTitle);
					} else {
						// A missing or empty title shows the track_has_no_title string instead of
						// being hidden.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
					if( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
					if( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because the new text has not been laid out yet, and
						// scrolling earlier would be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}
					if( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if( id == 3 ) {
			// Picks a fetch by item kind. Live streams fetch stream HTML unless their uri failed
			// last time. Assets read tags through a file descriptor. Anything else reads tags from
			// the uri.
			final AudioItem selectedItem = pendingTrackInfoItem;
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream()) {
					if (isNewHtml(selectedItem.uri))
					{
						pendingTrackInfoItem = selectedItem;
						HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
						{
							@Override
							public final void onResult(ShoutcastInfo info)
							{
								showTrackInfo(selectedItem, info, null);
							}

							@Override
							public final void onError(String url, int code)
							{
								// The failing url is remembered so the next request for the same
								// stream skips the fetch.
								if (url != null && url.length() > 0)
								{
									lastBadHtml = url;
								}
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
								// After an error the dialog still opens, showing only the item's
								// own title and description.
								showTrackInfo(selectedItem, ShoutcastInfo.empty(), null);
							}
						};
						HtmlFetchTask metadataTask = new HtmlFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { selectedItem.uri });
					}
					else
					{
						// A stream whose uri failed last time goes straight to the dialog without
						// its statistics.
						showTrackInfo(selectedItem, ShoutcastInfo.empty(), null);
					}
				} else {
					pendingTrackInfoItem = selectedItem;
					TrackInfoListener streamListener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(TrackInfo info)
						{
							// The file's tags give artist, album and year; the item's own fields
							// fill the rest of the dialog.
							showTrackInfo(selectedItem, ShoutcastInfo.empty(), info);
						}
					};
					if (selectedItem.isAsset())
					{
						AssetInfoTask assetTask;
						assetTask = new AssetInfoTask(streamListener);
						trackInfoTask = assetTask;
						try {
							String assetPath = selectedItem.uri;
							// A playlist folder is prefixed to the asset path: folder "f" and uri
							// "a.mp3" open "f/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] {
								fileDescriptor
							});
						} catch (IOException e) {
							// If the asset cannot be opened, the progress dialog is removed and no
							// info dialog follows.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { selectedItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, for example after recreation with nothing in flight, the
				// progress dialog is simply closed.
				if( mainHandler != null ) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Each key written here must match the key onCreate reads back. The scroll offset is taken
	 * from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if( pendingTrackInfoItem != null )
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null ) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if( trackInfoScrollView != null ) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels cache
	 * reconciliation, unbinds the service, unregisters all three receivers, drops cached views and
	 * clears the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if( playlistExpandable ) {
			if( !Audio214225_PlaylistManager.isSavingOrExpanding(this) ) {
				savePlaylist();
			}
		}

		if( cacheStateTask != null ) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// serviceStartRequested covers a bind that was issued but has not connected yet, which
		// still has to be unbound.
		if( boundToService || serviceStartRequested ) {
			unbindService(playerConnection);
			boundToService = false;
			serviceStartRequested = false;
		}
		if( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null ) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null ) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so that updateSeekBar and setTrackTitle look them up again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Publishes the playlist as the manager's current playlist before sending the SAVE intent,
	 * since the manager saves that list under the JSON file name. The PLAYLIST_SAVED reply needs
	 * no action.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.action.SAVE", null, this, Audio214225_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214225_playlist.json");
		Audio214225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops any track-info fetch and the blink timer and drops the service reference, so late
	 * callbacks find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if( blinkHelper != null ) {
			blinkHelper.stop();
		}
		audioService = null;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the fixed string "material" to the shared helper.
		boolean reachable = navigationHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both buttons share one handler and are told apart by the which argument. Dismissing the
	 * dialog without a button goes to cancelHandler.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener responseHandler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).
			setMessage(text).
			setPositiveButton(android.R.string.ok, responseHandler).
			setNegativeButton(android.R.string.cancel, responseHandler).
			setOnCancelListener(cancelHandler).
			create();
		alertDialog.show();
	}

	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queueing another
	 * toast. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
		} else {
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback, and returns whether anything
	 * changed. The activity field must be set before execute. With caching enabled, a downloaded
	 * flag stays only while its file exists; with caching disabled, every downloaded flag is
	 * cleared.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio214225 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean foundChange = false;

			if( activity.playlist != null && activity.audioCacheService != null ) {
				boolean deleteWithStorage = CacheSettings.isCacheEnabled();
				boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
				if( activity.audioService != null ) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, each track is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for( int i = 0; i < trackCount && !isCancelled(); ++i ) {
						AudioItem track = activity.playlist.getItem(i);
						if( track != null ) {
							String url = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							if( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (deleteWithStorage) {
										if (activity.audioCacheService != null && url != null && url.length() > 0
												&& new File(activity.audioCacheService.getFilePath(url)).exists()) {
										} else {
											activity.audioCacheService.setDownloaded(url, false);
											foundChange = true;
										}
									} else {
										activity.audioCacheService.setDownloaded(url, false);
										foundChange = true;
									}
								}

								CacheItem.Status state = cacheItem.status;
								// With auto-download on, queued non-live downloadable tracks start
								// downloading. A PLAYING or STREAMING record that is no longer the
								// service's current track becomes STOPPED.
								if (downloadAll && state == CacheItem.Status.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										foundChange = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if( samePlaylist && isCurrentItem ) {
								if( activity.audioService.isPlaying() ) {
									if( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
										foundChange = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
										foundChange = true;
									}
								} else if( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									foundChange = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the downloaded flags are checked, and play
					// statuses are left untouched.
					int trackCount = activity.playlist.size();
					for( int i = 0; i < trackCount && !isCancelled(); ++i ) {
						AudioItem track = activity.playlist.getItem(i);
						if( track != null ) {
							String url = track.uri;
							if( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (deleteWithStorage) {
										if (activity.audioCacheService != null && url != null && url.length() >0
												&& new File(activity.audioCacheService.getFilePath(url)).exists()) {
										} else {
											activity.audioCacheService.setDownloaded(url, false);
											foundChange = true;
										}
									} else {
										activity.audioCacheService.setDownloaded(url, false);
										foundChange = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(foundChange);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean foundChange = (Boolean)o;
			// A cancelled run or a run with no changes leaves the list alone; otherwise the whole
			// list is redrawn.
			if( !isCancelled() && foundChange && activity.trackRecycler != null ) {
				RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Inflates the controls stub, wires the buttons and the list, and restores the dialog and
	 * refresh state. It then either starts loading the playlist or builds it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio214225_activity_title);
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if( musicControls != null ) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
			musicControls.setInflatedId(-1);
			View boundView = musicControls.inflate();
			if( boundView == null ) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if( button != null ) {
			button.setOnClickListener(this);
		}
		trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		trackRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(layoutManager);
		long maxAgeMillis;
		// Restores the fields written by onSaveInstanceState. The title is re-applied because the
		// view is new.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingPlayback = false;
		// If the manager is still loading or expanding for an earlier instance, no new load
		// starts, and that job's broadcast delivers the playlist.
		if( !Audio214225_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio214225_track_types, R.array.Audio214225_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The 24-hour max age is replaced by 0 when track info was showing or being
				// fetched.
				maxAgeMillis = 86400000L;
				// reload immediately when track info was on screen or being fetched
				if (showingTrackInfo || pendingTrackInfoItem != null)
				{
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio214225/playlist_691273_540217_214225";
				expander = expander.fromResources(this, R.array.Audio214225_track_files, R.array.Audio214225_track_titles, R.array.Audio214225_track_descriptions, R.array.Audio214225_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With no saved state the expandable flags are recomputed; after recreation the
			// restored values are kept. An expansion already running gets its spinner back.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio214225_track_types, R.array.Audio214225_track_files);
				needRefreshAction = playlistExpandable;
			}
			if( Audio214225_PlaylistManager.isExpanding(this) ) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Tints the controls from the toolbar theme until onToolbarSwatchReady supplies colours.
		applyToolbarTheme(-1);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( !"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing our list, so events for another
	 * list never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( isPlayingCurrentPlaylist() ) {
				if( "com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action) ) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws for
					// anything else.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch( playbackState ) {
						case Stopped:
							if( seekBar == null ) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if( seekBar != null ) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if( blinkHelper != null && timeCurrentView != null ) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already shows the no_track
							// placeholder.
							if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							
							if( blinkHelper != null ) {
								blinkHelper.start();
							}
							break;
						case Playing:
							// updateSeekBar sets the range and restarts the one-second progress
							// loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if( blinkHelper != null && timeCurrentView != null ) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if( audioService != null ) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							// The pause button is shown while preparing, before playback starts,
							// and the position display resets to 0:00.
							updatePlayPauseButtons(true);
							if( blinkHelper != null && timeCurrentView != null ) {
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if( seekBar != null ) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
					}
					// The list is redrawn after every state change so its rows reflect the new
					// state.
					RecyclerView.Adapter adapter = trackRecycler.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else if( "com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action) ) {
					if( seekBar != null ) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if( "com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					if( text == null || text.length() == 0 ) {
						text = getString(R.string.no_track);
					} else {
						// A non-empty text received while the service is stopped blanks the title,
						// as the Stopped branch does.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if( "com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action) ) {
				} else if( "com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action) ) {
					String error = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					if( error != null ) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean samePlaylist = true;
				// samePlaylist must be computed before playlist is replaced below, because
				// afterwards the comparison would be against the new list. It is true only when
				// audioService is non-null and either holds no playlist or holds one that matches
				// ours. That is also why the later audioService.setPlaylist call under
				// samePlaylist can never dereference null.
				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist) ) {
					samePlaylist = false;
				}
				// The modes come from preferences, so the loaded list follows the user's current
				// settings rather than those stored with it.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio214225_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The adopted list is saved back through the manager straight after loading.
					savePlaylist();
					if( samePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// If the service is paused on this list, the time display starts blinking
					// again.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if( audioService.getState() == AudioService.PlaybackState.Paused ) {
							if( blinkHelper != null ) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if( "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable saved file exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if( "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same steps as PLAYLIST_LOADED except the save, since expandPlaylist already asks
				// the manager to save after expanding. The refresh spinner is hidden afterwards.
				boolean samePlaylist = true;
				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist) ) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio214225_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if( samePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if( "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} else if( "com.mivorio.dev540217.app691273.Audio214225.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Only an ERROR_EXPANDING status stops the spinner. The status extra must name a
				// PlaylistStatus constant, or valueOf throws.
				String key = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (key != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(key);
					switch (playlistStatus) {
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
	 * Puts a spinner in place of the refresh icon. When the menu item does not exist yet, it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop drops it. Controls are enabled only
	 * while the service plays our list. Range, times and title come from the service once it is
	 * prepared, and a duration of -1 shows 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null ) {
			if( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled(true);
				if( audioService.isPrepared() ) {
					int currentPosition;
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when no title view is cached yet.
					// playTrack clears that cache so the new track's text is picked up.
					if( trackTitleView == null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPosition = audioService.getCurrentPosition();
					if( currentPosition != -1 ) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					currentPosition = audioService.getDuration();
					if( currentPosition != -1 ) {
						setTotalTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTotalTimeText("0:00");
					}
					if( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek only while our list is active, but the time text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
}
