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

import com.mivorio.dev540217.app691273.Playlist.RepeatMode;
import com.mivorio.dev540217.app691273.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity representing a list
 */
public class Audio214258 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file that holds only the shuffle and repeat modes. Scroll
     * position and player state go to getPreferences instead, which is a separate file private to
     * this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app691273.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * File name sent to the playlist manager on every load, save and expand, so all three
     * operations work on the same stored playlist.
     */
    private static final String FILENAME = "Audio214258_playlist.json";
    /**
     * Given as the expander path both when the playlist is built from resources in onCreate and in
     * expandPlaylist.
     */
    private static final String CACHE_KEY = "Audio214258/playlist_691273_540217_214258";

    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint for controls in their "on" state. applyTheme replaces it with the toolbar text color or
     * the swatch color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor. applyTheme then derives a separate tint from the toolbar theme,
     * and the shuffle and repeat icons use it when they are off.
     */
    private int inactiveColor = activeColor;
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, so onStop also unbinds a bind that has not connected yet, and onStart
     * does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags gate the context menu entries and their handlers. With the values declared here,
     * the ringtone, notification and alarm entries are not added, while share and track info are.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinkTask runnable on each run, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Resource id passed to StringUtils.getAppName to build the fallback share text when a track
     * yields no text.
     */
    int fallbackId = -1;

    /**
     * Sound type and list position of a ringtone request that is waiting on a permission dialog or
     * the write-settings screen. -1 means no request is waiting; every outcome of those dialogs
     * resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist must be loaded or expanded through the playlist manager rather than
     * built directly from the resource arrays. It is saved across recreation and decides whether
     * onRestart and onStop touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0. onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;

    private static boolean enabledByDefault = true;
    private static ActivityHelper activityHelper = new ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then starts it as soon as refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * The trackInfo fields hold what dialog 2 displays. They are filled by the fetch callbacks and
     * saved in onSaveInstanceState, so an open info dialog survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null during a fetch, and saved so onCreate can tell
     * that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose last info fetch failed with code -1 or -3. isNewHtml compares
     * against it so the same failing stream is not fetched again, and the value is kept across
     * recreation.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. Example: title "Song", album "Disc", artist "Band", year
     * "1999" gives "Song (Disc, Band, 1999)". Without the album it gives "Song (Band, 1999)", and
     * with only the title just "Song". If the item shows its URI, the URI is appended after a
     * space. With no title the URI alone is used. The text is passed through
     * R.string.listening_to, or is empty when there is nothing to show.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;

                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Only titled items reach this check. An untitled item already uses its URI alone
                // as the text, so the URI is not appended twice.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty result is returned as-is rather than wrapped, so callers can test its length
        // and substitute a fallback text built from the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Maps a RingtoneManager type to the display name used in error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, so the alarm request code 3 used elsewhere
     * must be converted to TYPE_ALARM before it reaches this method, or it throws.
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
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failed check shows its own toast. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the type, and its result comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setSound(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        srIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srIntent);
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
     * Looks the view up lazily and keeps it. If the controls layout lacks the view, the text is
     * dropped without error.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the view is touched, so it is still saved in onSaveInstanceState
     * and restored in onCreate even when the view is missing.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the two tints and applies them to the controls. Play, pause, previous, next, the title
     * and both times get activeColor. The shuffle and repeat icons get inactiveColor as a
     * baseline, which updateShuffleIndicator and updateRepeatIndicator later override for the
     * modes that are on.
     */
    private void applyTheme(int c) {
        // White means: take the color from the toolbar theme, if there is one.
        if (c == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = c;
        }

        inactiveColor = activeColor;

        // The inactive tint is derived from the toolbar theme even when an explicit color was
        // passed, so both branches above end up with a tint matched to the toolbar.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int c, int textColor) {
        if (c != Color.WHITE) {
            toolbarColor = c;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214258_activity_title);
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL gives false, so a
     * live item without a URI shows empty info at once instead of starting a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called on return from the write-settings screen. When the permission is now held and a
     * request is pending, the request resumes through setSoundWithPermission, which still checks
     * the storage permission before setting the sound. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M there is no separate write-settings permission, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Records the request first, because the dialogs and the permission callback only learn which
     * track is meant from pendingType and pendingPosition. Without the storage permission, the
     * sound type is used as the request code. For example, an alarm request from menu group 3 asks
     * with code 3, and onRequestPermissionsResult case 3 then calls setSound(pendingPosition,
     * TYPE_ALARM). With the permission already granted, the sound is set at once and the pending
     * fields are cleared.
     */
    private void setSoundWithPermission(final int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter. It holds the same
                                // value, since it was set on entry to this method.
                                ActivityCompat.requestPermissions(Audio214258.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Turns the request code into a RingtoneManager type. The codes for ringtone and
            // notification are those types themselves; code 3 stands for the alarm. Any other code
            // sets nothing, but the pending fields are still cleared below.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // request code for the alarm sound
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult resumes the request from pendingType and pendingPosition.
     * Cancel, back or any other button clears both fields, so a later result finds nothing
     * pending.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                        int permissionCode = 50;
                        startActivityForResult(intent, permissionCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons. It tells OK from Cancel by the button id it
        // receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop do nothing until the service is
     * bound. Play first hands the current playlist to the service and then sends the play action
     * with the playlist's current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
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
                // When the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the list is redrawn; nothing
                // starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast naming the new mode.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String selected = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, selected);
                } else {
                    String selected = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, selected);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                String selected;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        selected = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, selected);
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        selected = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, selected);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        selected = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, selected);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(pos)) {
            AudioItem item = currentPlaylist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its enum
     * name under PREF_REPEAT_MODE. commit writes synchronously, so getRepeatMode sees the new
     * value at once. The options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String selected) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (selected != null && selected.length() > 0) {
            showToast(selected);
        }
    }

    /**
     * OFF and any unknown mode use the plain icon with the inactive tint. ONE_TRACK uses its own
     * icon, and ALL_TRACKS uses the plain icon with the active tint, so the two "on" modes differ
     * by icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints the icon and keeps the drawable that is already set. The other modes
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled only when its order
     * differs from the local one, or when there is no local playlist, so a list that already has
     * the local order is not shuffled a second time. The mode is then stored under
     * PREF_SHUFFLE_MODE, like the repeat mode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String selected) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean needsShuffle = currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (selected != null && selected.length() > 0) {
            showToast(selected);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();

        if (itemId != -1) {
            AudioItem selectedItem;

            switch (item.getGroupId()) {
                case RingtoneManager.TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RingtoneManager.TYPE_RINGTONE, itemId);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestWriteSettings(RingtoneManager.TYPE_RINGTONE, itemId);
                            }
                        }
                    }
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RingtoneManager.TYPE_NOTIFICATION, itemId);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestWriteSettings(RingtoneManager.TYPE_NOTIFICATION, itemId);
                            }
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestWriteSettings(3, itemId);
                            }
                        }
                    }
                    break;
                case 4:
                    // The share text comes from getNowPlayingText. When the item gives no text,
                    // for example an item with neither a title nor a URI, the app name from
                    // fallbackId is used instead, so the share intent never carries an empty text.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);

                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    break;
                case 6:
                    // Track info: the item is stored, and only the progress dialog (id 3) is
                    // shown. The actual fetch starts in onPrepareDialog, which reads
                    // trackInfoItem.
                    if (currentPlaylist != null) {
                        selectedItem = currentPlaylist.getItem(itemId);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                case 11:
                    // Groups 11 and 12 queue a download, with autoplay on and off respectively.
                    // They call the cache service directly when it is bound, or else start
                    // AudioCacheService with a DOWNLOAD intent. Live streams and items that are
                    // not downloadable are skipped.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the
                    // selection does nothing.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the position is the current track
                    // of a playlist the service also holds. Both also reset the service's start
                    // position and turn off autoplay before sending the action.
                    if (audioService != null && currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isMatchingPlaylist = currentPlaylist.matches(servicePlaylist);
                        boolean isCurrentTrack = isMatchingPlaylist && currentPlaylist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isMatchingPlaylist = currentPlaylist.matches(servicePlaylist);
                        boolean isCurrentTrack = isMatchingPlaylist && currentPlaylist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 18:
                    // For the current track, this seeks to 0 and clears its cached size. For any
                    // other track, only the cached size is cleared, and only when the cache
                    // service is bound. The list is redrawn only if one of these happened.
                    if (audioService != null && currentPlaylist != null) {
                        boolean update = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isMatchingPlaylist = currentPlaylist.matches(servicePlaylist);
                        boolean isCurrentTrack = isMatchingPlaylist && currentPlaylist.isCurrentIndex(itemId);

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            update = true;

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    // Deletes the cached copy through the bound cache service, or else with a
                    // DELETE intent to AudioCacheService.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        boolean isTrackInfoNew = false;

        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio214258_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was in progress or the info dialog was open. Either one sets the
            // maximum age to 0 below instead of one day.
            isTrackInfoNew = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is still loading or expanding, no second request is started; its
        // result arrives through PlaylistManagerReceiver once onStart registers it. Only on a
        // fresh launch is the expandable flag computed here, because otherwise it was restored
        // from the bundle.
        if (Audio214258_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isFirstLoad = savedInstanceState == null;

            if (isFirstLoad) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio214258_track_types, R.array.Audio214258_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio214258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved file; if the manager replies
            // PLAYLIST_NOT_LOADED, the receiver expands it instead. A playlist that cannot be
            // expanded is built at once from the resource arrays, with the stored shuffle and
            // repeat modes.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio214258_track_types, R.array.Audio214258_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist if it is older than a day.
                long maxAgeMillis = !showingTrackInfo && !isTrackInfoNew ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = CACHE_KEY;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio214258_track_files, R.array.Audio214258_track_titles,
                        R.array.Audio214258_track_descriptions, R.array.Audio214258_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // White means the tints are taken from the toolbar theme's text color, as applyTheme
        // handles that value.
        applyTheme(Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }

    /**
     * The intent carries only the file name. The playlist object itself is passed through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.SAVE", null, this, Audio214258_PlaylistManager.class);
        String filename = FILENAME;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        Audio214258_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int maxAgeMillis = 24 * 60 * 60 * 1000; // one day

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        PlaylistStatus status = Audio214258_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(maxAgeMillis);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";

                // The service's text is preferred while a track is prepared, but the "no track"
                // placeholder is not shared. For example, a remote stream titled "News" gives the
                // listening_to text for "News", followed by a space and its URI.
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();

                    if (statusText != null && statusText.length() > 0) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, statusText);
                        }
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();

                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentAudioItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    // Without a prepared service, the text comes from the playlist's current item.
                    // An index of -1 leaves it empty, so the app-name fallback below is used.
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    if (currentIndex != -1) {
                        nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StringUtils.getAppName(this, fallbackId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items return false from the switch, so the item is still passed to
                // the superclass after the mode changes.
                processed = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                processed = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are handled only when a playlist exists. Otherwise they go to
                // the superclass and the mode stays as it was.
                processed = currentPlaylist != null;
                if (processed) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                processed = currentPlaylist != null;
                if (processed) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                processed = currentPlaylist != null;
                if (processed) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = null;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with a retained instance, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, filter);
                }
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, filter);
                }
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio214258_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
     * its layout manager and scroll state. It then scrolls to the position saved by
     * saveScrollState. With a refresh pending, track 0 starts when the service is stopped, or when
     * it is paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio214258);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

            if (savedValues != null) {
                int pos = savedValues.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (pendingPlaylistRefresh && currentPlaylist != null && audioService != null) {
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from a fresh expander that carries the current
        // modes and this class's name, then sends the ids of the four resource arrays, the file
        // name and the save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio214258_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = CACHE_KEY;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio214258_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        int filesId = R.array.Audio214258_track_files;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", filesId);
        int titlesId = R.array.Audio214258_track_titles;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        int descriptionsId = R.array.Audio214258_track_descriptions;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        int typesId = R.array.Audio214258_track_types;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        String filename = FILENAME;

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        boolean savePlaylist = true;
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expand. A maximum age of 0 comes from onCreate while track info
        // was in use.
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.action.LOAD", null, this, Audio214258_PlaylistManager.class);
        String filename = FILENAME;

        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void saveScrollState() {
        // find the first completely visible item in the list
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // RecyclerView reports NO_POSITION (-1) when no row is fully visible, for example
            // before layout. The value is stored as 0 so the later scrollToPosition gets a valid
            // index.
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstPos);

                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reuses one Toast and only replaces its text, so quick repeated taps update a single message
     * instead of queuing several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tells only whether the service holds a playlist that matches the local one, not whether it
     * is playing. A paused or stopped service with the same playlist still counts.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Replaces the refresh item's view with a ProgressBar. When the menu has not been created yet,
     * it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The item is read from the adapter rather than the playlist, so without an adapter nothing is
     * sent. Clearing trackTitleView lets the next updateSeekBar refill the status text. When the
     * service is not bound yet, the same play intent is also used to bind, and onServiceConnected
     * later updates the bar.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean hasTrack) {
        // Shows exactly one of the two buttons. Pause is shown only while hasTrack is true and the
        // service holds this playlist; in every other case play is shown.
        final boolean matchingPlaylist = hasTrack && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (matchingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (matchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where the playlists match.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // A service that already holds this very playlist needs no index carry-over. When
                // the service's playlist does not match the new one, the service keeps its own
                // list and nothing is handed over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's own index is trusted only when that slot holds the item the
                    // service reports as current. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by URI. For example, if service index 2
                    // no longer holds the current item but the new list has it at 5, index 5 is
                    // used.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = playlist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so the list shows the
                // right playing or paused marker at once.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    // ServiceConnection lets the activity bind and unbind to the service.

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    final boolean isSame = currentPlaylist.matches(servicePlaylist);

                    if (isSame) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio214258_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each run of the timer flips the current-time view between visible and invisible. Nothing
     * happens while the view has not been looked up yet.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);

                builder.setView(trackInfoView);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                };

                builder.setPositiveButton(android.R.string.ok, okListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes onCreateDialog build it anew next time, so
                            // onPrepareDialog starts a fresh fetch instead of reusing a cancelled
                            // one.
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(listener);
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

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch. Live streams go through HtmlFetchTask,
            // asset items through AssetInfoTask, and all other items through StreamInfoTask with
            // their URI. The task is kept in trackInfoTask so that cancelling the dialog or
            // destroying the activity can stop it.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                boolean isLive = item.type.isLiveStream();

                if (isLive) {
                    // A live stream's info is fetched only when its URI differs from
                    // lastBadHtml. Otherwise empty Shoutcast info is shown at once.
                    final boolean isNewHtml = isNewHtml(item.uri);

                    if (isNewHtml) {
                        trackInfoItem = item;
                        HtmlFetchTask.ResultListener callback = new HtmlFetchTask.ResultListener() {
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            public void onError(String url, int code) {
                                // Only codes -1 and -3 keep the url.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }

                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // The result is posted to the handler, created on the main thread with the
                        // activity, so dialogs and fields change there. Missing metadata blanks
                        // the tag fields; the title and description then come from the item.
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                Runnable infoRunnable = new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        if (info != null) {
                                            // A file without a title tag keeps the item's title.
                                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                        }

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };

                                handler.post(infoRunnable);
                            }
                        }
                    };

                    // An asset path gets the playlist folder as its prefix. For example, folder
                    // "music" and URI "a.mp3" open "music/a.mp3"; an empty or null folder leaves
                    // the URI unchanged. If opening fails, the progress dialog is removed and an
                    // error dialog is posted instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Handler handler = this.handler;

                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio214258.this);
                                        builder.setTitle(R.string.audio_context_menu_track_info);
                                        builder.setMessage(getString(R.string.failed_to_read_file_info));
                                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, final int which) {
                                            }
                                        };
                                        builder.setPositiveButton(android.R.string.ok, listener);
                                        builder.create().show();
                                    }
                                };

                                handler.post(runnable);
                            }
                        }
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a selected item, no fetch starts and a "no track selected" message is
                // posted instead.
                Handler handler = this.handler;

                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio214258.this);
                            builder.setTitle(R.string.audio_context_menu_track_info);
                            builder.setMessage(getString(R.string.no_track_selected));
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                }
                            };

                            builder.setPositiveButton(android.R.string.ok, listener);
                            builder.create().show();
                        }
                    };

                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * A device whose telephony manager reports PHONE_TYPE_NONE has no phone service. A missing
     * TelephonyManager is treated as having one, so the ringtone option is not hidden then.
     */
    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasService = true;
        }

        return hasService;
    }

    /**
     * The bar is enabled only while the service holds this playlist. The maximum is the track
     * duration, and a position or duration of -1 shows "0:00". While playing, progressUpdater is
     * posted to tick once a second. The listener seeks only on user drags, so the setProgress
     * calls made by this code do not seek again.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist())
            {
                boolean prepared = audioService.isPrepared();
                seekBar.setEnabled(true);

                if (prepared) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        String currentTitle = audioService.getNowPlayingText();
                        setStatusText(currentTitle);
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                // Passing isPlaying means a paused or stopped track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears the task fields, then fills the dialog fields on the main thread through the handler.
     * With stream info, the song title is added under the item title after a blank line; for
     * example, "Radio X" and "Tune" give "Radio X", an empty line, then "Tune". A non-zero status
     * counts as online. The tag fields are blanked and the scroll position is reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            Runnable infoRunnable = new Runnable() {
                public void run() {
                    boolean isOnline;
                    removeDialog(3);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        isOnline = info.status != 0;
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(separator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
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
            };

            handler.post(infoRunnable);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: { // request code for the alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, the service
     * and the default are consulted only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, for the repeat mode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread to bring the cache records in line with the files on disk and the
     * service's playback state. It returns whether any record changed, and onPostExecute then
     * redraws the list on the main thread unless the task was cancelled. Each loop checks
     * isCancelled, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            boolean refresh = false;
            boolean deleteOld;
            boolean queueDownloads;

            if (currentPlaylist == null || audioCacheService == null) {
                return new Boolean(refresh);
            }

            deleteOld = CacheSettings.isCacheEnabled();
            queueDownloads = CacheSettings.isAutoDownloadEnabled();

            if (audioService == null) {
                int size = currentPlaylist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean hasItem = audioCacheService.hasItem(uri);

                        if (hasItem) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            boolean downloaded = cacheItem.downloaded;

                            if (downloaded) {
                                boolean fileExists = false;

                                // The file is looked for only while caching is enabled. Otherwise
                                // fileExists stays false and each downloaded record is marked not
                                // downloaded.
                                if (deleteOld) {
                                    if (audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }

                                if (!fileExists) {
                                    audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // When the service holds another playlist, an empty item stands in as the current
                // one to compare against. Records still marked playing or streaming for a track
                // that is not current are reset to STOPPED, and queued ones start downloading when
                // auto download is on.
                boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int size = currentPlaylist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        boolean hasItem = audioCacheService.hasItem(uri);

                        if (hasItem) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            boolean downloaded = cacheItem.downloaded;

                            if (downloaded) {
                                boolean fileExists = false;

                                if (deleteOld) {
                                    if (audioCacheService != null && uri != null && uri.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(uri));
                                        fileExists = file.exists();
                                    }
                                }

                                if (!fileExists) {
                                    audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                            }

                            CacheItem.Status state = cacheItem.status;

                            if (queueDownloads && state == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The current track's record follows the service: streaming or playing
                        // while it plays, and paused while it is paused. A stopped service leaves
                        // the record unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    refresh = true;
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    refresh = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                refresh = true;
                            }
                        }

                    }
                }
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            if (!isCancelled()) {
                if (refresh) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Both the RINGTONE_SET and ERROR broadcasts are received, but neither changes the screen.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceIsSameAsCurrent;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist expandedPlaylist;
            PlaylistStatus status;

            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                serviceIsSameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio214258_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (serviceIsSameAsCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is expanded from the resources instead; the
                // spinner then runs until the expansion ends.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceIsSameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                expandedPlaylist = Audio214258_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsSameAsCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as an enum name. Only ERROR_EXPANDING stops the spinner; other
                // statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. Preparing and Playing
         * show the pause button; Stopped and Paused show play. Preparing, Stopped and Playing
         * start the blink timer, and Paused stops it. Stopped also clears the status text unless
         * it is the "no track" placeholder. After each state change the list is redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                String text;
                AudioService.PlaybackState state;

                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String tempStatus = audioService.getNowPlayingText();
                                setStatusText(tempStatus);
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads the duration and starts the once-a-second
                            // progress ticks again for the newly playing track.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.stop();
                            }

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the "no track" placeholder. While the service is
                    // stopped, any other text is replaced by an empty one, unless the placeholder
                    // is already showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setStatusText(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // Playback errors are shown in the title line in place of the track text; a
                    // null message leaves the line unchanged.
                    text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");

                    if (text != null) {
                        setStatusText(text);
                    }
                }
            }
        }
    }
}
