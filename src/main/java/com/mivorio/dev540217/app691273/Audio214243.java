/*
 * Shows an audio playlist in a RecyclerView with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and time labels) and drives a bound AudioService by sending it action
 * intents through startService. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio214243_PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist then hands to the
 * player. onStart binds the player and registers three receivers, and onStop unbinds, unregisters
 * and saves, so service and receiver state only lives between those two calls. A per-track context
 * menu leads to sharing, cache actions, setting a system sound after write-settings and storage
 * permission steps, and a track-info lookup shown in two dialogs. Shuffle and repeat modes are
 * kept in a private shared-preferences file, and the service, the local playlist and the
 * indicators are all updated from it.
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons and as the row click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio214243 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean sFirstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached for the "material" style.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Mostly opaque white (alpha 0xdf) until applyTheme replaces it, either with the toolbar
	 * theme's text colour or with the accent passed by onToolbarSwatchReady.
	 */
	private int accentColor = 0xdfffffff;     // gets set by swatch callback
    private int toolbarColor;                 // gets set by swatch callback

	/**
	 * applyTheme derives this from accentColor as its inactive variant when a toolbar theme
	 * exists; the shuffle and repeat indicators use it in their off state and accentColor when on.
	 */
	private int iconColor = 0xdfffffff; // highlight to apply to buttons, etc.

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; nearly every use checks it
	 * for null because the bind is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; together with
	 * bindPending it stops bindPlayerService from binding twice.
	 */
	private boolean serviceBound;
	
	/**
	 * Assigned when cacheConnection connects; while it is null the cache actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Background reconciliation of cache state; onStop cancels it and drops the reference.
	 */
	private CacheStatusTask cacheTask;
	
	/**
	 * Inflated once when dialog 2 is created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved across recreation and reapplied after the
	 * dialog lays out; showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
    /**
     * These strings are the last track-info result; showTrackInfo writes them, onPrepareDialog
     * displays them, and they travel through the saved-instance bundle so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; dialog 3 starts the lookup for it, and a
     * non-null value after recreation means that lookup must run again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose status fetch failed; isNewBadHtml compares against it so
     * the same stream goes straight to an empty info dialog. Volatile so a write on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the expanded playlist and the service are both
     * available; onCreate clears it.
     */
    private boolean pendingExpand;
    /**
     * Set while the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is on screen; saved so the dialog is shown again after
	 * recreation and cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Mirror of the title text set by setTrackTitle, kept even when the view is missing so it can
	 * be saved and restored.
	 */
	private String statusText;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StringUtils.getAppName for the fallback share text; -1 as initialised here.
     */
    int themeAttr = -1;
    
	/**
	 * Request code of a sound-setting action waiting for a permission step: 1 ringtone, 2
	 * notification, 3 alarm, -1 none.
	 */
	private int pendingRequestCode = -1;	// permission request
	/**
	 * Playlist index of the track the pending action applies to (the context-menu item id), -1
	 * when nothing is pending.
	 */
	private int pendingGroupId = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single reused toast so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;			    // toast object we can reuse
	/**
	 * Holds the return value of bindService, so it is true once a bind was accepted but before or
	 * without a connection; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindPending = false;
	private boolean cacheBound = false;
	/**
	 * These flags gate the ringtone, notification and alarm context-menu entries and their
	 * handlers; with them false only track info and share are offered by the menu builder.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false the share action is removed from the options menu; when true it is shown as an
	 * always-visible action.
	 */
	private boolean shareVisible = true;
	/**
	 * Phase of the blinking current-time label, flipped on each blinkTimer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the looper of the thread that constructs the activity, so posted runnables run
	 * on the main thread; background lookup callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 until then or if no display is returned.
     */
    private int rotation = -1;

	@Override
	public void onClick(View view) {
		// Clicks are routed by view id; a null view is ignored.
		if (view == null)
			return;

		int id = view.getId();
		// Play gives the service this playlist and asks it to play the playlist's current index;
		// with no playlist the index sent is 0.
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Commands go to the bound service as start intents built from its own action
                // strings, so the service handles them through its start-command path.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds a matching playlist it moves to the previous track itself;
			// otherwise only the local selection moves and the list is redrawn, and nothing starts
			// playing.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
  				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.next) {
			// Same split as for previous: the service advances when it owns this playlist,
			// otherwise the local playlist advances with the MANUAL reason and the rows are
			// redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the persisted mode rather than the playlist field, so it works even
			// before a playlist or service exists.
			Playlist.ShuffleMode mode = loadShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode) {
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
		// ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the playlist position,
		// which onContextItemSelected reads back; group 6 is track info, 1 ringtone, 2
		// notification, 3 alarm and 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The ringtone entry also needs a phone service; see hasPhoneService.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Builds "Title (Artist, Album, Year)" dropping empty parts and the parentheses when all three
     * are empty, then appends the URI for remote items; with no title the label is the URI alone,
     * and the result is formatted into the listening_to string.
     */
    private String trackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                label = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example title "Song", no artist, album "LP" and year "1999" gives "Song (LP,
                // 1999)", and title "Song" with only an artist "Band" gives "Song (Band)".
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items append their URI after a space, for example "Song (Band) " followed
                // by the stream address.
                if (item.isRemote()) {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
			// Remembers the item and shows the progress dialog; onPrepareDialog for dialog 3 then
			// starts the actual lookup.
			case 6:		// track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
				break;
			case 1:		// ringtone
				// Setting a system sound needs two grants in order: the write-settings permission
				// (checked first, granted on a system screen that returns to onActivityResult) and
				// then storage access via checkStoragePermission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:		// notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:		// alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:		// share
				// Shares the track label as plain text through the chooser-less ACTION_SEND; a
				// missing playlist or item shows a toast and nothing is started.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
						    String text = trackLabel(selectedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StringUtils.getAppName(this, themeAttr));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
					} else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Groups 11 to 19 are handled here but not added by onCreateItemContextMenu above.
			case 14:	// play
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// pause
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track; auto-play is switched off first.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
						}
					}
				}
				break;
			case 17:	// stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
				break;
			case 18:	// clear
                // Clear resets the cached size of the item to 0; for the service's current track
                // it also rewinds playback to 0, and either way the list is redrawn so the row
                // shows the change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
				break;
			case 19:	// delete
				// Deletion goes straight to the bound cache service, or otherwise through a DELETE
				// intent carrying the item's URI.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
                        } else {
							Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 12:	// download
				// Download is offered only for downloadable items that are not live streams; the
				// third argument and the AUTOPLAY extra are false so the file is only cached.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                            startService(intent);
                        }
					}
				}
				break;
			case 11:	// download and play
				// Same as download but with auto-play set to true, in both the direct call and the
				// intent path.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 13:	// cancel download
				// Cancelling needs the bound cache service; without it the selection is ignored.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			default:
				handled = false;
			}
		}
		
		if (!handled)
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view; the toolbar title is set right after so it applies
        // to that layout.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214243_activity_title);
		// The control bar is inflated from a stub; NO_ID leaves the inflated root with the id from
		// its own layout, which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	stub.setInflatedId(ViewStub.NO_ID);
	    	if (stub.inflate() == null)
	    		stub.setVisibility(View.GONE);
	    }
	    
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// The list uses a vertical LinearLayoutManager kept in a field so saveListState and
		// refreshPlaylistView can read and set the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        boolean needShowDetails = false;
        // Restores track-info and status state; needShowDetails is true when a lookup was pending
        // or the info dialog was open, which forces a fresh load of the playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needShowDetails = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle also stores the text back into statusText.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		pendingExpand = false;
        // If the playlist manager is idle this decides how to obtain the playlist; if it is busy
        // nothing new is started and its later broadcast delivers the result.
        if (!Audio214243_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist neither loading nor expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214243_track_types, R.array.Audio214243_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is sent as the maximum age of the saved
                // playlist file; 0 is sent instead when track details are being restored.
                long maxAge = 24 * 60 * 60 * 1000;   // a day in milliseconds (default)
                if (showingTrackInfo || needShowDetails)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays with the persisted modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio214243/playlist_691273_540217_214243";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio214243_track_files, R.array.Audio214243_track_titles,
                        R.array.Audio214243_track_descriptions, R.array.Audio214243_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
			// On a fresh start the expandable and refresh flags are derived here; after recreation
			// they were already restored from the bundle.
			if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio214243_track_types, R.array.Audio214243_track_files);
			}
            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio214243_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout frame = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, frame);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

		// -1 tells applyTheme to take the accent from the toolbar theme; the swatch callback later
		// calls it again with a real accent.
		applyTheme(-1);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio214243_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached for the "material" style.
        return themeHelper.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// Request code 50 comes from requestWriteSettings; if the permission is now granted
			// the stored action continues to the storage check, otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingGroupId != -1) {
					checkStoragePermission(pendingRequestCode, pendingGroupId);
				}
			} else {
				pendingRequestCode = -1;
				pendingGroupId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 is the indeterminate progress shown during a lookup and 2 is the
        // track-info result; anything else goes to the superclass.
        Dialog dialog = null;
        switch (id) {
        case 3:		// getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
        	// Cancelling the progress cancels the lookup and removes the dialog, so the next
        	// showDialog(3) recreates it and onPrepareDialog starts a new lookup.
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			if (currentTask != null) {
        				currentTask.cancel(true);
        				currentTask = null;
        				pendingItem = null;
        				removeDialog(3);
        			}
        		}
        	});
            break;
        case 2:		// track info
    		// The info view is inflated without a parent because the alert dialog attaches it;
    		// both OK and cancel clear showingTrackInfo so the dialog is not reopened after
    		// recreation.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is visible the share item is forced into the action bar with a share icon;
		// otherwise it is removed from the menu.
		if (shareVisible) {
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
		// Keeping a reference to the refresh item lets startRefreshAnimation swap in a
		// ProgressBar; a spinner requested earlier starts now.
		if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady)
	    		startRefreshAnimation();
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Any lookup still running is cancelled with interruption and its item forgotten, and the
		// service reference is dropped since it is not valid past destruction.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
    	audioService = null;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Shares what the service reports as now playing (ignoring the no_track placeholder) plus
		// the URI of a remote current item; without a prepared service it falls back to the
		// playlist's current item, then to the app name.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = trackLabel(playlist.getCurrentItem());
            }
			if (text.length() == 0)
                text = getString(R.string.listening_to, StringUtils.getAppName(this, themeAttr));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			break;
		}
		case R.id.stop:
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
			break;
		case R.id.refresh:
            // The scroll position is saved before expanding so the list can return to it when the
            // expanded playlist is shown.
            saveListState();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
			break;
		// Mode menu items set the mode without a toast and then still fall through to the
		// superclass because handled is left false.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// Repeat changes from the menu need a playlist; without one the item is passed to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		// Saving the list position on every pause lets refreshPlaylistView restore it later.
		super.onPause();
        saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // Fills each section of the info view; artist, album, year, stream status and description
        // are shown with their heading and divider only when non-empty and hidden entirely (GONE)
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
                        titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
                } else {
                    if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
						yearLine.setVisibility(View.GONE);
                    if (yearText != null)
						yearText.setVisibility(View.GONE);
                }
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
                } else {
                    if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
                }
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out
                        // and the saved offset can actually be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the background lookup for pendingItem. Each callback below may run off
            // the main thread, so dialog and field changes are posted to the handler.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream the HTML status is fetched unless this URL failed last time,
                // in which case the dialog shows at once with empty stream info.
                if (item.type.isLiveStream()) {
                    // handle stream
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask.ResultListener onTrackInfo = new HtmlFetchTask.ResultListener() {
                            // A fetch error is treated like an empty result: the URL is recorded
                            // as the last failure and the progress dialog is removed without
                            // showing info.
                            @Override
                            public void onError(String url, int code) {
                                onResult(null);
                            }

                            @Override
                            public void onResult(final ShoutcastInfo info) {
                                if (info != null) {
                                    showTrackInfo(item, info, null);
                                } else if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastBadHtml = item.uri;
											removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(onTrackInfo);
                        currentTask = task;
                        String url = item.uri;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // handle file
                    pendingItem = item;
                    final TrackInfoListener onTrackInfo = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty(), info);
                        }
                    };

                    // Assets are opened through the asset manager; the path is the playlist folder
                    // plus the file name when a folder is set, for example folder "audio" and uri
                    // "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        // handle asset
                        AssetInfoTask task = new AssetInfoTask(onTrackInfo);
                        currentTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + file : file;
							AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // handle stream
                        StreamInfoTask task = new StreamInfoTask(onTrackInfo);
                        currentTask = task;
                        String url = item.uri;
                        task.execute(url);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is just
                // removed.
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

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the submenu entries that match the persisted shuffle and repeat modes so the menu
		// reflects the current state; an unexpected repeat mode shows as off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;
				switch (mode) {
				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes match the context-menu groups; the track index comes from pendingGroupId,
		// and both pending fields are reset afterwards whether or not the permission was granted.
		switch (requestCode) {
		case 1:		// ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingGroupId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:		// notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingGroupId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:		// alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingGroupId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingGroupId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED manager status triggers a
		// new expansion and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214243_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that an instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys written here must match those read in onCreate exactly, including "LastBad7Html";
		// the scroll offset is read live only while the info dialog is showing, otherwise the
		// earlier value is kept.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart () {
		super.onStart();

		// Player type and binding are refreshed on each start because onStop unbinds.
		playerType = PodcastPreferences.getPlayerType(this);
		bindPlayerService();
		
		// Receivers are created and registered only when their field is null; onStop unregisters
		// and nulls them, so each start registers exactly one of each.
		if (serviceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        serviceReceiver = new AudioServiceReceiver();
	        if (serviceReceiver != null)
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        		this.registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        	} else {
	        		this.registerReceiver(serviceReceiver, filter);
	        	}
		}
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        		this.registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        	} else {
	        		this.registerReceiver(ringtoneReceiver, filter);
	        	}
		}
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        		this.registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	        	} else {
	        		this.registerReceiver(playlistReceiver, filter);
	        	}
		}
		// Brings the seek bar and time labels up to date with whatever the service is doing now.
		updateSeekBar();
	}

    @Override
    protected void onStop() {
		super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio214243_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service.
		if (serviceBound || bindPending) {
			// Unbinds when a bind was accepted even if the connection never arrived; both flags
			// are then cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (serviceReceiver != null) {
			this.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blinking is stopped and the time label left visible; the cached title view and seek
		// bar are dropped so they are found again after restart.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
        trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A white swatch is not used as the control bar background; the accent is applied in every
        // case.
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    @Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyTheme(int accent) {
		// -1 means no accent was supplied, so the text colour of the toolbar theme is used when
		// that theme attribute resolves.
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = accent;
		}
        iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Transport buttons, title and time labels take the accent; the shuffle and repeat
		// indicators take the dimmer icon colour, which their update methods replace with the
		// accent when enabled.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(accentColor);
		}
	}
	
	private void bindPlayerService() {
		// The guard prevents a second bind while one is connected or pending; bindPending records
		// whether the system accepted the bind.
		if (!serviceBound && !bindPending) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
			bindPending = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void checkStoragePermission(int requestCode, int groupId) {
		// The request and track index are stored first because the permission result arrives later
		// in onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingGroupId = groupId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showPermRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	// When the system asks for a rationale, a confirmation dialog explains it; OK requests
	    	// the permission with the stored code, while Cancel or dismissing clears the pending
	    	// action.
	    	if (showPermRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Request the permission. Callback in onRequestPermissionsResult
                                    ActivityCompat.requestPermissions(Audio214243.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingGroupId = -1;
                                }
							}
						},
                        new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingGroupId = -1;
							}
						}
                );
	    	} else {
	    		ActivityCompat.requestPermissions(this,
	    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	    		// onRequestPermissionsResult will handle the callback when the user makes his choice
	    	}
		
		} else {
			// With storage already granted the sound is set immediately and the pending state
			// cleared.
			switch (requestCode) {
			case 1:		// ringtone
				setAsRingtone(groupId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:		// notification sound
				setAsRingtone(groupId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:		// alarm sound
				setAsRingtone(groupId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingGroupId = -1;
		}
	}
	
	private void expandPlaylist() {
		// Registers a fresh playlist carrying the path and persisted modes as the manager's
		// current playlist, then sends EXPAND with the resource array ids and file name;
		// SAVE_AFTER_EXPANDING asks the manager to store the result, and the PLAYLIST_EXPANDED
		// broadcast delivers it.
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214243_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214243/playlist_691273_540217_214243";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio214243_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214243_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214243_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214243_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214243_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214243_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved playlist file no older than maxAge milliseconds; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
		// expansion.
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.LOAD", null, this, Audio214243_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214243_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private boolean isNewBadHtml(String url) {
		// True for a non-null URL other than the last failed one; a null URL gives false.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean hasCachedFile(String url) {
		// True only when the cache service is bound, the URL is non-empty and the file it maps to
		// exists on disk.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

    private boolean isPlayingCurrentPlaylist() {
        // Means the service holds a playlist matching this one, not that audio is currently
        // playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		// The stored name is parsed with valueOf and defaults to OFF when nothing is stored; a
		// stored name that is not a RepeatMode constant makes valueOf throw.
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		// Only reached when no preferences object was returned; then the playlist, the service and
		// finally OFF are tried in that order.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		// Same scheme as the repeat mode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void playTrackAt(int selected) {
		// The local index is moved first, then the adapter maps the row to its item; nothing is
		// sent when the adapter or service is missing or the row has no item.
		if (playlist != null)
			playlist.setCurrentIndex(selected);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : ((PlaylistAdapter) adapter).getItem(selected);
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
			// The play intent carries the row index; clearing trackTitleView makes updateSeekBar
			// reload the title, and if the service is not yet bound the same intent is used to
			// bind.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", selected);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
                updateSeekBar();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (M) writing system settings needs no runtime grant, so this returns
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone; only an explicit
		// PHONE_TYPE_NONE counts as no phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettings(final int requestCode, final int groupId) {
		// OK opens the system write-settings screen for this package with request code 50,
		// answered in onActivityResult; Cancel or dismissing clears the pending action.
		pendingRequestCode = requestCode;
		pendingGroupId = groupId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
							startActivityForResult(intent, 50);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							pendingRequestCode = -1;
							pendingGroupId = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingGroupId = -1;
					}
				}
		);
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no playlist in the service the new one is simply handed over; otherwise
			// playback state is copied across first.
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				// Both callers assign the playlist field before calling, so only a service holding
				// another copy of the new list has its playing track carried over.
				if (current != newPlaylist) {
					// Lists that do not match leave the service untouched.
					if (!current.matches(newPlaylist))
						return;
					int selection = current.getCurrentIndex();
					// see if the service's current track is still at its index
					if (selection == -1 || !AudioItem.areSame(current.getItem(selection), audioService.getCurrentItem())) {
						// If the service's index no longer points at the item it plays, the item
						// is searched in the new list, first as an item and then by URI; for
						// example the service plays "b.mp3" at index 2 and the new list has it at
						// 5, so index 5 becomes current.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							selection = newPlaylist.indexOf(item);
							if (selection == -1)
								selection = newPlaylist.indexOfUri(item.uri);
						} else
							selection = -1;
					}
					if (newPlaylist.isValidIndex(selection))
						newPlaylist.setCurrentIndex(selection);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Handing over resets the start offset to 0.
			audioService.startPosition = 0;
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created on the first call and later only given the new playlist, so
			// the RecyclerView keeps its adapter instance.
			if (adapter == null) {
				int itemLayout = R.layout.audio_list_row_audio214243;
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemLayout));
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				// Restores the scroll position stored by saveListState, defaulting to the top row.
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingExpand && playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				boolean hasPlaylist = playlist.matches(current);
				// After an expansion, the first track starts when the service is stopped or is
				// paused on some other playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !hasPlaylist)) {
					playTrackAt(0);
				}
				pendingExpand = false;
			}
		}
	}

	private void savePlaylist() {
		// The playlist is registered with the manager before the SAVE intent so the service has it
		// when it handles the request.
		Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.action.SAVE", null, this, Audio214243_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214243_playlist.json");
        Audio214243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, plus the
			// playback state name and current track; commit writes synchronously.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
				topIndex = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();
				if (ed != null) {
					ed.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					ed.commit();
				}
			}
		}
	}

	private void setAsRingtone(int index, int ringtoneType) {
		// Requires mounted external storage; live streams cannot become sounds, and a ringtone
		// also needs a phone service, each refusal shown as a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work itself is done by SetRingtoneService with the item, the
						// playlist folder and the sound type; its result is broadcast back to
						// SetRingtoneReceiver.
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
		} else {
			String text = getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service and the local playlist, updates the indicator and
		// persists it; toasts only for a non-empty message, so the menu path passes null.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
			// Off shows the plain repeat icon in the dimmer icon colour; one-track switches to the
			// repeat-one icon and, like all-tracks, uses the accent.
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Choosing SHUFFLE reorders the local list; SEQUENTIAL only changes the mode field here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when its order differs from the local one or
			// there is no local list; when both refer to the same reshuffled object its order
			// already matches, so it is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			// The shuffle-on state keeps the current drawable and only tints it with the accent.
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setTrackTitle(String title) {
		// The text is stored even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same click listener handles OK and Cancel; callers tell them apart by the which
		// argument.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String text) {
		// Null or empty text is ignored; otherwise the shared toast is given the new text and
		// shown again.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showTrackInfo(final AudioItem selectedItem, final ShoutcastInfo info, final TrackInfo trackInfo) {
        // Can be called from a lookup's background callback, so only the plain fields are cleared
        // here and all dialog and text work is posted to the main thread.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // Real stream info is anything other than the instance returned by
                    // ShoutcastInfo.empty(), compared by reference; the song title is appended
                    // after a blank line and the status block lists online state, listeners, peak,
                    // maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) trackInfoTitle = selectedItem.title + newLine + newLine + info.getSongTitle();
                        else trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked first so a stream lookup never shows the
                    // previous file's tags; only file lookups supply a TrackInfo.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    if (trackInfo != null) {
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                    }
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields just set, with the
                    // scroll reset to the top.
                    showDialog(2);
                    isNewBadHtml(selectedItem.uri);
                }
            });
        }
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet the request is remembered and onCreateOptionsMenu
		// starts the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reflects player broadcasts in the control bar and list, ignoring every broadcast unless the
	 * service holds a playlist matching this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String playStatus = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of a PlaybackState constant. Preparing and
                    // Stopped reset the seek bar and time to 0:00, Playing restarts progress
                    // polling through updateSeekBar, and Paused starts the blinking time label.
                    switch (AudioService.PlaybackState.valueOf(playStatus)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // placeholder.
                            if (statusText != null
                                            && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing row reflects the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only when the seek bar is cached; the same
                    // value is formatted for the time label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while stopped, other text is
                    // replaced by an empty title unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // A player error message is shown in place of the track title.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
		}
	}

	/**
	 * Applies the playlist manager's results: loaded or expanded playlists replace the current
	 * one, a missing saved file triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service held a list matching the old playlist is worked out before
                // the playlist is replaced; it stays true when the service exists but holds no
                // playlist.
                boolean hasCurrentPlaylist = audioService != null;
                if (hasCurrentPlaylist) {
                    Playlist current = audioService.getPlaylist();
                    if (current != null)
                        hasCurrentPlaylist = current.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over its playlist object; persisted modes are reapplied
                // because the stored playlist may carry others, then the service, view, indicators
                // and saved file are updated.
                Playlist savedPlaylist = Audio214243_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (hasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						// A paused service gets the blinking time label again once the new
						// playlist is in place.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if ("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, without saving here because the expand
				// request already asked the manager to save, and the spinner is stopped
				// afterwards.
				boolean hasCurrentPlaylist = audioService != null;
				if (hasCurrentPlaylist) {
					Playlist current = audioService.getPlaylist();
					if (current != null)
						hasCurrentPlaylist = current.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist savedPlaylist = Audio214243_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (hasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app691273.Audio214243.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
					// needs the spinner stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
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
	
	/**
	 * Reconciles cache entries with files on disk and with the player, off the main thread,
	 * reporting whether anything changed so the list can be redrawn.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		@SuppressWarnings("synthetic-access")
		Audio214243 activity;

		@SuppressWarnings("synthetic-access")
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteFiles = CacheSettings.isCacheEnabled();
                boolean enqueueItems = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // used as a value no row item matches.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentItemMatched = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// The downloaded flag is cleared unless caching is enabled and the
								// file exists; with caching disabled every downloaded flag is
								// cleared.
								if (cacheItem.downloaded && !(deleteFiles && activity.hasCachedFile(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.Status state = cacheItem.status;
								// Queued items are downloaded when auto-download is on, as long as
								// they are downloadable and not live; a stale PLAYING or STREAMING
								// mark on any other item becomes STOPPED.
								if (enqueueItems && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!sameList || !currentItemMatched) {
										activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its status
							// as it was.
							if (sameList && currentItemMatched) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(deleteFiles && activity.hasCachedFile(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
	}

	private void updatePlayPauseButtons(boolean playing) {
        // A request to show the playing state is downgraded to not playing unless the service
        // holds this playlist; playing shows the pause button and hides play, and the reverse
        // otherwise.
        boolean play = playing;
        if (play && !isPlayingCurrentPlaylist())
            play = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
		}
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops it; it stays disabled
		// unless the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // With a prepared player the maximum is the duration and the current position is
                // shown; -1 for position or duration shows 0:00, and while playing a progress
                // update is scheduled 1000 ms later.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags are acted on; the service seeks only when it owns this playlist,
                // while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
	}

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

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// The binder exposes the service through serviceRef. A service with an empty playlist
		// receives ours; one with a matching playlist has its object adopted here so both share
		// the same list; then a pending expansion plays the first track and the indicators are
		// refreshed from the persisted modes.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(current);
                    }
                }
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference is kept until onDestroy.
			serviceBound = false;
        }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// On connect the cache service is asked to load this screen's cache file by name.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
            cacheService.requestLoad("Audio214243_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	
	/**
	 * Toggles the current-time label between visible and invisible on each tick; INVISIBLE keeps
	 * its space in the layout so the bar does not shift while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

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
	});
}
