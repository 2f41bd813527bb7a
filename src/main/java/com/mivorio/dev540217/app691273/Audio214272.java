/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in a control strip with the track title, seek bar, times, play/pause buttons
 * and shuffle and repeat indicators. Loading and expanding the playlist run in
 * Audio214272_PlaylistManager, which hands its result back through a static loaded-playlist slot
 * and a broadcast caught by PlaylistManagerReceiver. Service state arrives through
 * playbackConnection and through AudioServiceReceiver broadcasts, which act only while the shown
 * playlist matches the service's. onStart sets up the binding and receivers and onStop releases
 * them, while repeat and shuffle choices persist in a named SharedPreferences file.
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

import com.mivorio.dev540217.app691273.Playlist.AdvanceReason;
import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; updateList passes `this` for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio214272 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;
   /**
    * Static, so one helper is shared by every instance of this screen; only isParentReachable uses
    * it.
    */
   private static ActivityHelper activityHelper = new ActivityHelper();
   /**
    * Set only in playbackConnection.onServiceConnected and cleared in onDestroy; most methods
    * check it for null because broadcasts and clicks can arrive before the binding completes.
    */
   private AudioService audioService;
   /**
    * serviceBound turns true once the connection callback has run, while serviceBinding holds the
    * result of the bindService call. onStop unbinds when either is set, so a bind that was
    * requested but has not yet connected is still released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private PlaylistLoader playlistLoader;
   /**
    * Assigned only by cacheConnection. Every use either checks for null or, for downloads and
    * deletes, falls back to starting AudioCacheService with an explicit intent.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Passed to StringUtils.getAppName to build the fallback share text when no track text is
    * available.
    */
   int sourceId = -1;
   private CacheSyncTask cacheSyncTask;
   /**
    * pendingType and pendingIndex hold one ringtone request while the permission dialogs are open;
    * -1 in either means nothing is pending. Type 1, 2 and 3 stand for ringtone, notification and
    * alarm, and the same number doubles as the permission request code, so
    * onRequestPermissionsResult can tell which kind to set.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;

   /**
    * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on; with these initial values the ringtone, notification and alarm
    * entries are not offered and sharing is.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   /**
    * When false, onCreateOptionsMenu removes the share action from the toolbar menu entirely.
    */
   private boolean shareInMenu = true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;

   /**
    * Both colours start out as the same translucent white and are replaced by applyThemeColor; the
    * indicators use activeColor for an enabled mode and inactiveColor for a disabled one.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;

   /**
    * These views are looked up lazily by the setters below. onStop clears trackTitleView and
    * seekBar so they are found again after a restart, and playTrack clears trackTitleView so that
    * the next updateSeekBar rewrites the title.
    */
   private TextView trackTitleView;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Blinks the current time while playback is not running
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // Each tick applies the current blinkVisible value and then flips it, so the time label
      // alternates between shown and hidden. Starting from false, the first tick hides it and the
      // second shows it again.
      @Override
      public void run() {
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Read and written only by the blink runnable above; its value at any moment is the visibility
    * the next tick will apply.
    */
   private boolean blinkVisible = false;

   /**
    * Builds share text for one item as "title (artist, album, year)", including only the parts
    * that are non-empty. Example: title "Song", no artist, album "Live", year "1999" gives "Song
    * (Live, 1999)"; with only artist "Band" it gives "Song (Band)". For a remote item the URI is
    * appended after a space, and an item with no title falls back to its URI alone.
    */
   private String getListeningText(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     title += album;
                     if (hasYear) {
                        title += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        title += year;
                     }
                  }
               }
               title += ")";
            }
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            nowPlaying = title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }
      // Returns an empty string for a null item or one with neither title nor URI, and callers
      // then substitute text built from the app name.
      return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
   }


   private static String getEventName() {
      // Lower-cases the literal and appends the suffix, producing "audio_event".
      return ("Audio").toLowerCase() + "_event";
   }


   /**
    * Reconciles the cache service's records with the shown playlist in the background and returns
    * a Boolean telling onPostExecute whether the rows need redrawing. Every access goes through
    * the activity field, which has to be assigned before execute; cancellation is checked once per
    * item, so a cancel stops the loop at the next row.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio214272 activity;

      @Override
      protected Object doInBackground(Object[] args) {
         boolean updateList = false;
         if (activity.playlist != null) {
            if (activity.cacheService != null) {
               // The file on disk is checked only when caching is enabled. When it is disabled,
               // fileExists stays false, so every item marked as downloaded is reset to not
               // downloaded.
               boolean delete = CacheSettings.isCacheEnabled();
               boolean download = CacheSettings.isAutoDownloadEnabled();

               if (activity.audioService != null) {
                  // When the service plays some other list, current becomes an empty item, so the
                  // per-item current-track checks below compare against it instead of the
                  // service's track.
                  boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                  AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                  int n = activity.playlist.size();
                  for (int i = 0; i < n && !isCancelled(); ++i) {
                     AudioItem item = activity.playlist.getItem(i);
                     if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        // Only items the cache already has a record for are examined; the
                        // live-status block further down runs whether or not a record exists.
                        if (activity.cacheService.hasItem(uri)) {
                           CacheItem cacheItem = activity.cacheService.getItem(uri);
                           boolean isCached = cacheItem.downloaded;
                           if (isCached) {
                              boolean fileExists = false;
                              if (delete) {
                                 if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                 }
                              }
                              // A downloaded flag whose file is gone, or that was not checked
                              // because caching is disabled, is cleared so the row stops showing
                              // the item as cached.
                              if (!fileExists) {
                                 activity.cacheService.setDownloaded(uri, false);
                                 updateList = true;
                              }
                           }
                           CacheItem.Status state = cacheItem.status;
                           // With auto-download on, a queued item is downloaded unless it is not
                           // downloadable or is a live stream. Otherwise, a PLAYING or STREAMING
                           // status left on an item that is not the service's current track is
                           // reset to STOPPED.
                           if (download && state == CacheItem.Status.QUEUED) {
                              if (item.isDownloadable() && !item.type.isLiveStream()) {
                                 activity.cacheService.download(item.uri, false, false);
                              }
                           } else {
                              if (state == CacheItem.Status.PLAYING ||
                                  state == CacheItem.Status.STREAMING) {
                                 if (!currentPlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updateList = true;
                                 }
                              }
                           }
                        }
                        // The current track's status is set from the service's live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and left
                        // unchanged in any other state.
                        if (currentPlaylist && isCurrent) {
                           if (activity.audioService.isPlaying()) {
                              if (activity.audioService.isStreaming()) {
                                 activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                 updateList = true;
                              } else {
                                 activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                 updateList = true;
                              }
                           } else {
                              if (activity.audioService.isPaused()) {
                                 activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                 updateList = true;
                              }
                           }
                        }
                     }
                  }
               } else {
                  // With no bound service there is no playback state to apply, so only the
                  // downloaded-file check runs.
                  int n = activity.playlist.size();
                  for (int i = 0; i < n && !isCancelled(); ++i) {
                     AudioItem item = activity.playlist.getItem(i);
                     if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                           CacheItem cacheItem = activity.cacheService.getItem(uri);
                           if (cacheItem.downloaded) {
                              boolean fileExists = false;
                              if (delete) {
                                 if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(uri);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                 }
                              }
                              if (!fileExists) {
                                 activity.cacheService.setDownloaded(uri, false);
                                 updateList = true;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(updateList);
      }

      @Override
      protected void onPostExecute(Object result) {
         Boolean updateList = (Boolean)result;
         // The list is refreshed only when some status actually changed and the task was not
         // cancelled, for example by onStop.
         if (!isCancelled() && updateList) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }


   /**
    * Maps a RingtoneManager type constant to its display label for toasts. Any other value throws
    * IllegalArgumentException, so callers may pass only the three types handled here.
    */
   private String getTypeName(int type) {
      String typeName;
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
    * Checks in turn that external storage is mounted, that a playlist exists, that the index gives
    * an item, that the item is not a live stream, and that a ringtone is not requested on a device
    * without telephony. Each failed check shows a toast. Only when all pass does it start
    * SetRingtoneService with the item, the playlist folder and the type.
    */
   private void setRingtone(int index, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone type is refused on a device that reports no phone;
                  // notification and alarm sounds still go ahead there.
                  if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Moves the playlist cursor to the position and reads the item back through the adapter;
    * nothing is sent unless that item exists and the service is bound. The service gets this
    * playlist with start position 0 and autoplay off, and the play action carries the track index
    * as an extra.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      AudioItem item = (adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null);
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes updateSeekBar fetch the service's now-playing text
         // again instead of keeping the previous title.
         trackTitleView = null;
         // When not yet bound, the play intent is also used to bind, and onServiceConnected
         // refreshes the seek bar once the connection completes. When already bound, the seek bar
         // is refreshed right away.
         if (!serviceBound) {
            serviceBinding = bindService(intent, playbackConnection, BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }


   /**
    * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls to
    * the row saved by saveListPosition. A pending start is honoured only once both a playlist and
    * a service are present.
    */
   private void updateList() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214272);
            recyclerView.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // "listIndex" is written by saveListPosition into this activity's private preferences;
            // with nothing saved the list starts at row 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         if (pendingStart && playlist != null && audioService != null) {
            boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            // Track 0 is started when the service is stopped, or when it is paused on a different
            // playlist. The flag is cleared in every case, so a service already playing this list
            // is not restarted.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
               playTrack(0);
            }
            pendingStart = false;
         }
      }
   }


   /**
    * Repeat-one gets its own icon with the active tint. Off and repeat-all share the plain repeat
    * icon and differ only in tint, inactive for off and active for all.
    */
   private void updateRepeatIndicator(RepeatMode repeat) {
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (repeat) {
            case OFF:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }


   /**
    * Applies the mode to the service and to the shown playlist, redraws the indicator, and stores
    * the mode name under "REPEAT_MODE". commit writes synchronously, so the stored value is
    * already in place when getRepeatModePref is next called. Menu selections pass a null toast and
    * so show nothing.
    */
   private void setRepeatMode(RepeatMode repeatMode, String toast) {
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

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }


   /**
    * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for a
    * name that matches no constant, and it never returns null, so the fallback chain below runs
    * only if getSharedPreferences returns null.
    */
   private RepeatMode getRepeatModePref() {
      RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
            RepeatMode.OFF.name()));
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
    * Shuffle-on keeps whatever drawable is current and only applies the active tint; sequential
    * and any other value reset the icon and use the inactive tint.
    */
   private void updateShuffleIndicator(ShuffleMode shuffle) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffle) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }


   /**
    * Same pattern as getRepeatModePref, stored under "PLAYLIST_MODE" with SEQUENTIAL as the
    * default.
    */
   private ShuffleMode getShuffleModePref() {
      ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
            ShuffleMode.SEQUENTIAL.name()));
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
    * Sets the mode on the shown playlist and on the service's playlist. Turning shuffle on
    * shuffles the shown list, and shuffles the service list only when its order differs from the
    * shown one or there is no shown list. For SEQUENTIAL only the mode fields change here. The
    * choice is then drawn, committed to preferences and optionally announced.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist serviceList = null;
      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      }
      if (serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
            serviceList.shuffle();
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
      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }


   /**
    * Records the request, then either asks for storage permission or acts at once. If permission
    * is missing, the system dialog is requested, preceded by an explanation dialog when the
    * platform advises one; the answer comes back in onRequestPermissionsResult with the type as
    * the request code. If permission is already granted, types 1 to 3 go straight to setRingtone,
    * and any other value just clears the pending request.
    */
   private void ensureStoragePermission(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingType still equals the type recorded above, so the request code
                           // tells onRequestPermissionsResult which sound type to set.
                           ActivityCompat.requestPermissions(Audio214272.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           // Declining, or any other button or a cancel of the explanation dialog,
                           // drops the pending request so a later permission result cannot act on
                           // it.
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                        default:
                           pendingType = -1;
                           pendingIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingIndex = -1;
                  }
               });
         } else {
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      } else {
         switch (type) {
            case 1:
               setRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }


   private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
      // OK and Cancel share one listener, which tells them apart by the `which` argument;
      // dismissing the dialog goes to the separate cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }


   private boolean isCellular() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // Counts the device as cellular unless a TelephonyManager exists and reports
      // PHONE_TYPE_NONE. A missing telephony service therefore yields true.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }


   /**
    * Registered in onStart for the result and error actions that SetRingtoneService broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }


   /**
    * Mirrors service broadcasts in the control strip. Every action is ignored unless the shown
    * playlist matches the service's, so a service playing some other list leaves this screen's
    * controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
               String value = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
               intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
               // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing or
               // unknown value throws.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
               switch (state) {
                  // Preparing shows the service's now-playing text, switches to the pause button,
                  // makes the time label visible, and resets the position to 0:00.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeCurrent("0:00");
                     break;
                  case Paused:
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null) {
                        blinkTimer.stop();
                     }
                     break;
                  // Stopped re-finds the seek bar if onStop cleared it, and resets the position.
                  // It blanks the title unless the title already shows the no-track text, which is
                  // kept.
                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setTimeCurrent("0:00");
                     updatePlayPauseButtons(false);
                     if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;
                  case Playing:
                     // updateSeekBar reads the new duration and position and, while playing,
                     // restarts the once-per-second progress updates.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.start();
                        timeCurrentView.setVisibility(View.VISIBLE);
                     }
                     break;
               }
               // Any state change redraws the rows so each row's play-state display follows the
               // service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
               // The SEEK_POSITION extra is in the same units as the seek bar maximum, which
               // updateSeekBar sets from the service's duration.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeCurrent(TimeFormatter.format(position));
               }
            } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no-track label. While the service is stopped, a new
               // text replaces a real title with an empty one. Example: stopped, title "Song A",
               // broadcast "Song B" gives an empty title.
               if (nowPlaying == null || nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.no_track);
               } else if (audioService != null) {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                     }
                  }
               }
               setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
               // Service errors are shown in the title slot; a broadcast without a message leaves
               // the title unchanged.
               String error = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
               if (error != null) {
                  setTrackTitle(error);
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
    * Applies manager results to the screen. For loaded and expanded playlists the loaded list is
    * taken from the manager's static slot, not from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService = true;
            // Decided before the playlist field is replaced: the service receives the new list
            // only if it has no playlist or its playlist matches the one this screen showed until
            // now. This keeps a service playing another list from being switched over.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
               updateService = false;
            }
            // The stored modes override whatever modes the loaded list carried, so the user's last
            // repeat and shuffle choices survive a reload.
            RepeatMode repeat = getRepeatModePref();
            ShuffleMode shuffle = getShuffleModePref();
            Playlist loadedPlaylist = Audio214272_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               // Recovers the service's current track inside the new list before the rows are
               // drawn, so the list shows the playing track correctly.
               syncPlaylist();
               updateList();
               updateShuffleIndicator(getShuffleModePref());
               updateRepeatIndicator(getRepeatModePref());
               // Saving right after loading refreshes the saved file from the list that is now
               // shown.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateSeekBar();
               // If the service is paused on this list, the blink timer is stopped so the paused
               // position stays on screen.
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinkTimer != null) {
                        blinkTimer.stop();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the list is rebuilt from the bundled
            // resources.
            expandPlaylist();
         } else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except that no save is requested here (the expand request
            // already asks the manager to save afterwards) and the refresh spinner is stopped.
            boolean updateService = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
               updateService = false;
            }
            RepeatMode repeat = getRepeatModePref();
            ShuffleMode shuffle = getShuffleModePref();
            Playlist loadedPlaylist = Audio214272_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncPlaylist();
               updateList();
               updateShuffleIndicator(getShuffleModePref());
               updateRepeatIndicator(getRepeatModePref());
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must hold a PlaylistStatus name, since valueOf throws otherwise;
            // only an expansion error stops the spinner, and every other status is ignored.
            String messageId = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
            if (messageId != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(messageId);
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


   // Carries the current track of the service's playlist over to the loaded playlist and hands it to the service
   private void syncPlaylist() {
      if (audioService != null && playlist != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.reset();
            // When the service already holds this very list object, no index needs recovering. A
            // different list that does not match makes the method return before handing anything
            // over, so the service keeps its own list.
            if (serviceList != playlist) {
               if (!serviceList.matches(playlist)) {
                  return;
               }
               // The service list's index is trusted only when it points at the item the service
               // is actually playing. Otherwise the playing item is looked up in the new list,
               // first as an item and then by URI. Example: index 3 in the old list while the
               // playing item now sits at 5 in the reloaded one gives 5.
               int trackIndex = serviceList.getCurrentIndex();
               if (trackIndex == -1 ||
                  !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     trackIndex = playlist.indexOf(currentItem);
                     if (trackIndex == -1) {   // track index of playing item not found
                        trackIndex = playlist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }
               // An item not found in either lookup leaves the index at -1, and the new list's
               // cursor stays where it was.
               if (playlist.isValidIndex(trackIndex)) {
                  playlist.setCurrentIndex(trackIndex);
               }
            }
            // The playback state is copied so that saveListPosition stores the service's real
            // state for this list.
            playlist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
      }
   }


   /**
    * Publishes the playlist in the manager's static slot before starting the save, because the
    * save intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.SAVE",
          null, this, Audio214272_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214272_playlist.json");
      Audio214272_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }


   /**
    * The maximum age goes to the manager as an extra. onCreate and onRestart pass 86400000 ms,
    * which is 24 hours; onCreate passes 0 when it restores a track-info dialog.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.LOAD",
          null, this, Audio214272_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214272_playlist.json");
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }


   /**
    * Places a configured expander playlist in the manager's static slot and passes the resource
    * array IDs for files, titles, descriptions and types, so that the manager builds the list and
    * saves it once done. The result arrives as PLAYLIST_EXPANDED or ERROR, and those branches stop
    * the spinner started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio214272_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio214272/playlist_691273_540217_214272";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleModePref();
      expander.repeatMode = getRepeatModePref();
      expander.ownerClassName = getClass().getName();
      Audio214272_PlaylistManager.setLoadedPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214272_track_files);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214272_track_titles);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214272_track_descriptions);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214272_track_types);
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214272_playlist.json");
      intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }


   /**
    * Looks the seek bar up again on every call and enables it only while the service is bound and
    * holds this screen's playlist. When the track is prepared it sets the maximum and both times
    * (-1 is shown as 0:00) and, while playing, schedules progressUpdater after one second. The
    * change listener is installed again on each call, and a user drag seeks the service only while
    * it holds this playlist.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The title is refreshed only when the cached view was cleared, as playTrack and
               // onStop do, so routine refreshes leave the current title text alone.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeCurrent(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  setTimeCurrent("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTimeTotal(TimeFormatter.format(duration));
               } else {
                  setTimeTotal("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setTimeCurrent(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // audioService is non-null inside this branch, so the buttons follow its playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }


   private boolean isPlayingCurrentPlaylist() {
      // False whenever the service or the playlist is missing. It checks that the service holds a
      // matching list, not that audio is actually playing.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }


   private void setTrackTitle(String value) {
      // statusText is updated even when the view cannot be found, because onSaveInstanceState
      // saves it and the no-track checks elsewhere compare against it.
      statusText = value;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(value);
      }
   }


   private void setTimeTotal(String value) {
      if (timeTotalView == null) {
         timeTotalView = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(value);
      }
   }


   private void setTimeCurrent(String value) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(value);
      }
   }


   private void updatePlayPauseButtons(boolean isPlaying) {
      // Exactly one of the two buttons is visible. Pause appears only while playing and while the
      // service holds this playlist; in every other case play is shown.
      boolean show = (isPlaying && isPlayingCurrentPlaylist());
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (show) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (show) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }


   /**
    * Used to post track-info dialog updates to the main thread from background task callbacks.
    */
   private final Handler handler = new Handler();
   /**
    * Reposts itself on the seek bar every 1000 ms while the service reports playing, and stops
    * once it does not; updateSeekBar starts a new chain when playback resumes.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeCurrent(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setTimeCurrent("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before API 23 there is no WRITE_SETTINGS runtime grant, so writing is treated as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }


   /**
    * Records the request and asks whether to open the system write-settings screen. Request code
    * 50 returns to onActivityResult, which continues into ensureStoragePermission only if the
    * grant was given.
    */
   private void requestWriteSettingsPermission(int type, int index) {
      pendingType = type;
      pendingIndex = index;
      showChoiceDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     String pkg = "com.mivorio.dev" + "540217" + ".app" + "69127" + "3";
                     // A "package:" URI makes the settings screen open on the entry for the
                     // package named here.
                     intent.setData(Uri.parse("package:" + pkg));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
                  default:
                     pendingType = -1;
                     pendingIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingIndex = -1;
            }
         });
   }


   /**
    * The menu item may not exist yet, for instance during onCreate. In that case the start is
    * deferred through startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the
    * item is created.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }


   /**
    * Also clears the deferred flag, so a later menu creation does not restart the spinner.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      startProgressWhenReady = false;
   }


   @Override
   protected void setContentView() {
      super.setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      // Asks the shared helper whether the parent screen is reachable, passing "material" as its
      // key.
      return activityHelper.isReachable(this, "material");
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Track-info dialog state. All of it except the view and task is written to the instance state
    * and restored in onCreate, so a rotated dialog shows the same text at the same scroll offset.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingItem;
   TrackInfoTask trackInfoTask;
   /**
    * Holds the URL of the last live stream whose metadata fetch failed, so the same stream is not
    * fetched again.
    */
   volatile String lastBadHtml;

   /**
    * False for a null URL or one equal to the last failed URL. Example: after a fetch of URL u
    * fails, a second info request for u shows the dialog without fetching.
    */
   private boolean isDifferentFromLastBad(String html) {
      boolean different = true;
      if (html == null || html.equals(lastBadHtml)) {
         different = false;
      }
      return different;
   }


   /**
    * Clears the task and pending item, then on the main thread closes the progress dialog, fills
    * the info fields, and shows dialog 2 via onPrepareDialog. Any of the three background tasks
    * can call this when it finishes.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
      trackInfoTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               // ShoutcastInfo.empty() is compared by reference, so only a real fetch result adds
               // the song title (after a blank line) and the status, listener and bitrate lines. A
               // non-zero status counts as online.
               if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                  String newLine = System.getProperty("line.separator");
                  if (shoutcastInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + newLine + newLine +
                        shoutcastInfo.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  trackInfoShoutcast =
                     (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)) + newLine +
                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                           shoutcastInfo.uniqueListeners) + newLine +
                           getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                              getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                 getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year come from the file's tags. Without tags they are cleared,
               // so onPrepareDialog hides those sections.
               trackInfoArtist = tags != null ? tags.artist : "";
               trackInfoAlbum = tags != null ? tags.album : "";
               trackInfoYear = tags != null ? tags.year : "";
               trackInfoDescription = item.description;
               // A freshly fetched dialog always opens scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isDifferentFromLastBad(item.uri);
            }
         });
      }
   }


   /**
    * Managed dialogs: 2 is the track-info view and 3 the progress dialog. The activity builds each
    * once and reuses it until removeDialog is called, and onPrepareDialog runs before every show.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      // Both OK and cancel clear the flag, so a later save no longer records the
                      // dialog as open.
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
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // that the next request builds a fresh one; without a running task, the cancel does
            // nothing further.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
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
      // Fills the info view from the stored fields. Each section's heading, divider and text are
      // shown together when its text is non-empty and all hidden otherwise; an empty title shows
      // the no-title label.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  view.setText(trackInfoTitle);
               } else {
                  view.setText(getString(R.string.track_has_no_title));
               }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so that it runs after the new text has been laid out;
                     // scrolling before layout would have no height to scroll into.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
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
      } else if (id == 3) {
         // Preparing the progress dialog starts the fetch for pendingItem. The callbacks later
         // call showTrackInfo, which removes this dialog and opens dialog 2.
         final AudioItem item = pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A live stream is fetched for stream metadata unless its URL failed last time. A
               // failed fetch records the URL and still shows the dialog without that metadata.
               if (isDifferentFromLastBad(item.uri)) {
                  pendingItem = item;
                  HtmlFetchTask.ResultListener callback = new HtmlFetchTask.ResultListener() {
                     @Override
                     public void onResult(ShoutcastInfo info) {
                        showTrackInfo(item, info, null);
                     }
                     @Override
                     public void onError(String url, int code) {
                        lastBadHtml = url;
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                     }
                  };
                  HtmlFetchTask metadataTask = new HtmlFetchTask(callback);
                  trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri}); // display track info after task completes
               } else {
                  showTrackInfo(item, ShoutcastInfo.empty(), null);
               }
            } else {
               // Other items have their tags read: assets through a file descriptor, everything
               // else from the URI.
               pendingItem = item;
               TrackInfoListener callback = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                     showTrackInfo(item, ShoutcastInfo.empty(), trackInfo);
                  }
               };
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  trackInfoTask = assetTask;
                  try {
                     // Assets sit under the playlist folder when one is set. Example: folder
                     // "music" and URI "a.mp3" open "music/a.mp3".
                     String uri = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(uri);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                 setTrackTitle(getString(R.string.error_getting_track_info));
                              }
                           }
                        });
                     }
                  }
               } else {
                  StreamInfoTask streamTask = new StreamInfoTask(callback);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{item.uri}); // show dialog after task completes
               }
            }
         } else {
            // Without a pending item, as after a restore that lost it, only the error text is
            // shown; the progress dialog stays up until the user cancels it.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public void run() {
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(getString(R.string.error_getting_track_info));
                     }
                  }
               });
            }
         }
      }
   }


   /**
    * One Toast is reused, so a quick run of toggles replaces the message instead of queuing
    * several; empty text is ignored.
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
    * Menu state. refreshItem exists only while the menu keeps a refresh action;
    * startProgressWhenReady defers the spinner until then; needRefreshAction and
    * playlistExpandable survive recreation through the instance state.
    */
   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   private boolean pendingStart;

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Sharing is promoted to an always-visible action with its own icon, or removed entirely
      // when shareInMenu is false.
      if (shareInMenu) {
         MenuItem item;
         item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh action stays only for expandable playlists. A spinner requested before the
      // menu existed is started here.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item;
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            // Any mode other than SEQUENTIAL checks the "on" entry.
            item = sub.findItem(getShuffleModePref() == ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            RepeatMode repeatMode = getRepeatModePref();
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
            item = sub.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Repeat choices need a playlist. Shuffle choices leave success false, so they also reach the
    * superclass handler. Refresh saves the scroll position before rebuilding the list.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean success = false;
      Intent intent;
      switch (item.getItemId()) {
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               success = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               success = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               success = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;
         case R.id.goto_current_track:
            success = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.share:
            String listeningTo = "";
            // Share text comes from the service's now-playing text when a track is prepared, with
            // the URI appended for remote items; otherwise it comes from the playlist's current
            // item. Failing both, it falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                  listeningTo = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (currentItem.isRemote()) {
                     if (listeningTo.length() > 0) {
                        listeningTo += " ";
                     }
                     listeningTo += currentItem.uri;
                  }
               }
            } else {
               if (playlist != null) {
                  if (playlist.getCurrentIndex() != -1) {
                     listeningTo = getListeningText(playlist.getCurrentItem());
                  }
               }
            }
            if (listeningTo.length() == 0) {
               listeningTo = getString(R.string.listening_to, StringUtils.getAppName(this, sourceId));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            success = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(),
                   null, this, audioService.getClass()));
            }
            success = true;
            break;
      }
      // Items not handled here, and the shuffle choices, go to the superclass.
      return success || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onToolbarSwatchReady(int background, int title) {
      // -1 means no swatch colour, so the controls strip keeps its background; the title colour is
      // applied either way.
      if (background != -1) {
         toolbarColor = background;
         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColor(title);
   }


   private int toolbarColor;

   /**
    * With -1 the active colour comes from the toolbar theme's text colour; otherwise the given
    * colour is used. The inactive colour is derived from it through the same theme. Transport
    * icons and times get the active tint, and both indicators start inactive until their update
    * methods run.
    */
   private void applyThemeColor(int themeColor) {
      if (themeColor == -1) {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeResId);
            activeColor = ThemeUtils.getTextColor(context);
         }
      } else {
         activeColor = themeColor;
      }
      inactiveColor = activeColor;
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         Context context = ThemeUtils.getThemedContext(this, themeResId);
         inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
      }
      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView viewx = (TextView) findViewById(R.id.track_title);
      if (viewx != null) {
         viewx.setTextColor(activeColor);
      }
      viewx = (TextView) findViewById(R.id.time_current);
      if (viewx != null) {
         viewx.setTextColor(activeColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      viewx = (TextView) findViewById(R.id.time_total);
      if (viewx != null) {
         viewx.setTextColor(activeColor);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio214272_activity_title);
      // The controls stub is inflated into the music_controls layout. NO_ID lets the inflated view
      // keep the ID from its own layout, and the strip is hidden if inflation returns nothing.
      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Restore the track info state.
      pendingStart = false;
      boolean isGettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A dialog that was open, or an info fetch that was pending, when the state was saved
         // counts as an info request in progress, which changes the maximum age used for loading
         // below.
         isGettingTrackInfo = (pendingItem != null) || showingTrackInfo;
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
         // Restore the menu state.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // If the manager is idle, an expandable playlist is loaded from its saved file (max age 24
      // hours, or 0 while an info request is being restored), and a fixed one is built from
      // resources and shown directly. If the manager is busy, its result arrives by broadcast once
      // onStart registers the receiver.
      if (!Audio214272_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio214272_track_types, R.array.Audio214272_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio214272/playlist_691273_540217_214272";
            expander = expander.fromResources(this, R.array.Audio214272_track_files, R.array.Audio214272_track_titles, R.array.Audio214272_track_descriptions, R.array.Audio214272_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleModePref();
            expander.repeatMode = getRepeatModePref();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            updateList();
         }
      } else {
         // Restored values already hold the expandable and refresh flags, so they are recomputed
         // only on a fresh start.
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio214272_track_types, R.array.Audio214272_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio214272_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // Sets the initial colours from the toolbar theme; onToolbarSwatchReady may replace them
      // later.
      applyThemeColor(-1);
   }


   private int displayRotation = -1;


   @Override
   protected void onStart() {
      super.onStart();
      // The player type is refreshed on each start, so a preference change takes effect when the
      // screen comes back.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding is requested only once per start; serviceBinding records that a request is
      // outstanding.
      if (!serviceBound && !serviceBinding) {
         Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
         serviceBinding = bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered once per start and nulled in onStop. On API 33 and later they
      // are registered as not exported, so only broadcasts from within the app reach them.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
               registerReceiver(audioServiceReceiver, filter);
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
               registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
               registerReceiver(ringtoneReceiver, filter);
            }
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev540217.app691273.Audio214272.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
               registerReceiver(playlistReceiver, filter);
            }
         }
      }
      // Until the service connects, this call only disables the seek bar; onServiceConnected calls
      // it again.
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio214272_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbinding both a completed and a pending binding keeps bind and unbind calls paired across
      // start and stop.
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
      // Cached views are dropped so the next start looks them up afresh.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }


   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A running info fetch is cancelled so that its callback does not post dialog work after the
      // activity is gone.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Runs on every pause, so the scroll row and playback state are stored even if the process
      // is killed later.
      saveListPosition();
      retainingState = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // On return to the screen, an expandable list is refreshed by the manager's last status:
      // expanded lists are expanded again, and saved ones are reloaded with a 24-hour maximum age.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio214272_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
   protected void onUserLeaveHint() {
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The keys written here must match the ones onCreate reads, including "LastBad7Html".
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is open; otherwise it
      // is not written, and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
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

   private String statusText;


   /**
    * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
    * current index, in this activity's own preferences file, which is separate from the named file
    * used for the repeat and shuffle modes.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being carried across a configuration change; onPause resets it.
      retainingState = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   private boolean retainingState;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }


   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceRef, which is read once here.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         // A paused service keeps its position on screen, so the blink timer is stopped.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.stop();
            }
         }
         if (playlist != null) {
            if (audioService != null) {
               Playlist serviceList = audioService.getPlaylist();
               // An empty service is given this screen's list. A service holding a matching list
               // keeps its own object, which becomes the screen's list and the adapter's, so both
               // share cursor and state. A service playing some other list is left alone.
               if (serviceList == null || serviceList.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
               } else if (playlist.matches(serviceList)) {
                  playlist = serviceList;
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     ((PlaylistAdapter)adapter).setPlaylist(serviceList);
                  }
               }
               // A start deferred until the service connected begins here with the first track.
               if (pendingStart) {
                  playTrack(0);
                  pendingStart = false;
               }
            }
         }
         updateShuffleIndicator(getShuffleModePref());
         updateRepeatIndicator(getRepeatModePref());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared; the service reference stays until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // As soon as the cache service connects, it is asked to load this screen's cache file.
         cacheService.requestLoad("Audio214272_cache.dat");
      }
      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         playlistLoader = null;
      }
   };

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request 50 comes back from the write-settings screen. If the grant was given, a pending
      // request moves on to the storage-permission step; otherwise it is dropped. The result is
      // passed to the superclass either way.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingIndex != -1) {
               ensureStoragePermission(pendingType, pendingIndex);
            }
         } else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes 1 to 3 are the sound types sent by ensureStoragePermission. A grant sets
      // that type for pendingIndex; a denial does nothing. The pending request is cleared in every
      // branch, including codes passed on to the superclass.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingType = -1;
      pendingIndex = -1;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio214272_activity_title);
   }


   @Override
   public void onClick(View view) {
      Intent intent;
      if (view != null) {
         int id = view.getId();
         switch (id) {
            // Play hands this playlist to the service and starts the playlist's current index, or
            // 0 when there is no playlist.
            case R.id.play:
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
                  intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                  startService(intent);
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            case R.id.pause:
               if (audioService != null) {
                  startService(new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass()));
               }
               break;
            case R.id.stop:
               if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass()));
               }
               break;
            // When the service holds this list, the service moves to the previous or next track.
            // Otherwise only the list's own cursor moves and the rows are redrawn, so the chosen
            // track is the one Play will start.
            case R.id.prev:
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getPreviousAction(),
                     null, this, audioService.getClass()));
               } else {
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            case R.id.next:
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getNextAction(),
                     null, this, audioService.getClass()));
               } else {
                  if (playlist != null) {
                     playlist.advance(AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            // Toggles between sequential and shuffle using the stored mode, not the playlist's
            // field.
            case R.id.indicator_shuffle:
               ShuffleMode shuffleMode = getShuffleModePref();
               if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.indicator_repeat:
               // Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and back
               // to OFF, announcing the new mode in a toast.
               RepeatMode repeatMode = getRepeatModePref();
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
               }
               break;
         }
      }
   }


   @Override
   public void onItemClick(int position) {
      // Negative positions, such as a row that is no longer in the adapter, are ignored.
      if (position >= 0) {
         playTrack(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }


   /**
    * The group ID carries the action and the item ID carries the row position, and
    * onContextItemSelected decodes both. The ringtone entry also needs a device that isCellular
    * counts as cellular.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellular()) {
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
   }


   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean success = false;
      // The item ID is the row position set by onCreateItemContextMenu; -1 skips every action.
      int index = item.getItemId();
      if (index != -1) {
         Intent intent = null;
         switch (item.getGroupId()) {
            case 1: // ringtone
               // Sound entries go through the write-settings grant first when it is missing, then
               // the storage permission, and finally setRingtone.
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(1, index);
                  } else {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               success = true;
               break;
            case 2: // notification sound
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(2, index);
                  } else {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               success = true;
               break;
            case 3: // alarm sound
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     ensureStoragePermission(3, index);
                  } else {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               success = true;
               break;
            case 4: // share
               if (shareAllowed) {
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null) {
                        String listeningTo = getListeningText(audioItem);
                        if (listeningTo.length() == 0) {
                           listeningTo = getString(R.string.listening_to, StringUtils.getAppName(this, sourceId));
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
               success = true;
               break;
            case 6: // track info
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     // Info only records the item and opens the progress dialog; onPrepareDialog
                     // starts the fetch for the recorded item.
                     audioItem.type.isLiveStream();
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               success = true;
               break;
            // Download requests use the bound cache service when there is one, and otherwise start
            // AudioCacheService with an intent. Live streams and non-downloadable items are
            // skipped, and the autoplay flag is the only difference between the two download
            // entries.
            case 11: // download and play
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, true);
                        } else {
                           Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                               null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                  }
               }
               success = true;
               break;
            case 12: // download
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, false);
                        } else {
                           Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                               null, getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                        }
                     }
                  }
               }
               success = true;
               break;
            case 13: // cancel download
               // Cancelling a download needs the bound cache service; there is no intent fallback
               // for it.
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               success = true;
               break;
            case 14:
            case 15: // play
               playTrack(index);
               getEventName();
               getActivityTitleForAnalytics();
               success = true;
               break;
            case 16: // pause
               // Pause and stop act only when the row is the current track of the list the service
               // is playing; a tap on any other row does nothing.
               if (audioService != null && playlist != null) {
                  boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                  if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                  }
               }
               success = true;
               break;
            case 17: // stop
               if (audioService != null && playlist != null) {
                  boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                  if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                  }
               }
               success = true;
               break;
            case 18: // reset position
               if (audioService != null && playlist != null) {
                  boolean repeat = false;
                  boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                  // For the service's current track the reset seeks to 0 and clears the cached
                  // size; for any other row it only clears the cached size, and only with a bound
                  // cache service. The rows are redrawn only when something was reset.
                  if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(index)) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                     }
                     repeat = true;
                  } else {
                     if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        repeat = true;
                     }
                  }
                  if (repeat) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               success = true;
               break;
            // Deleting uses the bound cache service or, without one, an intent to
            // AudioCacheService.
            case 19: // delete cached file
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               success = true;
               break;
         }
      }
      // Groups not handled above go to the superclass.
      return success || super.onContextItemSelected(item);
   }

}
