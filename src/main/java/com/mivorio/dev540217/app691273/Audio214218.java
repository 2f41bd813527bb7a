/*
 * Lists a fixed set of audio tracks and plays them through a bound AudioService, with play, pause,
 * seek, skip, shuffle and repeat controls. The playlist comes straight from resource arrays or,
 * when it is expandable, from a JSON file that Audio214218_PlaylistManager loads, expands and
 * saves. The manager reports back by broadcasts, and the receiver replaces the playlist field with
 * the result. Most actions first check that the service plays a playlist matching ours. onStart
 * binds the service and registers the receivers and onStop undoes both, so broadcasts update the
 * screen only between those two calls.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest.permission;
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
import java.util.concurrent.TimeUnit;

/**
 * Activity for internet radio
 */
public class Audio214218
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the string "material".
     */
    private static MivorioActivity.ActivityHelper sParentHelper = new MivorioActivity.ActivityHelper();
    private static boolean sFirstRun = true;
    /**
     * The activity's own copy of the playlist, null until built from resources in onCreate or
     * delivered by the playlist manager. onServiceConnected may replace it with the service's
     * matching copy, after which both sides share one object with one current index and one
     * playback state.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Background color for the music controls bar, set from onToolbarSwatchReady when it reports a
     * color other than -1.
     */
    private int toolbarColor;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with pendingRingtoneType, remembers a sound request across the permission dialogs
     * and the settings screen; -1 means nothing is pending. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, the same values used as context menu groups and as permission request
     * codes.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track, not a RingtoneManager type: every caller
     * stores an item index here, and onRequestPermissionsResult later passes it as the first
     * argument of setRingtoneForItem.
     */
    private int pendingRingtoneType = -1;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide when a stopped player
     * should clear the title.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled or active controls; applyThemeColors replaces this starting value with a
     * color from the toolbar theme or the swatch highlight.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart and playTrackAt from binding twice, and onStop unbinds when
     * either one is set.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called and left set after the connection arrives; only onStop
     * clears it, so it means a bind is outstanding rather than still in progress.
     */
    private boolean serviceBinding;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; with the values set here, only the track info and share
     * entries appear.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share item is pinned as an action; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionShown = true;
    /**
     * Flipped by each blink tick. Its value tells what the next tick will set, so a tick that
     * makes the time visible is followed by one that hides it.
     */
    private boolean blinkVisible;
    /**
     * Whether the playlist is loaded from and saved to JSON through the playlist manager instead
     * of being built directly from resource arrays. It is decided in onCreate, carried across
     * recreation, and read by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts playback at track 0 and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item whose action view is swapped for a spinner. It is null before the
     * menu exists, or when onCreateOptionsMenu removed the item because refreshNeeded was false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the menu exists, so that onCreateOptionsMenu
     * can start it later; the flag is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Created together with the activity, so it runs posted work on the main thread. Task
     * callbacks post through it before they dismiss dialogs or change the fields those dialogs
     * show.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when the player service connects and cleared in onDestroy. Most methods test this field
     * for null rather than checking serviceBound.
     */
    private AudioService service;
    /**
     * When the player service connects, reconciles the activity's playlist with the service's,
     * then syncs the seek bar, the blink timer and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type would throw ClassCastException here.
            service = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
            serviceBound = true;
            // Runs after service is assigned, because setupSeekBar reads the service state and
            // disables the bar while service is null.
            setupSeekBar();

            // If paused, start blinking the elapsed time.
            if (service.getState() == AudioService.PlaybackState.Paused)
            {
                // The blink timer flashes the elapsed time so a paused track is easy to spot; the
                // Stopped, Preparing and Playing broadcasts stop it again.
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            if (playlist != null && service != null)
            {
                Playlist current = service.getPlaylist();
                // A missing or empty service playlist is replaced by ours. Start position 0 and
                // autoplay off load it without starting playback.
                if (current == null || current.size() == 0)
                {
                    // there's no current playlist, so give it ours.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                }
                else
                {
                    // If the service already has our playlist, use its copy.
                    if (playlist.matches(current))
                    {
                        // Adopting the service's object keeps its current index and playback state
                        // visible here, and the adapter is pointed at the same object so the rows
                        // follow what the service advances. A service playing a different,
                        // non-matching playlist is left alone.
                        playlist = current;
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // Start from the first track if a refresh was pending.
                if (pendingRefresh)
                {
                    // playTrackAt hands our playlist to the service and sends the play intent for
                    // track 0.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read before they look at the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Stores the cache service once it connects and has it load this screen's cache file; on
     * disconnect it also drops playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio214218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A disconnected cache service also clears the playlist loader reference.
            playlistLoader = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    /**
     * Each run toggles the elapsed-time view between visible and invisible. How often it runs is
     * left to BlinkTimer, which is started on pause and stopped in the other playback states.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that comes
                // before the first time update does nothing.
                if (currentTimeView != null)
                {
                    // just toggle the visibility of the current time indicator.
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    /**
     * Track info dialog state. These fields are filled by showTrackInfo or by the non-stream
     * TrackInfoListener and read by onPrepareDialog when dialog 2 is prepared. They are saved to
     * and restored from the instance state, so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is cleared when a
     * result arrives, when the fetch is cancelled or when the activity is destroyed. It is saved
     * as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while dialog 2 is meant to be showing. Its OK button and cancel clear it, and it gates
     * both filling the dialog and saving the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status lookup returned nothing; such a stream is not
     * queried again. The field is volatile, so a write from the fetch callback's thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Passed to StringUtils.getAppName when a share text has nothing better to show; -1 is the
     * only value it gets in this class.
     */
    int fallbackTitleRes = -1;
    
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    
    /**
     * Asks the playlist manager service to load the playlist JSON file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which is only
     * registered between onStart and onStop. maxage is in milliseconds and goes to the manager
     * unchanged.
     */
    private void loadPlaylist (long maxage)
    {
        // Load the playlist from the JSON file.
        Intent loadIntent = new Intent("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.LOAD", null,
            Audio214218.this, Audio214218_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME",
            "Audio214218_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxage);
        startService(loadIntent);
    }
    
    
    /**
     * Builds the share text for one item, returning "" for a null item or one with neither title
     * nor URI so the caller can fall back to the app name. For title "Song", artist "Ann" and year
     * "1999" the inner text is "Song (Ann, 1999)"; a remote item also gets a space and its URI.
     * The result is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText (AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            nowPlayingText = item.title;
            // With a title, the details go in parentheses in artist, album, year order with ", "
            // between the ones present; album "Live" alone gives "Song (Live)".
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // No parentheses are added when artist, album and year are all empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title the URI takes its place; a null or empty URI leaves the text
                // empty.
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = "";
                }
            }
        }
        // An empty text stays empty, so the caller's fallback applies.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }
    
    
    /**
     * Shows dialog 2 for a live stream, given the status info from HtmlFetchTask,
     * ShoutcastInfo.empty() or null. The task and the pending item are cleared at once on the
     * calling thread. The dialog work is posted to uiHandler because it dismisses progress dialog
     * 3 and fills the fields that onPrepareDialog reads.
     */
    private void showTrackInfo (final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        
        if (uiHandler != null)
        {
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Removing dialog 3 dismisses the spinner and discards it, so the next
                        // info request builds a fresh one.
                        removeDialog(3);
                        
                        String sep = System.getProperty("line.separator");
                        
                        // show the streaming info, if any.
                        if (info != null && info != ShoutcastInfo.empty())
                        {
                            // Reached only for a real info object; null, or the very
                            // ShoutcastInfo.empty() object, takes the else branch with no status
                            // section. A song title goes two line breaks below the stream's own
                            // title.
                            if (info.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            ShoutcastInfo si = info;
                            // Five lines joined by the platform line separator: online or offline
                            // depending on whether status is non-zero, then current and unique
                            // listeners, peak listeners, max listeners and bitrate, each formatted
                            // by its own string resource.
                            trackInfoShoutcast = (si.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners)}) + sep + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(si.peakListeners)}) + sep + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(si.maxListeners)}) + sep + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(si.bitrate)});
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Streams have no artist, album or year, so these are blanked and
                        // onPrepareDialog hides their rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        
                        // show the item's description.
                        trackInfoDescription = item.description;
                        
                        // A newly shown dialog starts at the top; only a restored dialog keeps a
                        // saved scroll offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        
                        showDialog(2);
                        
                        isNewErrorHtml(item.uri); //check for new item.
                    }
                }
            );
        }
    }
    
    
    /**
     * Applies a shuffle mode to our playlist and to the service's, redraws the indicator, saves
     * the mode and shows the optional message. The toast parameter is message text, and it shadows
     * the Toast field that showToast uses.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toast)
    {
        // Update the playlist shuffle mode in our copy.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles at once; switching to SEQUENTIAL only changes the
                // flag here.
                playlist.shuffle();
            }
        }
        
        // Set it in the service. (don't shuffle the service's copy again if it is ours)
        Playlist servicePlaylist = null;
        if (service != null)
        {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds our own object, that object was just shuffled above, so
                // hasSameOrder holds and it is not shuffled a second time. An unrelated service
                // playlist gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        // Update the indicator.
        updateShuffleIndicator(mode);
        
        // Save the new mode in preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE. getShuffleMode reads it back with
                // valueOf, which throws on a stored name that is not an enum constant. commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Show the toast, if any.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }
    
    
    /**
     * Shows the shuffle state on the indicator. SHUFFLE only re-tints the current icon with
     * activeColor, while SEQUENTIAL and any other mode reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode)
    {
        // Update the indicator.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    
    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon, both
     * tinted with activeColor; OFF and any other mode use the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeat)
    {
        // Update the indicator.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeat)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the SRC_IN tint on the next
                    // line is the one that shows.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    
    /**
     * Works like setShuffleMode, but the service is told through setRepeatMode. The mode is saved
     * under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toast)
    {
        // Set the repeat mode in the service.
        if (service != null)
        {
            service.setRepeatMode(mode);
        }
        
        // Update the playlist in our copy.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        // Update the indicator.
        updateRepeatIndicator(mode);
        
        // Save the new mode in preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Show the toast, if any.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }
    
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog (String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    
    /**
     * First step of the sound permission chain on API 23 and up. It records the request, explains
     * why it is needed and, on OK, opens the system write-settings screen with request code 50,
     * which onActivityResult handles. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission (int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        String permissionRequestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // Positive button clicked, open the system settings to grant the permission.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        grantIntent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                        startActivityForResult(grantIntent, 50);
                        break;
                    
                    // Negative button clicked, clear the pending setting.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // They just skipped the dialog somehow. Clear the pending
                // request & type.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(permissionRequestMessage, dialogListener, cancelListener);
    }
    
    
    /**
     * Below API 23, write-settings access comes with the install, so the method returns true
     * without asking.
     */
    private boolean canWriteSettings ()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 the user grants this per app in system settings, and
            // Settings.System.canWrite reports the current grant.
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    
    /**
     * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having one.
     */
    private boolean hasPhoneRadio ()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            result = false;
        }
        return result;
    }
    
    
    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
     * null or empty messages are ignored.
     */
    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    
    /**
     * Final step of the sound chain, run once permissions are in place. It shows a toast and stops
     * when external storage is not mounted, there is no playlist, the index is invalid or the item
     * is a live stream. It also stops when a ringtone is requested on a device without a phone
     * radio. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForItem (int itemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, and callers pass only those three.
                        Toast.makeText(
                            Audio214218.this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only TYPE_RINGTONE is refused.
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                Audio214218.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else
                        {
                            // The request goes to SetRingtoneService as extras, and its result
                            // comes back as a broadcast to SetRingtoneReceiver, which is
                            // registered in onStart.
                            Intent ringtoneIntent = new Intent(Audio214218.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio214218.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(Audio214218.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(
                Audio214218.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }
    
    
    /**
     * Picks the active tint and derives the inactive one, then recolors the transport buttons and
     * the title and time texts with the active tint and both mode indicators with the inactive
     * tint. A highlight of -1 means use the text color of the toolbar theme; if that attribute
     * resolves to 0, the previous activeColor stays.
     */
    private void applyThemeColors (int highlight)
    {
        // Without a given highlight color, take it from the toolbar theme.
        if (highlight == -1)
        {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                // Text color taken from a context wrapped in the toolbar theme.
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
            }
        }
        else {
            activeColor = highlight;
        }
        
        // Controls that are not active use the toolbar theme's secondary color.
        inactiveColor = activeColor;
        // If the toolbar theme attribute resolves to 0, the inactive tint stays equal to the
        // active one set just above.
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            // getInactiveColor derives the off color from the toolbar-themed context and the
            // active color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, res), activeColor);
        }
        
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // The mode indicators get inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator apply activeColor when a mode is on.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }
    
    
    /**
     * Starts playback of our playlist at index. It marks that index current in our copy, hands the
     * playlist to the service and sends a play intent carrying TRACK_INDEX. Nothing is sent when
     * the adapter has no item there or the service is not yet connected, although the current
     * index has already moved. trackList must be set, which onCreate does.
     */
    private void playTrackAt (int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        AudioItem item = null;
        // The item is read through the adapter, so an index the adapter does not hold stops here
        // without a play intent.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null)
        {
            if (service != null)
            {
                service.setPlaylist(playlist);
                // Start position 0 and autoplay off; the play intent below is what actually starts
                // the track.
                service.startPosition = 0;
                service.setAutoPlay(false);
                
                // create the service start intent, then start the player
                Intent intent = new Intent(service.getPlayAction(), null, Audio214218.this,
                    service.getClass()
                );
                intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                    index
                );
                startService(intent);
                
                // look the title view up again on the next update.
                titleView = null;
                
                // Binding here covers a play request made before onStart's bind has completed.
                // Otherwise the seek bar is refreshed at once, and the titleView cleared above
                // makes setupSeekBar reload the title from the service.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }
    
    
    /**
     * Keeps one of play and pause visible. A playing service counts only when it plays our
     * playlist, so playback started from another playlist leaves play showing here.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        // Only show the pause button while our own playlist is playing.
        if (playing)
        {
            playing = isPlayingOurPlaylist();
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * True only when the service is connected, we have a playlist and Playlist.matches accepts the
     * service's playlist; many actions use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingOurPlaylist ()
    {
        boolean result = false;
        
        if (service != null && playlist != null)
        {
            result = playlist.matches(service.getPlaylist());
        }
        
        return result;
    }
    
    
    /**
     * True for a non-null URL other than lastBadHtml, that is, a stream not already known to
     * return no status; a null URL gives false.
     */
    private boolean isNewErrorHtml (String url)
    {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml))
        {
            result = true;
        }
        return result;
    }
    
    
    /**
     * Checks whether the cache service's file path for the URI exists on disk. It returns false
     * without a cache service or with a null or empty URI, so no File is built from a missing
     * path.
     */
    private boolean cachedFileExists (String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }
    
    
    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it is on.
     */
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        // Without a service or a new playlist, nothing changes.
        if (service != null && newPlaylist != null)
        {
            Playlist current = service.getPlaylist();
            if (current != null)
            {
                Playlist.reset();
                // The same object needs no index mapping; only the playback state below is copied.
                if (current != newPlaylist)
                {
                    // The service plays another playlist; only take over
                    // if it holds the same tracks as the new one.
                    if (!current.matches(newPlaylist))
                    {
                        // Returning before setPlaylist leaves a service that plays unrelated
                        // tracks untouched.
                        return;
                    }
                    // The service's index is reused only if it still points at the item the
                    // service is playing. Example: index 4, whose item equals the service's
                    // current item, stays 4. Otherwise the item is searched in the new playlist,
                    // first as an item and then by URI, giving -1 if it is absent.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), service.getCurrentItem()))
                    {
                        // Find the current track in the new playlist.
                        AudioItem item = service.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = service.getState();
            }
            // With no service playlist the new one is simply handed over, with no mapping.
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }
    
    
    /**
     * Syncs the seek bar with the service. The bar is disabled when the service is missing or
     * plays another playlist; otherwise it spans the track duration and shows its position. The
     * view is looked up on each call because onStop clears the field, and the change listener is
     * set again each time.
     */
    private void setupSeekBar ()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // If there is no current service or service is not playing
            // our playlist, just disable it. Nothing more to do.
            if (service == null || !isPlayingOurPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            
            // If a track is loaded, show its position and duration.
            if (service.isPrepared())
            {
                // Set the range to the track duration.
                seekBar.setMax(service.getDuration());
                
                // titleView is null on first use, after playTrackAt and after onStop, which are
                // the times the title has to be read from the service.
                if (titleView == null)
                {
                    setTitleText(service.getNowPlayingText());
                }
                int position = service.getCurrentPosition();
                // -1 means the service has no position yet, which is shown as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = service.getDuration();
                if (total != -1)
                {
                    setTotalTimeText(TimeFormatter.format(total));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                // The one-second updater starts only while playing, so a paused bar stays still;
                // the Playing broadcast calls this method again to restart it.
                if (service.isPlaying())
                {
                    // Only start updating if we're currently playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            
            // Listen for changes to the seek bar so we can move the player
            // to a new position when the user moves things.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {
                    // Do nothing here.
                }
                
                
                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {
                    // Do nothing here.
                }
                
                
                // Only drags made by the user seek, and only on our playlist; the time text
                // follows the thumb either way. setProgress calls from code pass fromUser false,
                // so the updater never feeds back into seekTo.
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && service != null)
                    {
                        if (isPlayingOurPlaylist())
                        {
                            service.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            
            // set the initial state of the play & pause buttons.
            updatePlayPauseButtons(service.isPlaying());
        }
    }
    
    
    /**
     * Moves the seek bar and the elapsed time about once a second. It reposts itself only while
     * the service is playing and stops once seekBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            if (service != null)
            {
                if (seekBar != null)
                {
                    int position = service.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // no current position.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying())
                    {
                        // Only continue updating if we're still playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    
    /**
     * The three text setters look their view up once and cache it; when the view is missing they
     * skip the update.
     */
    private void setTotalTimeText (String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }
    
    
    private void setCurrentTimeText (String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
    
    
    /**
     * statusText is stored before the view check, so the text survives recreation even when the
     * title view is absent.
     */
    private void setTitleText (String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName ()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, save it to JSON
     * and report PLAYLIST_EXPANDED or an ERROR broadcast. A partly built playlist carrying path,
     * modes and owner goes through the static setCurrentPlaylist before the service starts. The
     * refresh spinner runs until one of those broadcasts stops it.
     */
    private void expandPlaylist ()
    {
        // Create the playlist to be used by the service.
        Intent expandService = new Intent("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio214218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio214218.this);
        expander.path = "Audio214218/playlist_691273_540217_214218";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio214218.this.getClass().getName();
        Audio214218_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The four resource array IDs and the file name travel in the intent; the manager reads
        // the arrays and writes the file, not this activity.
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214218_track_files);
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214218_track_titles);
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214218_track_descriptions);
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214218_track_types);
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214218_playlist.json");
        expandService.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);
        
        // show the refresh progress while expanding.
        startRefreshAnimation();
    }
    
    
    /**
     * Shows the current playlist in the list. It creates the adapter on first use and otherwise
     * swaps the adapter's playlist, then scrolls to the row saved by savePlaylistState. A pending
     * refresh then starts track 0 if the service is stopped, or if it is paused on a playlist
     * other than ours.
     */
    private void refreshTrackList ()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                // The activity is passed three times because it is the Context and also implements
                // both the item click and the context menu listener interfaces.
                trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio214218)
                );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences uses this activity's own file, which is separate from the named file
            // holding the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex defaults to 0, the top row, when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
    
            // Now if we have had a pending refresh, it's time to do
            // something. We refresh and start playing if we're not already
            // playing it.
            if (pendingRefresh && playlist != null && service != null)
            {
                boolean isServiceSame = playlist.matches(service.getPlaylist());
                // A service that is playing, or paused on our playlist, is not interrupted;
                // pendingRefresh is cleared either way.
                if (service.isStopped() || (service.isPaused() && !isServiceSame))
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }
    
    
    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE, defaulting to SEQUENTIAL. Enum valueOf
     * never returns null and throws on an unknown name, so the playlist and service fallbacks
     * below run only if getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode mode = null;
        
        // First try to get an explicit mode from preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        // If still not specified, try local playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (service != null)
            {
                // If no local playlist, try to get it from the service.
                mode = service.getShuffleMode();
            }
            else
            {
                // O.K., default to sequential.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Same lookup for REPEAT_MODE with OFF as the default; the same valueOf rules decide when the
     * fallbacks run.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode mode = null;
        
        // First try to get an explicit mode from preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        // If still not specified, try local playlist.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (service != null)
            {
                // If no local playlist, try to get it from the service.
                mode = service.getRepeatMode();
            }
            else
            {
                // O.K., default to off.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    
    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. Nothing is saved without a layout manager.
     */
    private void savePlaylistState ()
    {
        // Remember which track is at the top of the list.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    
    /**
     * Replaces the refresh item's action view with an indeterminate ProgressBar. Before the menu
     * exists, the request is held in progressStartPending.
     */
    private void startRefreshAnimation ()
    {
        // if the menu is already created, start the progress bar immediately.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressStartPending = false;
        }
        else
        {
            // the menu is not ready, flag it for when it is.
            progressStartPending = true;
        }
    }
    
    
    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from starting a spinner for a refresh
     * that has already ended.
     */
    private void stopRefreshAnimation ()
    {
        // stop the progress bar if the refresh icon exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // make sure we don't do it later when it is visible.
        progressStartPending = false;
    }
    
    
    /**
     * Hands our playlist to the manager through the static setter, which has to happen before the
     * SAVE intent is sent, then asks the manager to write the JSON file. Its PLAYLIST_SAVED
     * broadcast needs no action.
     */
    private void savePlaylist ()
    {
        // Save the playlist to the JSON file.
        Intent intent = new Intent(
            "com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.action.SAVE", null,
            this, Audio214218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214218_playlist.json");
        Audio214218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    
    /**
     * A tapped row is played; negative positions are ignored.
     */
    @Override
    public final void onItemClick (int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    
    /**
     * Builds a row's context menu. The group ID picks the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item ID carries the row position, which
     * onContextItemSelected reads back as the item index. Rows out of range get no entries.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        // Set up the context menu.
        AudioItem selectedItem = null;
        boolean isInRange = false;
        if (playlist != null)
        {
            isInRange = playlist.isValidIndex(position);
            if (isInRange)
            {
                selectedItem = playlist.getItem(position);
            }
        }
        if (isInRange)
        {
            if (selectedItem != null)
            {
                // Track info needs an item, so it is offered only when the row resolves to one.
                menu.setHeaderTitle(selectedItem.title);
                // track info
                menu.add(6,
                    position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneForItem.
            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int itemType)
    {
        String typeName;
        switch (itemType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
        return typeName;
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Audio214218_activity_title);
    }
    
    
    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }
    
    
    @Override
    protected boolean isParentReachable ()
    {
        return sParentHelper.isReachable(this, "material");
    }
    
    
    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED starts a new expansion and SAVED reloads the JSON with a
     * 24-hour max age. Any other status does nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio214218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.HOURS.toMillis(24));
            }
        }

    }
    
    
    /**
     * Class names of possible parent screens come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }
    
    
    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }
    
    
    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone,
     * notification and alarm, while pendingRingtoneType holds the item index. The pending request
     * is cleared after every result, granted or not, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial here.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    
    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted, the chain moves on to the storage
     * permission step; otherwise the pending request is dropped. Every code also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // See if we have permission to write settings now.
                if (canWriteSettings())
                {
                    // See if they had a pending request.
                    if (pendingRequestCode != -1 &&
                        pendingRingtoneType != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    // Clear the pending request & ringtone type if we don't have
                    // permission.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * Second step of the sound chain, which needs WRITE_EXTERNAL_STORAGE. Without it, an
     * explanation dialog comes first when the platform asks for a rationale, and the request uses
     * the pending code so onRequestPermissionsResult can map it back to a type. With it, the sound
     * is set at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission (int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // See if we should explain why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                Audio214218.this,
                permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the request before asking again.
                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Positive button clicked, request permission.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than requestCode because this listener
                                // runs later; the field holds the same value unless another
                                // request has replaced it in the meantime.
                                ActivityCompat.requestPermissions(
                                    Audio214218.this,
                                    new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            
                            // Negative button clicked, clear the pending setting.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // They just skipped the dialog somehow. Clear the pending
                        // request & type.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(permissionRequestMessage, dialogListener, cancelListener);
            }
            else
            {
                // Just request permission.
                ActivityCompat.requestPermissions(
                    Audio214218.this,
                    new String[]{
                        permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission was already granted. Set the type immediately.
            switch (requestCode)
            {
                case 1:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    
    /**
     * Runs context menu choices, where the item ID is the row index set in onCreateItemContextMenu
     * and the group ID is the action. An item ID of -1, or a group not listed here, goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean handled = true;
        
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            switch (item.getGroupId())
            {
                // ringtone
                case 1:
                    // Each sound type checks write-settings access first: with it, the storage
                    // permission step runs next; without it, the settings screen is offered first.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                
                // notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                
                // alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                
                // share
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null)
                            {
                                // Share text for the chosen row; when it comes back empty, the app
                                // name is used instead.
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,
                                        StringUtils.getAppName(this, fallbackTitleRes));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(Audio214218.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio214218.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                
                // track info
                case 6:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null)
                        {
                            track.type.isLiveStream();
                            // Recording the item and showing dialog 3 is what starts the fetch:
                            // onPrepareDialog for dialog 3 reads gettingTrackInfo and launches the
                            // task that fits the item.
                            gettingTrackInfo = track;
                            showDialog(3);
                        }
                    }
                    break;
                
                // download without playing
                case 12:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null)
                        {
                            // Live streams and items that cannot be downloaded are skipped without
                            // a message. A bound cache service downloads directly; otherwise an
                            // intent starts AudioCacheService with autoplay off.
                            if (track.isDownloadable() && !track.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(track.uri, false, false);
                                }
                                else
                                {
                                    // The DOWNLOAD intent carries the URI and the autoplay flag
                                    // for the case where the cache service is not bound.
                                    Intent downloadIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                
                // download and play
                case 11:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null)
                        {
                            // Same as the case above, but with autoplay on.
                            if (track.isDownloadable() && !track.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(track.uri, false, true);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                
                // delete the cached file
                case 19:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null)
                        {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carrying the URI starts the service.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(track.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI",
                                    track.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                
                // cancel the download
                case 13:
                    // Cancelling needs a bound cache service; without one, this does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                
                // play
                case 14:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                
                // pause
                case 16:
                    // Pause and stop act only when the service plays our playlist and the row is
                    // its current track; a menu on any other row does nothing.
                    if (service != null && playlist != null && playlist.matches(service.getPlaylist()))
                    {
                        // If we're playing our playlist and context-menu'd on the current
                        // track, pause the player.
                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            
                            Intent pauseIntent = new Intent(service.getPauseAction(),
                                null, Audio214218.this, service.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                
                // stop
                case 17:
                    if (service != null && playlist != null)
                    {
                        // If we're playing our playlist and context-menu'd on the current
                        // track, stop the player.
                        if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            
                            Intent stopIntent = new Intent(service.getStopAction(),
                                null, Audio214218.this, service.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                
                // rewind to the start
                case 18:
                {
                    // Rewind seeks to 0 only on the current track of our playlist. In either case
                    // the cache service then records size 0 for that URI and the rows are redrawn.
                    // Without a cache service, on any row but the current one, nothing changes.
                    boolean playlistChanged = false;
                    if (service != null && playlist != null)
                    {
                        // If we're playing our playlist and context-menu'd on the current
                        // track, seek the player back to the start.
                        if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            service.startPosition = 0;
                            service.setAutoPlay(false);
                            
                            service.seekTo(0);
                            playlistChanged = true;
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                        }
                        if (!playlistChanged && cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    
    /**
     * Handles the transport and mode buttons wired in onCreate; play, pause and stop do nothing
     * until the service is connected.
     */
    @Override
    public void onClick (View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (service != null)
                    {
                        // Play hands our playlist to the service and starts its current index, or
                        // 0 without a playlist, so pressing play here takes over from any other
                        // playlist.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                        
                        // create the service start intent, then start the player
                        Intent playIntent = new Intent(service.getPlayAction(), null,
                            Audio214218.this, service.getClass());
                        playIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0)
                        );
                        playIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE",
                            0
                        );
                        startService(playIntent);
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                
                case R.id.pause:
                    if (service != null)
                    {
                        Intent pauseIntent = new Intent(
                            service.getPauseAction(), null, Audio214218.this,
                            service.getClass());
                        startService(pauseIntent);
                    }
                    break;
                
                case R.id.stop:
                    if (service != null)
                    {
                        Intent stopIntent = new Intent(
                            service.getStopAction(), null, Audio214218.this,
                            service.getClass());
                        startService(stopIntent);
                    }
                    break;
                
                case R.id.next:
                    // isPlayingOurPlaylist being true implies that service is non-null. Otherwise,
                    // next only moves our own playlist's current index and redraws the rows,
                    // without starting playback.
                    if (isPlayingOurPlaylist())
                    {
                        Intent nextIntent = new Intent(
                            service.getNextAction(), null, Audio214218.this,
                            service.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // The rows are redrawn to show the new current track; no intent reaches
                        // the service on this path.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio214218.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                
                case R.id.prev:
                    if (isPlayingOurPlaylist())
                    {
                        Intent prevIntent = new Intent(
                            service.getPreviousAction(), null, Audio214218.this,
                            service.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio214218.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                
                case R.id.indicator_shuffle:
                {
                    String toast;
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // counts as on.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        toast = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        toast = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(mode, toast);
                    break;
                }
                
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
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
                    break;
            }
        }
    }
    
    
    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }
    
    
    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }
    
    
    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }
    
    
    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }
    
    
    /**
     * Sets up the controls and the list, restores dialog and refresh state from
     * savedInstanceState, then picks the playlist source. Playback state comes later, once onStart
     * binds the service.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio214218_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With an inflated ID of -1 (View.NO_ID), the inflated controls keep the ID from their
            // own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, which
        // lets it skip some relayouts.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        
        boolean dialogCreatePending = false;
        
        // Restore the previous state, if any.
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was running, which also rules out the
            // 24-hour reload below.
            if (gettingTrackInfo != null)
            {
                dialogCreatePending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // A recreated activity never inherits a pending refresh.
        pendingRefresh = false;
        
        // When the manager is idle, this chooses the source: expandable playlists are loaded from
        // JSON asynchronously, and any other playlist is built from the four resource arrays right
        // here and shown at once.
        if (!Audio214218_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from JSON instead of
            // being built from the array of files.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio214218_track_types,
                R.array.Audio214218_track_files
            );
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu for an expandable playlist.
                refreshNeeded = true;
                // Update the playlist if it is > 24 hours old and the
                // track info dialog is neither displayed nor waiting to be displayed.
                loadPlaylist((!showingTrackInfo && (!dialogCreatePending)) ? TimeUnit.HOURS.toMillis(24) : 0);
                
            }
            else
            {
                // Path, modes and owner match the values expandPlaylist uses, so both sources give
                // playlists with the same settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio214218.this);
                expander.path = "Audio214218/playlist_691273_540217_214218";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio214218_track_files,
                    R.array.Audio214218_track_titles,
                    R.array.Audio214218_track_descriptions,
                    R.array.Audio214218_track_types
                );
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = Audio214218.this.getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        }
        else
        {
            // The manager is still busy, for example after a rotation, and its broadcast will
            // deliver the playlist once onStart registers the receiver. Only a fresh start
            // recomputes expandability, because saved state already carries it.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio214218_track_types,
                    R.array.Audio214218_track_files);
            }
            if (Audio214218_PlaylistManager.isExpanding(this))
            {
                // Resumes the spinner for an expansion that is still running.
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // set the initial colors from the toolbar theme.
        applyThemeColors(-1);
    }
    
    
    /**
     * Managed dialogs. Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog;
     * its OK and cancel clear showingTrackInfo so it is not saved or restored. Dialog 3 is the
     * indeterminate progress shown during a fetch, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            // track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            
            // getting track info
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // Removing dialog 3 discards it, so the next request builds a new one.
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
    
    
    /**
     * For dialog 2, fills the title and shows each of the artist, album, year, status and
     * description sections, with its heading and divider, only when its text is non-empty. For
     * dialog 3, starts the fetch for gettingTrackInfo, or posts the dialog's removal when there is
     * no item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        boolean hasInfo;
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Set the title text.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    // Set the artist text & heading (if there is any).
                    View hdg = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    hasInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasInfo)
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    // Set the album text & heading (if there is any).
                    hdg = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    hasInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasInfo)
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    // Set the year text & heading (if there is any).
                    hdg = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    hasInfo = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasInfo)
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    // Set the shoutcast text & heading (if there is any).
                    hdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    hasInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasInfo)
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    
                    // Set the description text & heading (if there is any).
                    hdg = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    hasInfo = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasInfo)
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            
                            // Scroll the description back into its saved position.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView scrollTarget = scrollView;
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; before layout there is no content height to scroll
                                // through.
                                scrollTarget.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollTarget.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (hdg != null)
                        {
                            hdg.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem trackInfoItem = gettingTrackInfo;
            if (trackInfoItem != null)
            {
                // Live streams are looked up with HtmlFetchTask unless their URI has already
                // failed, in which case the dialog opens without status data.
                if (trackInfoItem.type.isLiveStream())
                {
                    if (isNewErrorHtml(trackInfoItem.uri))
                    {
                        gettingTrackInfo = trackInfoItem;
                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult (ShoutcastInfo info)
                            {
                                // Remember a stream without status data so it isn't requested again.
                                if (info == null || info == ShoutcastInfo.empty())
                                {
                                    // Remembering the failed URI makes isNewErrorHtml return false
                                    // for it next time.
                                    lastBadHtml = trackInfoItem.uri;
                                }
                                showTrackInfo(trackInfoItem, info);
                            }

                            @Override
                            public void onError (String url, int code)
                            {
                                // Any fetch error is handled like an empty result, so the URI is
                                // marked as failed and the dialog still opens.
                                onResult(null);
                            }
                        };
                        // The task is kept in trackInfoTask so that cancelling the progress dialog
                        // can stop it.
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                    else
                    {
                        // This stream already failed; show what we have.
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Other items use a TrackInfoListener: assets go through AssetInfoTask, and
                    // any other item goes through StreamInfoTask with its URI.
                    gettingTrackInfo = trackInfoItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo (TrackInfo info)
                        {
                            // A null info leaves all four values null, so the title falls back to
                            // the item's own title and the other rows hide.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened through the AssetManager instead of by URI.
                    if (trackInfoItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            String assetPath = trackInfoItem.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(trackInfoItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the spinner is removed.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    
    /**
     * Checks the submenu entries that match the current saved modes; a repeat mode outside the
     * three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Check the shuffle & repeat sub-menu items that match the current modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        
        boolean hasIt;
        MenuItem subItem;
        Playlist.ShuffleMode mode;
        
        // Check the item that matches the current shuffle mode.
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                mode = getShuffleMode();
                hasIt = mode == Playlist.ShuffleMode.SEQUENTIAL;
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                subItem = subMenu.findItem(hasIt ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        
        // Check the item that matches the current repeat mode.
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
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
                subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    /**
     * Inflates the options menu, pins or removes share, and keeps refresh only when refreshNeeded
     * is set, starting a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        
        // Build the options menu, with share & refresh actions if necessary.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    
    /**
     * Handles the toolbar items. Share builds its text from the service when a track is prepared,
     * otherwise from our current item, and falls back to the app name when both give nothing.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String nowPlayingText = "";
                    if (service != null && service.isPrepared())
                    {
                        String title = service.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                        AudioItem nowPlaying = service.getCurrentItem();
                        if (nowPlaying != null && nowPlaying.isRemote())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += nowPlaying.uri;
                        }
                    }
                    else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    
                    if (nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.listening_to,
                            StringUtils.getAppName(this, fallbackTitleRes));
                    }
                    
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            
            case R.id.stop:
                if (service != null)
                {
                    Intent stopIntent = new Intent(service.getStopAction(),
                        null, Audio214218.this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they go on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                Toast.makeText(Audio214218.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            case R.id.refresh:
            {
                handled = true;
                // The list position is saved before expansion, so refreshTrackList can scroll the
                // rebuilt list back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        // Items left with handled false go on to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Called once the toolbar's color is known: a color other than -1 becomes the controls
     * background, and the highlight becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady (int colorResourceId, int actionBarHighlight)
    {
        // Keep track of the toolbar color for the music controls background.
        if (colorResourceId != -1) {
            toolbarColor = colorResourceId;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        
        // Update the highlight color.
        applyThemeColors(actionBarHighlight);
    }
    
    
    @Override
    protected void onUserLeaveHint ()
    {
    }
    
    
    /**
     * Binds the player and registers three receivers, for player, ringtone and playlist manager
     * broadcasts. The two binding flags stop a second bind while one is outstanding. On API 33 and
     * up, the receivers are registered as not exported, so broadcasts sent by other apps are not
     * delivered to them.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();
        
        // The player type is read fresh each start, while the intents below still pass PLAYER_TYPE
        // 0.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio player.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even when nothing is playing.
            Intent bindIntent = new Intent(
                "com.mivorio.dev540217.app691273.audio.action.START", null,
                Audio214218.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE",
                0
            );
            bindService(bindIntent, playerConnection,
                Context.BIND_AUTO_CREATE
            );
        }
        
        // Register a broadcast receiver for updates from the service.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(audioReceiver, filter);
                }
            }
        }
        
        // Register a broadcast receiver for responses from the SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(ringtoneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(ringtoneReceiver, filter);
                }
            }
        }
        
        // Register a broadcast receiver for responses from the 
        // playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(playlistReceiver, filter);
                }
            }
        }
        // Until the connection arrives service may be null, so this disables the bar until
        // onServiceConnected calls it again.
        setupSeekBar();
        
    }
    
    
    @Override
    protected void onResume ()
    {
        super.onResume();
    }
    
    
    /**
     * Saves the list position and playback index on every pause.
     */
    @Override
    protected void onPause ()
    {
        super.onPause();
        
        savePlaylistState();
        retainingInstance = false;
    }
    
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds the player and unregisters all three receivers. Cached views
     * are dropped so the updater and the title lookup start over after onStart.
     */
    @Override
    protected void onStop ()
    {
        super.onStop();
        
        // Save the playlist to the JSON file.
        if (playlistExpandable)
        {
            // We only save if we aren't saving or expanding the playlist.
            if (!Audio214218_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background pass, which also checks isCancelled
            // between rows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBinding)
        {
            // unbindService runs for either flag, since bindService was called in both states.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Unregister the broadcast receiver for updates from the service.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        // Unregister the broadcast receiver for responses from the 
        // SetRingtoneService.
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Unregister the broadcast receiver for responses from the 
        // playlist manager.
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Don't keep views from the current context after we go away.
        titleView = null;
        // A null seekBar also ends the progressUpdater chain at its next run.
        seekBar = null;

        stopRefreshAnimation();
    }
    
    
    /**
     * Writes the dialog, status and refresh state that onCreate restores. The scroll offset is
     * only read from the view while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        
        // Save the last stream whose status page failed.
        outState.putString("LastBad7Html", lastBadHtml);
        
        // Save the track info if the info dialog is currently displayed.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // Read from the live view, so a recreated dialog reopens at the same scroll
                    // offset.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Records that this instance is being retained across a configuration change; the next
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    
    /**
     * Cancels any info fetch, stops the blinking and drops the service reference.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        service = null;
    }
    
    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player, then redraws the rows if anything changed. activity must be set before execute,
     * because the constructor leaves it null and doInBackground dereferences it.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        
        Audio214218 activity;
        
        
        @Override
        protected final void onCancelled ()
        {
        }
        
        
        @Override
        protected final void onPostExecute (Object objResult)
        {
            // The result is the Boolean from doInBackground; a cancelled run skips the redraw.
            Boolean result = (Boolean) objResult;
            if (!isCancelled() &&
                result)
            {
                if (activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        
        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean needsNotification = false;
            
            int i = 0;
            int n = 0;
            AudioItem item = null;
            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // With disk checking off, !checkSDCard alone passes the test below, so every
                // downloaded record is marked not downloaded; with it on, only records whose file
                // is missing are.
                boolean checkSDCard = CacheSettings.isCacheEnabled();
                boolean downloadImmediately = CacheSettings.isAutoDownloadEnabled();
                
                AudioItem nowPlayingItem = null;
                boolean isPlayingOurPlaylist = false;
                
                if (activity.service != null)
                {
                    // Row status follows the player only when the service plays a matching
                    // playlist.
                    isPlayingOurPlaylist = activity.playlist.matches(activity.service.getPlaylist());
                    if (isPlayingOurPlaylist)
                    {
                        nowPlayingItem = activity.service.getCurrentItem();
                    }
                    else
                    {
                        // Compared with AudioItem.empty(), no row counts as the current item while
                        // the service plays another playlist.
                        nowPlayingItem = AudioItem.empty();
                    }
                    n = activity.playlist.size();
                    for (i = 0; (i < n) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            // isFileInList is true for the service's current item; that row later
                            // gets STREAMING or PLAYING while playing, or PAUSED while paused, and
                            // any other state leaves its status as it was.
                            boolean isFileInList = item.isSameAs(nowPlayingItem);
                            // do we even have it?
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                // hasItem is checked first, so getItem is called only for URIs the
                                // cache already knows.
                                CacheItem cItem = activity.cacheService.getItem(fromUri);
                                // make sure it really exists
                                if (cItem.downloaded)
                                {
                                    // does the user want to check disk & is it there?
                                    if (!checkSDCard || !activity.cachedFileExists(fromUri))
                                    {
                                        // no, fix the error.
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        needsNotification = true;
                                    }
                                }
                                // Queued items start downloading here when auto-download is on,
                                // unless they are live streams or cannot be downloaded.
                                CacheItem.Status status = cItem.status;
                                // is it queued?
                                if (downloadImmediately && status == CacheItem.Status.QUEUED)
                                {
                                    // yes, can we download it?
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // yes, start the download.
                                        activity.cacheService.download(item.uri, false,
                                            false);
                                    }
                                }
                                // is it playing or streaming?
                                else if (status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING)
                                {
                                    // A row still marked as playing or streaming that is not the
                                    // current item of our playlist is reset to STOPPED.
                                    if (!isPlayingOurPlaylist || !isFileInList)
                                    {
                                        activity.cacheService.setStatus(fromUri,
                                            CacheItem.Status.STOPPED);
                                        needsNotification = true;
                                    }
                                }
                            }
                            
                            // this one might be currently playing or streaming
                            if (isPlayingOurPlaylist && isFileInList)
                            {
                                // might be playing or streaming.
                                if (activity.service.isPlaying())
                                {
                                    if (activity.service.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri,
                                            CacheItem.Status.STREAMING);
                                        needsNotification = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri,
                                            CacheItem.Status.PLAYING);
                                        needsNotification = true;
                                    }
                                }
                                else if (activity.service.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri,
                                        CacheItem.Status.PAUSED);
                                    needsNotification = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service not available. Only check the downloaded files.
                    n = activity.playlist.size();
                    // Without the service, only the downloaded flags are checked, under the same
                    // disk rule as above.
                    for (i = 0; (i < n) && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            // do we even have it?
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cItem = activity.cacheService.getItem(fromUri);
                                // make sure it really exists
                                if (cItem.downloaded)
                                {
                                    // does the user want to check disk & is it there?
                                    if (!checkSDCard || !activity.cachedFileExists(fromUri))
                                    {
                                        // no, fix the error.
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        needsNotification = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(needsNotification);
        }
        
        
        CacheSyncTask ()
        {
        }
    }

    
    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service plays
     * our playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        
        
        public AudioServiceReceiver ()
        {
        }
        
        
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // If we're not actually the ones who need to respond, do nothing.
            if (isPlayingOurPlaylist())
            {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    
                    // valueOf throws for a missing or unknown state extra.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Stopped:
                            // Player is stopped. Reset the current time.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            
                            // Stopping the blink leaves the time visible, whatever phase it was
                            // in.
                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title after a stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        
                        case Preparing:
                            // Update the title view immediately.
                            if (service != null)
                            {
                                setTitleText(service.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        
                        case Playing:
                            // setupSeekBar restarts the one-second updater now that the track is
                            // playing.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null)
                            {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        
                        
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blinking continues until a Stopped, Preparing or Playing broadcast
                            // stops it.
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                            break;
                        
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change, so the current track's row follows
                    // the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra gives 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track string instead.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        // There's actual text, but are we stopped? If we're
                        // stopped and the status line is not the no-track
                        // text, clear it.
                        if (service != null &&
                            service.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTitleText(text);
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a missing message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        
        
        public AudioCacheServiceReceiver ()
        {
        }
        
        
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }
    
    
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        
        
        public SetRingtoneReceiver ()
        {
        }
        
        
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }
    
    
    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces ours, keeps the
     * saved modes and is synced to the service. A missing file triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        
        
        public PlaylistManagerReceiver ()
        {
        }
        
        
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; it is true when the service has no playlist or plays a matching one.
                boolean isServiceSame = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pNew = Audio214218_PlaylistManager.getCurrentPlaylist();
                if (pNew != null)
                {
                    // The manager's object becomes ours, and the saved modes override whatever
                    // modes it carries.
                    playlist = pNew;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once; the expanded case below skips this
                    // because the expansion request already asked for a save.
                    savePlaylist();
                    // give the service the loaded playlist if it was playing ours.
                    if (isServiceSame)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    // Resyncs the seek bar now that the playlist object may have changed.
                    setupSeekBar();
                    // If paused, start blinking the elapsed time.
                    if (service != null)
                    {
                        if (isPlayingOurPlaylist())
                        {
                            if (service.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no file to load, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same before-replacement comparison as in the loaded case.
                boolean isServiceSame = service != null && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pNew = Audio214218_PlaylistManager.getCurrentPlaylist();
                if (pNew != null)
                {
                    playlist = pNew;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // give the service the expanded playlist if it was playing ours.
                    if (isServiceSame)
                    {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else
            {
                if ("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                    // Nothing to do once the playlist is saved.
                }
                else if ("com.mivorio.dev540217.app691273.Audio214218.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    // This local shadows the statusText field; valueOf throws if the extra names
                    // no PlaylistStatus.
                    String statusText = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");
                    if (statusText != null)
                    {
                        // Only ERROR_EXPANDING stops the spinner; other error statuses are
                        // ignored.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status)
                        {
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
    }
}
