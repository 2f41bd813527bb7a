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

import com.mivorio.dev540217.app691273.AudioService.PlaybackState;
import com.mivorio.dev540217.app691273.Playlist.AdvanceReason;
import com.mivorio.dev540217.app691273.Playlist.ExpandMode;
import com.mivorio.dev540217.app691273.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as both row callbacks of
 * PlaylistAdapter, so taps on controls, rows and row context menus all end up in methods of this
 * class.
 */
public class Audio214242 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
	private ServiceConnection playbackConnection;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; most controls read
	 * audioService directly and only use this flag to decide whether to bind again.
	 */
	private boolean serviceBound;
	/**
	 * Holds the result of the last bindService call and stays true while a bind is in flight, so
	 * onStart and playTrack do not issue a second bind; onStop clears it together with
	 * serviceBound.
	 */
	private boolean serviceBinding;
	private Toast toast;
	private Playlist playlist;
	private PlaylistLoader audioSession;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	/**
	 * Colors for the shuffle and repeat indicators when their mode is off, and for the rest of the
	 * controls; applyThemeColors replaces both initial values from the toolbar theme or the
	 * swatch.
	 */
	private int inactiveColor;
	private int activeColor;
	private int toolbarColor;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These three flags gate both the ringtone, notification and alarm entries added in
	 * onCreateItemContextMenu and their handling in onContextItemSelected; with all three false,
	 * neither the entries nor the permission flow ever appear.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	/**
	 * Gates the per-row Share entry; shareItemVisible separately controls the toolbar Share action
	 * in onCreateOptionsMenu.
	 */
	private boolean shareMenuEnabled;
	private boolean shareItemVisible;
	/**
	 * Blink phase of the current-time label: the blinker shows the label when this is true and
	 * hides it when false, then flips it.
	 */
	private boolean cacheStateFlag;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private BlinkTimer blinker;
	private final Handler handler;
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask syncTask;
	/**
	 * Display rotation captured at the end of onCreate; -1 means it has not been read.
	 */
	private int displayRotation;
	int themeIndex;
	/**
	 * Request code (1, 2 or 3 for ringtone, notification or alarm) and row position saved while a
	 * permission dialog or settings screen is open; both go back to -1 once the flow ends, is
	 * cancelled or is denied.
	 */
	private int pendingRequestCode;
	private int pendingRingtoneType;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode;

	static {
		initialized = true;
	}

	public Audio214242() {
		// Placeholder color used until applyThemeColors runs at the end of onCreate.
		this.inactiveColor = -536870913;
		this.activeColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneMenuEnabled = false;
		this.notificationMenuEnabled = false;
		this.alarmMenuEnabled = false;
		this.shareMenuEnabled = true;
		this.shareItemVisible = true;
		this.cacheStateFlag = false;
		// Binding callback for AudioService; it reconciles the service's playlist with the
		// activity's as soon as the connection arrives.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder is expected to be a ServiceBinder whose serviceRef yields the
				// AudioService instance; another binder type would fail this cast.
				Audio214242.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio214242.this.serviceBound = true;
				Audio214242.this.updateSeekBar();
				// A connection made while the service is paused restarts the blinking time label
				// so that the paused state is visible again after returning to the screen.
				if (Audio214242.this.audioService.getState() == PlaybackState.Paused &&
						Audio214242.this.blinker != null) {
					Audio214242.this.blinker.start();
				}
				if (Audio214242.this.playlist != null && Audio214242.this.audioService != null) {
					Playlist playlist = Audio214242.this.audioService.getPlaylist();
					// The service has nothing queued, so it is handed this playlist from position
					// 0 without autoplay; nothing starts playing until the user asks.
					if (playlist == null || playlist.size() == 0) {
						Audio214242.this.audioService.setPlaylist(Audio214242.this.playlist);
						Audio214242.this.audioService.startPosition = 0;
						Audio214242.this.audioService.setAutoPlay(false);
					} else if (Audio214242.this.playlist.matches(playlist)) {
						Audio214242.this.playlist = playlist;
						Audio214242.this.audioService.startPosition = 0;
						Audio214242.this.audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio214242.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
					// A refresh that was waiting for the service starts track 0 once and then
					// clears the request so later reconnects do not replay it.
					if (Audio214242.this.refreshPending) {
						Audio214242.this.playTrack(0);
						Audio214242.this.refreshPending = false;
					}
				}
				// Indicators are redrawn from the persisted modes, which getShuffleMode and
				// getRepeatMode read before falling back to the playlist or service.
				Audio214242.this.updateShuffleIndicator(Audio214242.this.getShuffleMode());
				Audio214242.this.updateRepeatIndicator(Audio214242.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio214242.this.serviceBound = false;
			}
		};
		this.themeIndex = -1;
		this.handler = new Handler();
		// Binding callback for AudioCacheService; on connection it asks the cache to load its
		// state from Audio214242_cache.dat.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio214242.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio214242.this.cacheBound = true;
				Audio214242.this.audioCacheService.requestLoad("Audio214242_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio214242.this.cacheBound = false;
				// Losing the cache service also drops audioSession, so anything that depends on it
				// must be rebuilt after a reconnect.
				Audio214242.this.audioSession = null;
			}
		};
		// toggles the current time label to make it blink
		this.blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Worked cycle: with the flag false the label is hidden and the flag becomes true,
				// so the next tick shows it and sets the flag back to false. Nothing happens while
				// the label has not yet been looked up.
				boolean cacheStateFlag = false;
				if (Audio214242.this.currentTimeText != null) {
					if (Audio214242.this.cacheStateFlag) {
						Audio214242.this.currentTimeText.setVisibility(View.VISIBLE);
					}
					else {
						Audio214242.this.currentTimeText.setVisibility(View.INVISIBLE);
					}
					if (!Audio214242.this.cacheStateFlag) {
						cacheStateFlag = true;
					}
					Audio214242.this.cacheStateFlag = cacheStateFlag;
				}
			}
		});
		this.displayRotation = -1;
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
		this.playerMode = PlayerType.STREAM;
		this.toast = null;
		// Polls the service once a second for the playback position and mirrors it on the seek bar
		// and time label; it reposts itself only while the service reports playing, so pausing or
		// stopping ends the loop until updateSeekBar starts it again.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio214242.this.audioService != null && Audio214242.this.seekBar != null) {
					final int position = Audio214242.this.audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position; the label then reads "0:00"
					// while the same -1 still goes to setProgress.
					if (position != -1) {
						Audio214242.this.seekBar.setProgress(position);
						Audio214242.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio214242.this.seekBar.setProgress(position);
						Audio214242.this.setCurrentTimeText("0:00");
					}
					if (Audio214242.this.audioService.isPlaying()) {
						Audio214242.this.seekBar.postDelayed(Audio214242.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the event name "audio_event" by lowercasing the activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * State of the track-info dialog: showingTrackInfo while dialog 2 is up, pendingTrack while
	 * metadata for a row is being fetched, and trackInfoTask for the running fetch so it can be
	 * cancelled. All three survive rotation through the saved bundle.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last stream whose metadata fetch failed with code -1 or -3; hasNewHtml compares
	 * against it so the same failing stream is not fetched again. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Builds share text for one item: the title followed by whichever of artist, album and year
	 * are non-empty, in parentheses and separated by commas. Example: title "Song", artist "A", no
	 * album, year "2001" gives "Song (A, 2001)". Remote items also get their uri appended, and an
	 * item without a title uses only its uri. The result is always passed through the listening_to
	 * format string, including when it is empty or the item is null.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean hasYear = false;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				text = title;
				// The parenthesis is opened only when at least one of the three fields exists, so
				// a bare title stays unadorned.
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text = text + ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// For remote items the uri follows the text after a single space; an empty text
				// gets the uri with no leading space.
				if (audioItem.isRemote()) {
					String prefix = text;
					if (text.length() > 0) {
						prefix = text + " ";
					}
					text = prefix + audioItem.uri
;
				}
			}
			else {
				// With no title, the uri alone is used, and a null or empty uri leaves the text
				// empty.
				final String url = audioItem.uri
;
				text = "";
				if (url != null) {
					text = "";
					if (url.length() > 0) {
						text = audioItem.uri
;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Saves the request code and row position first, because the dialog buttons, the system
	 * permission callback and onActivityResult finish the flow later from these fields instead of
	 * from the arguments.
	 */
	private void requestRingtonePermission(final int pendingRequestCode, final int pendingRingtoneType) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;
		// A result other than PERMISSION_GRANTED means storage access is missing. The
		// rationale dialog appears only when the system says one should be shown; otherwise the
		// request goes out directly.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						// -1 and -2 are DialogInterface's positive and negative button codes; only
						// OK goes on to the system permission request, carrying the saved request
						// code so onRequestPermissionsResult can tell the three sound types apart.
						switch (n) {
						case -2:
							Audio214242.this.pendingRequestCode = -1;
							Audio214242.this.pendingRingtoneType = -1;
							break;
						default:
							Audio214242.this.pendingRequestCode = -1;
							Audio214242.this.pendingRingtoneType = -1;
							break;
						case -1:
							ActivityCompat.requestPermissions(Audio214242.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio214242.this.pendingRequestCode);
							break;
						}
					}
				} , new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio214242.this.pendingRequestCode = -1;
						Audio214242.this.pendingRingtoneType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
			}
		}
		else {
			// Storage access is already granted, so the sound is set at once. Request codes 1, 2
			// and 3 become the type values 1, 2 and 4 that getRingtoneTypeName accepts (ringtone,
			// notification, alarm), and the saved row position is passed as the first argument.
			switch (pendingRequestCode) {
			case 1: {
				this.setRingtone(pendingRingtoneType, 1);
				break;
			}
			case 2: {
				this.setRingtone(pendingRingtoneType, 2);
				break;
			}
			case 3: {
				this.setRingtone(pendingRingtoneType, 4);
				break;
			}
			default:
				break;
			}
			// Cleared here because this branch finishes synchronously and no callback will clear
			// the values later.
			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON; the extra is an age limit
	 * in milliseconds (onCreate and onRestart pass 86400000, which is 24 hours, or 0). The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long longValue) {
		final Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.LOAD", null, this, Audio214242_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214242_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", longValue);
		this.startService(intent);
	}

	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState captures it from the live view
	 * and onPrepareDialog restores it.
	 */
	int infoScrollY;
	private Runnable progressUpdater;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched again in onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Fills the dialog fields for a stream. With real stream metadata, the title gains the current
	 * song after a blank line and the shoutcast text lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. A null result, or one identical to
	 * ShoutcastInfo.empty(), leaves just the item title and an empty shoutcast text.
	 */
	private void fillTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			final String systemProperty = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				this.infoTitle = item.title + systemProperty + systemProperty + shoutcastInfo.getSongTitle();
			}
			else {
				this.infoTitle = item.title;
			}
			String string;
			// Any nonzero status counts as online; only 0 selects the offline string.
			if (shoutcastInfo.status != 0) {
				string = this.getString(R.string.metadata_status_online);
			}
			else {
				string = this.getString(R.string.metadata_status_offline);
			}
			this.infoShoutcast = string + systemProperty
					+ this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + systemProperty
					+ this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + systemProperty
					+ this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + systemProperty
					+ this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else {
			this.infoTitle = item.title;
			this.infoShoutcast = "";
		}
		// Artist, album and year are always cleared on this path, so onPrepareDialog hides those
		// sections for streams and for the asset-failure fallback.
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoDescription = item.description;
	}

	/**
	 * Finishes a stream metadata fetch: the task and pending track are cleared at once, and the
	 * dialog work is posted through the handler created with the activity, so the callback thread
	 * never touches views. The posted step closes progress dialog 3, fills the fields, resets the
	 * scroll and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem pendingTrack, final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio214242.this.removeDialog(3);
					Audio214242.this.fillTrackInfo(pendingTrack, shoutcastInfo);
					Audio214242.this.infoScrollY = 0;
					Audio214242.this.showingTrackInfo = true;
					Audio214242.this.showDialog(2);
					Audio214242.this.hasNewHtml(pendingTrack.uri
);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
	 * value restore the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
	 * indicator and persists the mode name under PLAYLIST_MODE, where getShuffleMode reads it
	 * first. A toast appears only for a non-empty message, so the options-menu path, which passes
	 * null, stays silent.
	 */
	private void setPlaylistMode(final ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// When the two playlists already have the same order after the activity's shuffle (for
			// example, when they are the same object), the service's list is not shuffled a second
			// time; a mismatch gets its own shuffle.
			if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)) ) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF and any unlisted value use the plain repeat icon in the inactive color; ONE_TRACK
	 * switches to the repeat-one icon, and ONE_TRACK and ALL_TRACKS both use the active color.
	 */
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the playlist, redraws the indicator and persists
	 * the name under REPEAT_MODE; as with shuffle, only a non-empty message shows a toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so the listener must tell them apart by the
	 * button code it receives; the cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause replaces play only when playing is true and the service holds this playlist.
	 */
	private void updateControlVisibility(final boolean playing) {
		// The buttons are looked up lazily and cached, so this works even before onCreate's own
		// lookups succeed.
		boolean playingCurrentPlaylist = false;
		if (playing && this.isPlayingCurrentPlaylist()) {
			playingCurrentPlaylist = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingCurrentPlaylist) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingCurrentPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requires a bound cache service and a non-empty url; the file path comes from the cache
	 * service and only its existence on disk is tested.
	 */
	private boolean cachedFileExists(final String url) {
		return this.audioCacheService != null && url != null && url.length() > 0
				&& new File(this.audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * True for any non-null url that differs from the last failed one; a null lastBadHtml
	 * therefore lets every stream be fetched.
	 */
	private boolean hasNewHtml(final String lastBadHtml) {
		return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Opens the system screen for the write-settings permission scoped to this package, using
	 * request code 50; onActivityResult picks the flow up from the saved fields when the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingRingtoneType = pendingRingtoneType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
				case -2:
					Audio214242.this.pendingRequestCode = -1;
					Audio214242.this.pendingRingtoneType = -1;
					break;
				default:
					Audio214242.this.pendingRequestCode = -1;
					Audio214242.this.pendingRingtoneType = -1;
					break;
				case -1:
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
					Audio214242.this.startActivityForResult(intent, 50);
					break;
				}
			}
		} , new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio214242.this.pendingRequestCode = -1;
				Audio214242.this.pendingRingtoneType = -1;
			}
		});
	}

	// keeps the current track position when the service already plays a matching playlist
	private void syncServicePlaylist(final Playlist updatedPlaylist) {
		if (this.audioService != null && updatedPlaylist != null) {
			final Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				// When the service holds another playlist object, the new playlist is adopted
				// only if it matches the service's. Its current index then
				// comes from the service's current index, or, if that index no longer points at
				// the item the service is playing, from looking up that item and then its url. An
				// index that stays -1 or is out of range leaves the new playlist's current index
				// unchanged.
				if (oldPlaylist != updatedPlaylist) {
					if (!oldPlaylist.matches(updatedPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = updatedPlaylist.indexOf(currentItem);
							if (oldIndex == -1) {
								oldIndex = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(oldIndex)) {
						updatedPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The adopted playlist takes its playback state from the service so rows and saved
				// state reflect what is actually playing.
				updatedPlaylist.playbackState = this.audioService.getState();
			}
			// Reached when the service had no playlist, when it already held this same object, or
			// after a successful match; a mismatch has already returned and left the service's
			// playlist untouched.
			this.audioService.setPlaylist(updatedPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * An argument of -1 means resolving the active color from the text color of the toolbar theme;
	 * any other value is used as is. The inactive color is derived from the active one through the
	 * same theme, and it equals the active color when the theme attribute is missing. Both colors
	 * are then applied to each control found.
	 */
	private void applyThemeColors(int activeColor) {
		if (activeColor == -1) {
			final int textAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (textAttrId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textAttrId));
			}
		}
		else {
			this.activeColor = activeColor;
		}
		// Set before the theme lookup so that a missing toolbar theme still leaves a defined
		// inactive color.
		this.inactiveColor = this.activeColor;
		final int textAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (textAttrId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textAttrId), this.activeColor);
		}
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeColor);
		}
		final TextView timeCurrentText = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(this.activeColor);
		}
		final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalText = (TextView) this.findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the position
	 * must be valid, the item must not be a live stream, and a ringtone (type 1) needs telephony.
	 * Only then does SetRingtoneService receive the item, the playlist folder and the type; each
	 * failed check shows a long toast instead.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				if (this.playlist.isValidIndex(position)) {
					audioItem = this.playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up lazily and cached; onStop does not clear it, unlike the title text
	 * and seek bar.
	 */
	private void setTotalTimeText(final String text) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}
	}

	/**
	 * Starts playback of one row: it marks the row current, hands the whole playlist to the
	 * service without autoplay and sends the play action with the row index. recyclerView must
	 * already be set (onCreate does this), and nothing is sent unless both an adapter item and a
	 * service exist.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar call fetch the service's
			// now-playing text again.
			this.trackTitleText = null;
			if (!this.serviceBound) {
				// serviceBinding keeps onStart from binding a second
				// time before onServiceConnected arrives.
				this.serviceBinding = this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
	 * must pass the mapped type values and not the request codes.
	 */
	private String getRingtoneTypeName(final int n) {
		String typeName;
		switch (n) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + n);
		}
		case 1: {
			typeName = this.getString(R.string.ringtone);
			break;
		}
		case 2: {
			typeName = this.getString(R.string.notification_sound);
			break;
		}
		case 4: {
			typeName = this.getString(R.string.alarm_sound);
			break;
		}
		}
		return typeName;
	}

	/**
	 * The title is also kept in statusText, which is saved in the bundle and compared with the
	 * no_track string by the service receiver.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty
	 * playlist carrying the current modes and this class name is published through
	 * setCurrentPlaylist before the service starts, the array ids travel as extras, and the result
	 * is saved after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio214242_PlaylistManager.class);
		final PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.path = "Audio214242/playlist_691273_540217_214242";
		playlistExpander.expandMode = ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio214242_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214242_track_files);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214242_track_titles);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214242_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214242_track_types);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214242_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Set in onCreate; playTrack, onClick and the receivers dereference recyclerView without a
	 * null check, so they depend on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next time both the playlist view and the service are ready, track 0 may be
	 * started once; onCreate resets it to false.
	 */
	private boolean refreshPending;
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or else swaps
	 * in the current playlist. It then scrolls to the row saved under listIndex by
	 * savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214242));
			}
			else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final int int1 = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(int1);
				}
			}
			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different playlist; a paused matching list is left alone. The request is consumed
			// either way.
			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(0);
				}
				this.refreshPending = false;
			}
		}
	}

	/**
	 * The stored preference wins and defaults to OFF; the later fallbacks run only when the
	 * preferences object is null. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name makes
	 * valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its playback state name and
	 * current index into the activity's own preferences. findFirstCompletelyVisibleItemPosition
	 * returns -1 when no row is fully visible (for example, an empty list), and that is stored as
	 * 0.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (n == -1) {
				n = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", n);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches the activity's; seeking,
	 * skipping and the service receiver depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The toolbar refresh item, set only when needRefreshAction holds; showRefreshAction puts a
	 * ProgressBar into it as its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it and the flag survives rotation through the bundle.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	/**
	 * With no menu item yet, only the request is remembered, so a spinner started in onCreate
	 * appears once the menu is built.
	 */
	private void showRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.startProgressPending = false;
		}
		else {
			this.startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressPending = false;
	}

	/**
	 * Refreshes the seek bar from the service. The view is looked up again each time because
	 * onStop drops it. The bar is enabled only while the service holds this playlist, and its
	 * maximum, position and labels are filled only once the service is prepared. A playing service
	 * restarts the once-a-second progress loop.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is filled only when the cached title view is null, so clearing
					// trackTitleText is how other code asks for a fresh title.
					if (this.trackTitleText == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					// Example: a position of 65000 ms shows whatever TimeFormatter produces, while
					// -1 shows "0:00" with the bar at zero.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only drags by the user seek, and only when the service plays this
						// playlist; the time label follows the drag even when no seek is sent.
						if (fromUser && Audio214242.this.audioService != null) {
							if (Audio214242.this.isPlayingCurrentPlaylist()) {
								Audio214242.this.audioService.seekTo(progress);
							}
							Audio214242.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updateControlVisibility(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private String statusText;
	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent, so the service writes this exact object to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.action.SAVE", null, this, Audio214242_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214242_playlist.json");
		Audio214242_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio214242_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the permission is now
		// granted and a request is still pending, the flow continues with the storage step;
		// otherwise the pending values are dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
					this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Play hands the playlist to the service and starts its current index, or 0
				// without a playlist, passing player type 0.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int n;
					if (this.playlist != null) {
						n = this.playlist.getCurrentIndex();
					}
					else {
						n = 0;
					}
					intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", n);
					intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this list, previous and next are sent to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches between the two
				// with a confirming toast.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
				// with its own toast.
				final RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				default:
					break;
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Dispatches row context actions by group id, with the item id as the row position; -1 and
		// unknown groups go to the superclass. Each listed group reports handled even when its
		// checks stop it from acting.
		boolean handled;
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			case 1: {
				// Sound actions first ensure write-settings access (API 23 and up), then go
				// through requestRingtonePermission for storage access; the row position travels
				// as the second argument.
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(1, itemId);
						break;
					}
					this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(2, itemId);
						break;
					}
					this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(3, itemId);
						break;
					}
					this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String shareText = this.buildNowPlayingText(item);
							// buildNowPlayingText always applies the listening_to format, so the
							// app-name text is used only if that format yields an empty string.
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, StringUtils.getAppName(this, this.themeIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						// The row is remembered and progress dialog 3 is shown; onPrepareDialog
						// for id 3 starts the metadata fetch for pendingTrack.
						this.pendingTrack = item;
						this.showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					// Groups 11 and 12 download non-stream downloadable items, with autoplay on
					// and off respectively. A bound cache service is called directly; otherwise an
					// explicit DOWNLOAD intent starts the cache service.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri
, false, true);
						}
						else {
							final Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri
);
							intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item.uri
, false, false);
							break;
						}
						final Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri
);
						intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; there is no intent fallback as there is
				// for download and delete.
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri
);
					}
				}
				break;
			}
			case 14: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; any other row is ignored.
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean reset;
					// Resetting the current track seeks the service to 0 and also zeroes the
					// item's cached size; other rows only get the size reset, and only with a
					// bound cache service. The rows are redrawn whenever something was reset.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						}
						reset = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
						reset = true;
					}
					else {
						reset = false;
					}
					if (reset) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(item.uri
);
							break;
						}
						final Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri
);
						this.startService(intent);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		// super.onCreate is called first and is expected to set the content view, since the views
		// are looked up right after it.
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio214242_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 is View.NO_ID, so the inflated controls keep their own ids,
			// which the lookups below rely on.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean showingTrackInfo;
		if (bundle != null) {
			// The local copy also becomes true when a metadata fetch was interrupted, so that case
			// is treated like an open dialog when choosing the load age below.
			showingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				showingTrackInfo = true;
			}
			this.infoTitle = bundle.getString("TrackInfoTitle");
			this.infoAlbum = bundle.getString("TrackInfoAlbum");
			this.infoArtist = bundle.getString("TrackInfoArtist");
			this.infoYear = bundle.getString("TrackInfoYear");
			this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.infoDescription = bundle.getString("TrackInfoDescription");
			this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}
		this.refreshPending = false;
		// Starts a playlist source only when the manager is not already busy. An expandable
		// playlist loads the saved JSON (age 0 when the info dialog matters, otherwise 86400000
		// ms), while a fixed one is built straight from the resource arrays and shown at once.
		if (!Audio214242_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214242_track_types, R.array.Audio214242_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long n;
				if (this.showingTrackInfo || showingTrackInfo) {
					n = 0L;
				}
				else {
					n = 86400000L;
				}
				this.loadPlaylist(n);
			}
			else {
				final PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.path = "Audio214242/playlist_691273_540217_214242";
				final PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio214242_track_files, R.array.Audio214242_track_titles, R.array.Audio214242_track_descriptions, R.array.Audio214242_track_types);
				trackExpander.expandMode = ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();
				this.playlist = trackExpander.build();
				this.refreshPlaylistView();
			}
		}
		else {
			// The manager is busy: on a fresh start the expandable flags are derived from the
			// resources, and the spinner is shown if an expansion is running; the receiver
			// delivers the playlist later.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214242_track_types, R.array.Audio214242_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio214242_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to resolve colors from the toolbar theme; onToolbarSwatchReady
		// may apply a palette color later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int n) {
					Audio214242.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio214242.this.showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					if (Audio214242.this.trackInfoTask != null) {
						Audio214242.this.trackInfoTask.cancel(true);
						Audio214242.this.trackInfoTask = null;
						Audio214242.this.pendingTrack = null;
						Audio214242.this.removeDialog(3);
					}
				}
			});
			break;
		}
		}
		return dialog;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. A
	 * progress request made before the menu existed is replayed here through startProgressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareItemVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Share prefers the service's now-playing text when the service is prepared, appending the
		// uri for remote items, and otherwise uses the playlist's current item. The app name is
		// the fallback when the text stays empty.
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.share: {
			String message = "";
			if (this.audioService != null && this.audioService.isPrepared()) {
				final String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
					message = this.getString(R.string.listening_to, trackTitle);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					String prefix = message;
					if (message.length() > 0) {
						prefix = message + " ";
					}
					message = prefix + currentItem.uri
;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				message = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			String shareText = message;
			if (message.length() == 0) {
				shareText = this.getString(R.string.listening_to, StringUtils.getAppName(this, this.themeIndex));
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// The shuffle items apply their mode but report unhandled, so the superclass still
		// receives them.
		case R.id.shuffle_mode_on: {
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat choices apply only when a playlist exists; otherwise they fall through to the
			// superclass.
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved each time the screen leaves the foreground.
		this.savePlaybackState();
		this.stateRetained = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.infoTitle != null && this.infoTitle.length() > 0) {
						titleText.setText(this.infoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is restored in a posted runnable because scrollTo has no
							// effect before the text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio214242.this.infoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				// Live streams fetch shoutcast metadata unless their url is the last one that
				// failed, in which case the dialog opens at once with empty metadata.
				if (track.type.isLiveStream()) {
					if (this.hasNewHtml(track.uri
)) {
						this.pendingTrack = track;
						final HtmlFetchTask metadataTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(final ShoutcastInfo shoutcastInfo) {
								Audio214242.this.showTrackInfo(track, shoutcastInfo);
							}

							@Override
							public void onError(final String url, final int code) {
								// Only error codes -1 and -3 mark the url as failing; other errors
								// still show the dialog without blocking a later retry.
								if (code == -1 || code == -3) {
									Audio214242.this.lastBadHtml = url;
								}
								Audio214242.this.showTrackInfo(track, ShoutcastInfo.empty());
							}
						});
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { track.uri
 });
					}
					else {
						this.showTrackInfo(track, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingTrack = track;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result leaves every field null, and the title then falls back
							// to the playlist item's title.
							final String title = info != null ? info.title : null;
							final String album = info != null ? info.album : null;
							final String artist = info != null ? info.artist : null;
							final String year = info != null ? info.year : null;
							Audio214242.this.trackInfoTask = null;
							Audio214242.this.pendingTrack = null;
							if (Audio214242.this.handler != null) {
								Audio214242.this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio214242.this.removeDialog(3);
										Audio214242.this.infoTitle = title != null && title.length() > 0 ? title : track.title;
										Audio214242.this.infoAlbum = album;
										Audio214242.this.infoArtist = artist;
										Audio214242.this.infoYear = year;
										Audio214242.this.infoShoutcast = "";
										Audio214242.this.infoDescription = track.description;
										Audio214242.this.infoScrollY = 0;
										Audio214242.this.showingTrackInfo = true;
										Audio214242.this.showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfoTask;
						try {
							String assetUri = track.uri
;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							String assetName;
							// Assets live under the playlist's folder when one is set; a null or
							// empty folder means the asset root.
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetUri;
							}
							else {
								assetName = assetUri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetName) });
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio214242.this.removeDialog(3);
										Audio214242.this.fillTrackInfo(track, null);
										Audio214242.this.infoScrollY = 0;
										Audio214242.this.showingTrackInfo = true;
										Audio214242.this.showDialog(2);
									}
								});
							}
						}
					}
					else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { track.uri
 });
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio214242.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Ticks the radio item matching the persisted shuffle and repeat modes each time the menu
		// is about to show; any repeat value outside the three cases keeps the OFF item.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode shuffleMode;
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
				else {
					shuffleMode = ShuffleMode.SHUFFLE;
				}
				final MenuItem checkedShuffleItem = shuffleMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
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
				}
				final MenuItem checkedRepeatItem = repeatMenu.findItem(id);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		// Each request code maps to the same type value as requestRingtonePermission (1, 2 and 4);
		// a denial does nothing more. The pending values are cleared afterwards in every case.
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRingtoneType, 1);
				break;
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRingtoneType, 2);
				break;
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingRingtoneType, 4);
				break;
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio214242_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity hands over its state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean stateRetained;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				bundle.putInt("TrackInfoScrollY", this.infoScrollY = scrollView.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.infoTitle);
		bundle.putString("TrackInfoAlbum", this.infoAlbum);
		bundle.putString("TrackInfoArtist", this.infoArtist);
		bundle.putString("TrackInfoYear", this.infoYear);
		bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
		bundle.putString("TrackInfoDescription", this.infoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			final Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			this.serviceBinding = this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(this.audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(this.audioReceiver, intentFilter);
				}
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(this.ringtoneReceiver, ringtoneFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
				}
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					this.registerReceiver(this.playlistReceiver, playlistFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					this.registerReceiver(this.playlistReceiver, playlistFilter);
				}
			}
		}
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio214242_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.blinker != null) {
			this.blinker.stop();
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
		this.trackTitleText = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int n, final int n2) {
		if (n != -1) {
			this.toolbarColor = n;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * True when the resource arrays describe a playlist that Playlist.isExpandable accepts; it
	 * decides whether loading, saving and the refresh action go through the manager service.
	 */
	private boolean playlistExpandable;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasUpdate = true;
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio214242.this.audioService == null || (Audio214242.this.audioService.getPlaylist() != null && !Audio214242.this.audioService.getPlaylist().matches(Audio214242.this.playlist))) {
					hasUpdate = false;
				}
				// The persisted modes are read before the playlist is replaced, so the loaded list
				// cannot override the user's shuffle and repeat choice.
				RepeatMode repeatMode = Audio214242.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio214242.this.getShuffleMode();
				Playlist newPlaylist = Audio214242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio214242.this.playlist = newPlaylist;
					Audio214242.this.playlist.repeatMode = repeatMode;
					Audio214242.this.playlist.shuffleMode = shuffleMode;
					Audio214242.this.syncServicePlaylist(Audio214242.this.playlist);
					Audio214242.this.refreshPlaylistView();
					Audio214242.this.updateShuffleIndicator(Audio214242.this.getShuffleMode());
					Audio214242.this.updateRepeatIndicator(Audio214242.this.getRepeatMode());
					// Only the loaded path saves straight away; the expand path relies on the
					// manager's save-after-expanding extra.
					Audio214242.this.savePlaylist();
					if (hasUpdate) {
						Audio214242.this.audioService.setPlaylist(Audio214242.this.playlist);
						Audio214242.this.audioService.startPosition = 0;
					}
					Audio214242.this.updateSeekBar();
					if (Audio214242.this.audioService != null && Audio214242.this.isPlayingCurrentPlaylist() && Audio214242.this.audioService.getState() == PlaybackState.Paused && Audio214242.this.blinker != null) {
						Audio214242.this.blinker.start();
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resources.
				Audio214242.this.expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio214242.this.audioService == null || (Audio214242.this.audioService.getPlaylist() != null && !Audio214242.this.audioService.getPlaylist().matches(Audio214242.this.playlist))) {
					hasUpdate = false;
				}
				RepeatMode repeatMode = Audio214242.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio214242.this.getShuffleMode();
				Playlist newPlaylist = Audio214242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio214242.this.playlist = newPlaylist;
					Audio214242.this.playlist.repeatMode = repeatMode;
					Audio214242.this.playlist.shuffleMode = shuffleMode;
					Audio214242.this.syncServicePlaylist(Audio214242.this.playlist);
					Audio214242.this.refreshPlaylistView();
					Audio214242.this.updateShuffleIndicator(Audio214242.this.getShuffleMode());
					Audio214242.this.updateRepeatIndicator(Audio214242.this.getRepeatMode());
					if (hasUpdate) {
						Audio214242.this.audioService.setPlaylist(Audio214242.this.playlist);
						Audio214242.this.audioService.startPosition = 0;
					}
				}
				Audio214242.this.hideRefreshAction();
			} else if (!"com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app691273.Audio214242.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_EXPANDING:
							Audio214242.this.hideRefreshAction();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio214242.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
					// Preparing resets the time and shows the title with Pause; Stopped resets the
					// bar and clears a real title; Playing restarts the progress loop through
					// updateSeekBar; Paused shows Play and starts the blink. After every state
					// change the rows are redrawn.
					switch (PlaybackState.valueOf(state)) {
						case Preparing:
							if (Audio214242.this.audioService != null) {
								Audio214242.this.setTrackTitle(Audio214242.this.audioService.getNowPlayingText());
							}
							Audio214242.this.updateControlVisibility(true);
							if (!(Audio214242.this.blinker == null || Audio214242.this.currentTimeText == null)) {
								Audio214242.this.blinker.stop();
								Audio214242.this.currentTimeText.setVisibility(View.VISIBLE);
							}
							if (Audio214242.this.seekBar != null) {
								Audio214242.this.seekBar.setProgress(0);
							}
							Audio214242.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							if (Audio214242.this.seekBar == null) {
								Audio214242.this.seekBar = (SeekBar) Audio214242.this.findViewById(R.id.seekbar);
							}
							if (Audio214242.this.seekBar != null) {
								Audio214242.this.seekBar.setProgress(0);
							}
							Audio214242.this.setCurrentTimeText("0:00");
							Audio214242.this.updateControlVisibility(false);
							if (!(Audio214242.this.blinker == null || Audio214242.this.currentTimeText == null)) {
								Audio214242.this.blinker.stop();
								Audio214242.this.currentTimeText.setVisibility(View.VISIBLE);
							}
							if (!(Audio214242.this.statusText == null || Audio214242.this.statusText.equals(Audio214242.this.getString(R.string.no_track)))) {
								Audio214242.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio214242.this.updateSeekBar();
							Audio214242.this.updateControlVisibility(true);
							if (!(Audio214242.this.blinker == null || Audio214242.this.currentTimeText == null)) {
								Audio214242.this.blinker.stop();
								Audio214242.this.currentTimeText.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							Audio214242.this.updateControlVisibility(false);
							if (Audio214242.this.blinker != null) {
								Audio214242.this.blinker.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio214242.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio214242.this.seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
						Audio214242.this.seekBar.setProgress(position);
						Audio214242.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. While the service is stopped, any
					// other text is blanked unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio214242.this.getString(R.string.no_track);
					} else if (Audio214242.this.audioService != null && Audio214242.this.audioService.getState() == PlaybackState.Stopped && !(Audio214242.this.statusText == null || Audio214242.this.statusText.equals(Audio214242.this.getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
					Audio214242.this.setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
					// A playback error message replaces the title; TRACK_CHANGED is accepted by
					// the filter but not acted on.
					String errorText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
					if (errorText != null) {
						Audio214242.this.setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item flags with the playlist and the playback state off
	 * the main thread, then redraws the rows if anything changed. The activity field must be set
	 * before execute, and the loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio214242 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean verifyDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean sameAsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service is not playing this list, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = sameAsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = this.activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri
;
							boolean sameTrack = playlistItem.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared unless verification is on and the
								// file exists; with verification off, every downloaded item is
								// reset.
								if (cacheItem.downloaded && !(verifyDownloads && this.activity.cachedFileExists(url))) {
									this.activity.audioCacheService.setDownloaded(url, false);
									updated = true;
								}
								CacheItem.Status state = cacheItem.status;
								// Queued items start a background download (no autoplay) when
								// auto-download is on; items still marked playing or streaming
								// that are not the current track are set to STOPPED.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										this.activity.audioCacheService.download(playlistItem.uri
, false, false);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameAsCurrent || !sameTrack)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (sameAsCurrent && sameTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
										updated = true;
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
										updated = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked, using the same
					// rule as above.
					int count = this.activity.playlist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri
;
							if (this.activity.audioCacheService.hasItem(url) && this.activity.audioCacheService.getItem(url).downloaded && !(verifyDownloads && this.activity.cachedFileExists(url))) {
								this.activity.audioCacheService.setDownloaded(url, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when the background pass changed something and the task
			// was not cancelled.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
