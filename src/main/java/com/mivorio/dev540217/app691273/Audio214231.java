/*
 * Drives one audio playlist screen. It lists tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests as intents to AudioService, and mirrors the service's state back into
 * the title, time labels, seek bar and play/pause buttons. The playlist is either built at once
 * from resource arrays or, when the arrays mark it expandable, loaded, expanded and saved by
 * Audio214231_PlaylistManager, whose results come back as broadcasts and are handed over through
 * its static getPlaylist and setPlaylist. onStart binds the service and registers three receivers,
 * and onStop unbinds and unregisters them, so broadcasts only arrive between those two calls.
 * Shuffle and repeat modes live in one shared-preferences file and are pushed into both the
 * activity's playlist and the service's copy, while a row's context menu can fetch track details
 * into a dialog, share a track, or send it to SetRingtoneService after the permission steps that
 * keep their request in pendingType and pendingPosition.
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
 * Implements three listener interfaces so the buttons in the controls bar, taps on playlist rows
 * (onItemClick) and long-press menus on rows (onCreateItemContextMenu) all call back into this
 * activity; setupPlaylistView passes this instance to the adapter as both row listeners.
 */
public class Audio214231 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent can be reached for the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214231_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * Last toolbar swatch color other than -1, applied as the background of the music_controls bar
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    private static boolean enabled = true;

    /**
     * The layout must provide the recycler view, which onCreate uses without a null check; the
     * other controls looked up by id are null-checked before use.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" line for one item: the title, then artist, album and year in
     * parentheses in that order, skipping empty parts. Example: title "Song", no artist, album
     * "Best", year "1999" gives "Song (Best, 1999)"; with only artist "Ann" it gives "Song (Ann)".
     */
    private String getNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;
            name = item.title;
            // Parentheses are added only when at least one of artist, album or year is non-empty,
            // so a bare title stays as it is.
            if (hasArtist || hasAlbum || hasYear) {
                name += " (";
                if (hasArtist) {
                    name += artist;
                    if (hasAlbum) name += ", " + album;
                    if (hasYear) name += ", " + year;
                } else if (hasAlbum) {
                    name += album;
                    if (hasYear) name += ", " + year;
                } else if (hasYear) {
                    name += year;
                }
                name += ")";
            }
            // Remote items get their URI appended after a space even when a title is present, e.g.
            // "Song (Ann) " followed by the URI, so the shared text includes the address.
            if (item.isRemote()) {
                if (name.length() > 0) name += " ";
                name += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            name = item.uri;
        }
        String playingText = getString(R.string.listening_to, name);
        return playingText;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the choice and shows msg when it is non-empty; the options-menu entries
     * pass null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        // The service's list is shuffled separately only when it does not already have the same
        // order as the freshly shuffled local playlist, so a service list already in the local
        // order keeps that order instead of being reshuffled apart from it.
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !sp.hasSameOrder(playlist))) {
                sp.shuffle();
            }
        }
        setShuffleIndicator(mode);
        // The file name is this class's package plus ".AudioActivity"; getShuffleMode and
        // getRepeatMode read the same file, so the stored enum name must stay a valid ShuffleMode
        // constant for their valueOf call.
        SharedPreferences prefs = getSharedPreferences(
                getClass().getPackage().getName() + ".AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Shows the shuffle state on its button: SHUFFLE keeps the current drawable and tints it with
     * activeColor; SEQUENTIAL or any other value resets the icon and tints it with inactiveColor.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat counterpart of setShuffleMode; the service is told through its setRepeatMode method
     * while the local playlist's field is set directly, then the indicator and the REPEAT_MODE
     * preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                getClass().getPackage().getName() + ".AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * ALL_TRACKS and OFF share one icon and differ only by tint, while ONE_TRACK swaps in the
     * single-track icon; in the ALL_TRACKS case the last setColorFilter call, with activeColor, is
     * the one left in effect.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share okCancelListener, which must switch on the which argument; dismissing the
     * dialog by back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okCancelListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okCancelListener);
        builder.setNegativeButton(android.R.string.cancel, okCancelListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request waiting on a permission step: the context-menu request code and the playlist row. -1
     * in either means nothing is pending; the dialog, settings and permission callbacks reset both
     * to -1 once they have acted.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Storage-permission step before setting a sound. When the permission is already granted,
     * setAsSound runs at once with the matching RingtoneManager type; otherwise the permission is
     * requested with type as the request code, so onRequestPermissionsResult can tell which sound
     * was asked for and read the row from pendingPosition.
     */
    private void requestRingtonePermission(int type, int position) {
        // Stored first because the rationale dialog's callbacks and onRequestPermissionsResult run
        // later and only see these fields.
        pendingType = type;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is sent only after
            // the user confirms; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio214231.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than the three request codes pass through the switch without action but
            // still clear the pending fields.
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * There is no runtime write-settings check before API 23, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    /**
     * Opens the system screen where the user can let this package modify system settings, using
     * REQUEST_CODE_WRITE_SETTINGS; onActivityResult later picks up pendingType and pendingPosition
     * and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * canWriteSettings is checked again instead of relying on resultCode; when writing is now
     * allowed and a request is pending it moves on to requestRingtonePermission, otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode is the value passed to requestPermissions, 1 to 3; an empty grantResults array
     * counts as denied. pendingPosition still holds the row at this point, and it is cleared at
     * the end for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * One Toast is created lazily and reused, so showToast replaces its text and shows it again
     * instead of making a new toast for each message.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both start at the same fixed value and are replaced by applyThemeColors; activeColor tints
     * the playback controls, time and title and any mode that is on, inactiveColor the shuffle and
     * repeat buttons when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Chooses the control colors. White, which onCreate also passes, means no usable swatch:
     * activeColor then comes from the toolbar theme's text color when the theme attribute
     * resolves, and any other color is used directly. inactiveColor starts equal to activeColor
     * and is derived from it by ThemeUtils only when the toolbar theme resolves.
     */
    private void applyThemeColors(int swatchLightMutedColor) {
        if (swatchLightMutedColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = swatchLightMutedColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat buttons are first tinted as inactive; refreshIndicators right
        // after retints whichever mode is on, so it has to follow these calls.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        refreshIndicators();
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    /**
     * color -1 means no swatch color, leaving the bar's background as it was; textColor goes
     * through applyThemeColors in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores saved fields, then
     * obtains the playlist either right away from resources or through the playlist manager
     * service, whose answer arrives later in PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio214231_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
            // of one set on the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // Used without a null check, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needPlaylist = false;
        // Keys here mirror onSaveInstanceState. A restored gettingTrackInfoItem means a track-info
        // request was open, which marks the playlist as needed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                needPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also puts it back into statusText.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create; setupPlaylistView and onServiceConnected start track 0 only
        // while it is true.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day age limit, lowered to 0 when track info is showing or was being fetched; a fixed
        // playlist is built here from the four resource arrays with the stored modes and shown at
        // once.
        if (!Audio214231_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214231_track_types,
                    R.array.Audio214231_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L; // 1 day.
                if (showingTrackInfo || needPlaylist) maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio214231/playlist_691273_540217_214231";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio214231_track_files,
                        R.array.Audio214231_track_titles,
                        R.array.Audio214231_track_descriptions,
                        R.array.Audio214231_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // ownerClassName is set to this class's name before build, as expandPlaylist also
                // does.
                playlist = tracks.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio214231_track_types,
                        R.array.Audio214231_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio214231_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // First color pass with white, so activeColor comes from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(Color.WHITE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindingStarted is true once bindService has accepted a request, until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * The ringtone, notification and alarm flags start false, which keeps those entries out of the
     * row context menu and makes their handlers do nothing; both share flags start true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies next to the current time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Reads the player type, binds AudioService once, registers the three receivers that carry
     * service, ringtone and playlist-manager broadcasts, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingStarted blocks a second bindService while the first is still waiting for
        // onServiceConnected. onStop resets it.
        if (!serviceBound && !bindingStarted) {
            Intent intent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            // bindService returns false when the service cannot be bound, leaving bindingStarted
            // false so the next onStart tries again.
            bindingStarted = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when the field is null, and onStop unregisters and nulls
        // each one, so every start-stop cycle registers each once. On API 33 and later they are
        // registered as not exported, so broadcasts from other apps do not reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, intentFilter);
                }
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(setRingtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(playlistManagerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        }

        // audioService keeps its reference from an earlier binding until onDestroy, so after a
        // restart this can refresh the bar before onServiceConnected runs again; on the first
        // start it only disables the bar.
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio214231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that has not connected yet is also unbound, so the connection is released even if
        // onServiceConnected never ran.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again; a
        // null titleView also lets updateSeekBar take the title from the service, and a null
        // seekBar ends the progress loop.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current track, which setupPlaylistView
        // reads back to scroll the list.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * retainingInstance is set here while a non-configuration instance is being kept and cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The playlist manager may have finished while the activity was stopped. An expanded
        // playlist is expanded again. A saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio214231_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day.
            }
        }
    }

    /**
     * Cancels a running track-info task and stops the blink timer; audioService is dropped only
     * here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;
    }

    /**
     * Saves the track-info and title state that onCreate reads back. The dialog's scroll offset is
     * read from the live view only while the info dialog is showing; otherwise no offset is stored
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The share action is pinned to the action bar with its icon, or removed when shareMenuEnabled
     * is false. The refresh item stays only while needRefreshAction is set; refreshItem is kept so
     * the spinner can be attached, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem (R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner ();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entry that matches the stored modes;
     * SEQUENTIAL maps to shuffle off and any other shuffle mode to shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions; entries left unhandled, including both shuffle
     * entries after their mode is applied, are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text when the service is prepared and
            // the text is not the no_track placeholder, plus the URI for a remote item; otherwise
            // the local playlist's current item, and finally the app name.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingText.length() > 0) playingText += " ";
                        playingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to,
                            StringUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding; the spinner started by
                // expandPlaylist stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act only when a local playlist exists; without one they fall through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Dispatches row context-menu actions. The item id is the row position, set when
     * onCreateItemContextMenu adds the entries, and the group id picks the action; an id of -1
     * goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        int groupId = item.getGroupId();
        if (itemId != -1) {
            switch (groupId) {
                // Sound actions check write-settings first: if allowed, the storage-permission
                // step starts now, otherwise the settings screen opens and onActivityResult
                // continues with the same type and row. The action is consumed even when its flag
                // is off.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_RINGTONE,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE,
                                    itemId);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND,
                                    itemId);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_CODE_SET_ALARM_SOUND,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND,
                                    itemId);
                        }
                    }
                    handled = true;
                    break;
                // Shares the selected row's text rather than the playing track, falling back to
                // the app name when that text is empty; a missing playlist or item shows an error
                // toast instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String playingText = getNowPlayingText(audioItem);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to,
                                            StringUtils.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    handled = true;
                    break;
                // Stores the row's item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO then starts the fetch.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with the third download
                // argument and the AUTOPLAY extra both true for 11 and both false for 12; the
                // bound cache service is called directly, or AudioCacheService is started with the
                // DOWNLOAD action when it is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it this group does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both start the selected row through playTrack.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Groups 16 and 17 pause or stop only when the service plays this playlist and the
                // row is its current track; both first reset the start position and turn off
                // auto-play.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (fromPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean fromPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (fromPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // Group 18 resets the row: for the current track the service seeks to 0, and with
                // a bound cache service the cached size for the row's URI is set to 0; rows are
                // redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetItem = false;
                        boolean fromPlaylist =
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (fromPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            resetItem = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            resetItem = true;
                        }
                        if (resetItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Group 19 deletes the cached copy of the row's URI, directly or through an
                // AudioCacheService DELETE intent.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends by itself when playback stops; it also
     * ends when the service or the seek bar is gone.
     */
    private Runnable progressRunnable =
        new Runnable() {
            @Override
            public void run() {
                if (audioService == null) return;
                if (seekBar == null) return;

                int time = audioService.getCurrentPosition();
                // -1 is an unknown position; the label shows 0:00 and ProgressBar clamps the -1
                // progress to its minimum.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        };

    /**
     * Looks the view up once and caches it; setTotalTimeText does the same for the total time.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Checks for mounted external storage, a valid row and a non-live track, and refuses a
     * ringtone on a device without a phone radio; otherwise passes the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService, whose RINGTONE_SET or ERROR broadcast
     * goes to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        String media = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(media)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have names and anything else throws
     * IllegalArgumentException; setAsSound receives only those three from its callers.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Handles the controls bar. Play and pause go to the service as intents; previous and next go
     * to the service only while it plays this playlist, otherwise they just move the local
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, with the current
                    // index as TRACK_INDEX, or 0 when there is no playlist, and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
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
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and the broadcast handlers
     * can compare it with the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }
    private SeekBar seekBar;

    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the seek bar and
     * starts blinking when paused. It then reconciles playlists: an empty service gets this one
     * without auto-play, a matching one replaces the local playlist so both sides share one object
     * and the adapter shows it, and a different one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(sp)) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(sp);
                    }
                }
                // A pending auto-play starts track 0 once the service is known, then the flag is
                // cleared.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            refreshIndicators();
        }

        // Only the flag changes; audioService still points at the old instance until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Resets the bar and time label to zero, looking up the seek bar when it is not cached.
     */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar on every call. It is enabled only while the service plays this
     * playlist: max and progress then follow the service's duration and position, the progress
     * loop starts when playing, and user drags seek the service; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which
                    // happens after onStop or playTrack cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user changes seek; progress set by the runnable or by broadcasts
                        // does not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Needs both the timer and the time view; the view is set visible so a stop during the hidden
     * half of a blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the time view to the current blinkVisible value and flips it, making the time
     * flash while paused; the tick rate is up to BlinkTimer.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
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
    private String statusText;

    /**
     * True when Playlist.isExpandable accepts the track types and files arrays; then the playlist
     * goes through the manager's load, expand and save actions instead of being built in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
     * by expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.LOAD",
                null, this, Audio214231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }
    /**
     * Hands the manager an expander-built playlist with this screen's path, modes and owner
     * through its static setPlaylist, then starts EXPAND with the four resource array ids and asks
     * it to save afterwards; the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio214231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio214231/playlist_691273_540217_214231";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio214231_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio214231_track_files);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio214231_track_titles);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio214231_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio214231_track_types);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshSpinner();
    }
    /**
     * The current playlist is handed over through the static setter before the SAVE intent is
     * sent, so the manager has it when it handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.action.SAVE",
                null, this, Audio214231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Audio214231_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * File name under which the manager loads and saves the expandable playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio214231_playlist.json";
    /**
     * The three sound request codes double as permission request codes and differ from
     * REQUEST_CODE_WRITE_SETTINGS, which comes back through onActivityResult instead.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Context-menu group ids; onCreateItemContextMenu adds entries under them and
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;

    int appNameId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader playlistLoader;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * True when the refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts it then, and it is saved across recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text and scroll offset of the track-info dialog; onPrepareDialog fills the dialog from them
     * and onSaveInstanceState keeps them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is working, and saved
     * so a recreated activity knows a request was open.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose HTML fetch failed with code -3 or -1; a later info request for
     * that same URI skips the fetch and shows empty stream info. It is written from the fetch
     * callback's onError.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Creates the managed dialogs. Cancelling the progress dialog stops the fetch and removes the
     * dialog, so the next showDialog builds it anew. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both closing paths clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new
                        android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show. For the info dialog it fills every section from the trackInfo fields,
     * hiding the heading, line and text of any empty value; for the progress dialog it starts the
     * fetch for gettingTrackInfoItem, and each result path ends by removing the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (separator != null) separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out and the
                        // scroll view has its height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (separator != null) separator.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream details as HTML unless the URI is the last one that
                // failed; a null URI also skips the fetch and shows empty info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.ResultListener resultListener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Error types -3 and -1 keep the URL in lastBadHtml. All
                                // other types are ignored.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(resultListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // Other tracks read tags: assets through an AssetInfoTask on an opened
                    // descriptor, everything else through a StreamInfoTask on the URI; both report
                    // to this listener.
                    TrackInfoListener resultListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info leaves all four values null, and an empty or missing
                            // title falls back to the item's own title. The task fields are
                            // cleared here and the dialog swap is posted to handler.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset path, so folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder keeps the
                            // bare uri.
                            if (dir != null && !"".equals(dir)) path = dir + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch for: the progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the task fields at once and posts the dialog swap to the main thread: the progress
     * dialog is removed, the text filled, the scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoText(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is a shared marker compared by identity. It and null both mean
        // there are no stream statistics.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With stream details, a non-empty song title is placed under the item's title after a
            // blank line, and status, listener counts, peak, maximum and bitrate fill
            // trackInfoShoutcast line by line; status 0 reads offline, any other value online.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so those sections are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * On connect, keeps the cache service and asks it to load the "Audio214231_cache.dat" file; on
     * disconnect, clears cacheBound and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio214231_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts on service broadcasts only while the service plays this playlist, so broadcasts about
     * another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for any other string, and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button and zeroes the
                        // progress; Stopped resets the display and clears the title unless it
                        // reads no_track; Playing restarts the seek bar loop; Paused starts
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgressDisplay();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While stopped, a real title is replaced by
                    // an empty one: with statusText "Old", incoming "Song" leaves the title blank,
                    // while with statusText equal to no_track "Song" is shown.
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it is.
                    String errorText = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches this one.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.matches(serviceList)) playing = true;
        }
        return playing;
    }

    /**
     * Exactly one of the two buttons is visible: pause while playing and while the service plays
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the local one but keeps the
     * stored repeat and shuffle modes, is synced with the service and shown; a missing saved file
     * triggers expansion; only an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setils = false;
            if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setils is decided before playlist is replaced: true when the service has no
                // playlist or one matching the old local list. It can only be true with a non-null
                // audioService, which the later setPlaylist call relies on.
                if (audioService != null) {
                    setils = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode rmold = getRepeatMode();
                Playlist.ShuffleMode smold = getShuffleMode();
                Playlist pl = Audio214231_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmold;
                    playlist.shuffleMode = smold;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    refreshIndicators();
                    // A loaded playlist is saved right back; the expanded branch leaves this out
                    // because EXPAND was sent with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (setils) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    setils = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode rmold = getRepeatMode();
                Playlist.ShuffleMode smold = getShuffleMode();
                Playlist pl = Audio214231_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rmold;
                    playlist.shuffleMode = smold;
                    applyPlaylist(playlist);
                    setupPlaylistView();
                    refreshIndicators();
                    if (setils) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops on expansion even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app691273.Audio214231.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);
                    switch (resultStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as item and context-menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the row stored by saveListState in
     * the activity's own preferences, and runs a pending auto-play when the service is stopped, or
     * paused on a different playlist.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio214231);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean pl = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !pl)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Records the first fully visible row, 0 when none is, together with the playlist's playback
     * state name and current index; setupPlaylistView reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the ".AudioActivity" file, defaulting to SEQUENTIAL when the key is
     * missing; a stored name that is not a constant makes valueOf throw. The fallbacks to the
     * playlist, the service and SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                getClass().getPackage().getName() + ".AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                getClass().getPackage().getName() + ".AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Redraws both indicators from the stored modes; called after colors change and after a
     * playlist is applied or connected.
     */
    private void refreshIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the playlist cursor to index, then, if the adapter has an item there and the service
     * is known, hands the playlist to the service and sends a play intent with TRACK_INDEX.
     * titleView is cleared so updateSeekBar takes the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                // Without a bound service the same intent is used to bind; OR-ing keeps
                // bindingStarted true once any bind has been accepted.
                bindingStarted |= bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Syncs a new playlist instance with the service. When the service holds a different but
     * matching list, the current track is carried over into pl and the playback state copied; a
     * non-matching list leaves the service untouched and returns. Otherwise pl is handed to the
     * service with start position 0.
     */
    private void applyPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.reset();
                if (sp != pl) {
                    if (!sp.matches(pl)) {
                        return;
                    }
                    // The service list's index is used only when its item there is the service's
                    // current item; otherwise the current item is searched in pl by item, then by
                    // URI. Example: sp at index 3 while the service plays an item found at 5 in pl
                    // gives 5; not found at all gives -1, leaving pl's index unchanged.
                    int trackIndex = sp.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(sp.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = pl.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = pl.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before the menu exists there is no refreshItem, so the request is kept in refreshPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    // Whether the cached file for the given uri exists on disk.
    private boolean isCachedFileAvailable(String uri) {
        // The checks short-circuit, so getFilePath is only called with a bound service and a
        // non-empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with playback, off the main thread, and
     * redraws the rows afterwards when anything changed. The activity field must be set before
     * execute, as it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio214231 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags come from CacheSettings. A record marked downloaded is unmarked
                // unless caching is on and its file exists.
                boolean cheatCache = CacheSettings.isCacheEnabled();
                boolean autoResume = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceReady =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // sti is the service's current item only when the service plays this playlist,
                    // otherwise AudioItem.empty(), and currentlyPlaying compares each row against
                    // it.
                    AudioItem sti = serviceReady ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem st = activity.playlist.getItem(i);
                        if (st != null) {
                            String uri = st.uri;
                            boolean currentlyPlaying = st.isSameAs(sti);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem pi = activity.audioCacheService.getItem(uri);
                                if (pi.downloaded && !(cheatCache && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = pi.status;
                                // Queued records restart only with auto-download on and only for
                                // downloadable, non-live items; PLAYING or STREAMING records that
                                // are not the current track are reset to STOPPED.
                                if (autoResume && status == CacheItem.Status.QUEUED) {
                                    if (st.isDownloadable() && !st.type.isLiveStream()) {
                                        activity.audioCacheService.download(st.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING ) {
                                    if (!serviceReady || !currentlyPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record is then set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused; any other state leaves it alone.
                            if (serviceReady && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem st = activity.playlist.getItem(i);
                        if (st != null) {
                            String uri = st.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cheatCache && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a row's long-press menu, using the row position as each entry's id so
     * onContextItemSelected gets it back from getItemId. The info entry needs a non-null item, and
     * the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_GROUP_INFO, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray (R.array.activity_000_classes);
    }
}
