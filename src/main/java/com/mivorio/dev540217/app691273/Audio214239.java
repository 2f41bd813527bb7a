/*
 * Shows a playlist in a list, plays a tapped track through a bound AudioService, and shows
 * per-track info in dialogs opened from a context menu. On create it registers a receiver and asks
 * its playlist manager service to load the saved list; a not-loaded reply makes it build an empty
 * playlist and request expansion from resource arrays, and a loaded or expanded reply puts the
 * manager's list into the adapter. Track info flows from the menu choice into trackInfoItem, then
 * progress dialog 3 starts a lookup whose listener or posted runnable clears the lookup, fills the
 * trackInfo fields, refreshes and scrolls the view, and shows dialog 2.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The page's tracks, played by AudioService on a tap, with track info on a long press. The list
 * holds a live stream, so the playlist manager expands and saves it, and loads it the next time.
 */
public class Audio214239 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix shared by every action, extra and broadcast name this page sends or listens for.
     */
    private static final String P = "com.mivorio.dev540217.app691273.";
    /**
     * Manager names carry this page's class name, so its actions and broadcasts differ from those
     * built on another page's prefix.
     */
    private static final String MANAGER = P + "Audio214239.PlaylistManager.";

    /**
     * Static, so one helper is shared by all instances; here it is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Posts to the thread that constructs the activity; work posted from onPrepareDialog runs
     * after the current dialog call returns.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Null until a manager broadcast delivers a list; taps and context menus do nothing until
     * then.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Set from bindService's return and on connection; onStart binds only when it is false and
     * onStop unbinds only when it is true.
     */
    private boolean serviceBound;
    /**
     * The running lookup, kept so it can be cancelled when dialog 3 is cancelled, when a result
     * arrives, or in onDestroy.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Item chosen from the context menu; read when dialog 3 is prepared and set back to null by
     * doNetInfoLookingUp.
     */
    private AudioItem trackInfoItem;
    /**
     * Content view of dialog 2; null until that dialog is first created, so filling or scrolling
     * before then does nothing.
     */
    private View trackInfoView;

    /** The url of the last stream whose status page failed to load; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * Values shown in dialog 2; each result path sets all six before the view is refilled.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is being shown for a result; the dismiss listener sets it back to false.
     */
    boolean showingTrackInfo;

    /**
     * The binder must be a ServiceBinder whose serviceRef leads to the AudioService; any other
     * binder would fail the cast.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the flag cleared, the next onStart binds again.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214239_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the still-null playlist; the receiver swaps in the real list
        // later.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214239));

        // Registered before LOAD is sent, so the manager's reply has somewhere to go.
        IntentFilter f = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        f.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        f.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // From Android 13 a runtime receiver must state whether it is exported; NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistManagerReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistManagerReceiver, f);
        }

        // 86,400,000 ms is one day.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio214239_PlaylistManager.class);
        // EXPAND below uses the same file name, so the list saved after expansion is the one LOAD
        // reads on the next visit.
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio214239_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        startService(intent);
    }

    /**
     * The manager expands the empty list set here from the page's arrays, saves it, and answers
     * with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The built list is stored in the manager before EXPAND is sent, so it is in place when
        // the manager handles that intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214239/playlist_691273_540217_214239";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        Audio214239_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio214239_PlaylistManager.class);
        // The arrays are passed as resource ids, not as their contents.
        intent.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio214239_track_files);
        intent.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214239_track_titles);
        intent.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214239_track_descriptions);
        intent.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214239_track_types);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio214239_playlist.json");
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Only NOT_LOADED is told apart; LOADED and EXPANDED both show whatever list the manager
     * holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Expansion ends in an EXPANDED broadcast, which comes back here and fills the
                // adapter.
                expandPlaylist();
            } else if (Audio214239_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio214239_PlaylistManager.getCurrentPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                adapter.setPlaylist(playlist);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            // Stored at once, so a second onStart before the connection arrives doesn't bind
            // again.
            serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            // Unbinding on each stop pairs with binding on each start.
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Pairs with the single registration in onCreate.
        unregisterReceiver(playlistManagerReceiver);
        audioService = null;
    }

    /** The service is handed this list and plays the track at position from its start. */
    @Override
    public void onItemClick(int position) {
        // A tap does nothing before the list loads, for an index the list rejects, or while
        // audioService is null.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Example: tapping the first row gives position 0, so the current index and the
            // TRACK_INDEX extra are both 0.
            intent.putExtra(P + "extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    /** Group 6 is track info; the item id carries the track's position. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any item outside group 6 goes to the base class.
        if (item.getGroupId() == 6 && playlist != null) {
            // onPrepareDialog reads trackInfoItem to start the lookup for dialog 3.
            trackInfoItem = playlist.getItem(item.getItemId());
            // showDialog creates dialog 3 when it doesn't exist, then calls onPrepareDialog, which
            // starts the lookup.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in trackInfoView so results can fill it; nothing here removes dialog 2, so
                // it is built once and refilled by onPrepareDialog on each showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Rebuilt each time, since every result path calls removeDialog(3).
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the task and forgets the item; removing the dialog
                        // makes the next request build a new one.
                        doNetInfoLookingUp();
                        removeDialog(3);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 3 starts the lookup for the item's type: a live stream's status page, an asset's
     * tags, or the tags of a file at a url. The results come back through
     * ShoutcastResultListener, TrackInfoLoadedListener, ShowItemRunnable and
     * TrackInfoErrorRunnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // On dialog 2's first showing the view has only just been created, so this is where it
            // first gets values.
            showGaItemLabel();
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item == null) {
                // Posted, so the toast and removal happen after showDialog(3) returns.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A uri equal to the last failed one skips the fetch, and dialog 2 shows only
                // title and description.
                if (!item.uri.equals(lastBadHtml)) {
                    HtmlFetchTask task = new HtmlFetchTask(new ShoutcastResultListener(this, item));
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
                trackInfoTask = task;
                String folder = playlist.folder;
                // Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try {
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    // An asset that can't be opened still gets dialog 2, with title and
                    // description only.
                    handler.post(new ShowItemRunnable(this, item));
                }
            } else {
                // Any other item has its tags read from its uri.
                StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadedListener(this, item));
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
            }
        }
    }

    /**
     * The stream's status goes under the title; posted, since dialog 3 may still be being
     * prepared.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // The task has finished, so it is cancelled and dropped and the item forgotten
                // before the fields are rewritten.
                doNetInfoLookingUp();
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Compared by reference: only the object empty() returns, or null, counts as no
                // status.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // Example: item title "Night" and song "Blue" give "Night", a blank line,
                        // then "Blue"; an empty song leaves the item title alone.
                        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                    }
                    // Five lines: online if status is nonzero, otherwise offline, then current and
                    // unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Stream items carry no tags, so these sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Runs before showDialog(2); if dialog 2 doesn't exist yet, the view is null and
                // onPrepareDialog fills it instead.
                showGaItemLabel();
                showingTrackInfo = true;
                doNetInfoHideShoutcastEtc();
                showDialog(2);
            }
        });
    }

    /** The lookup is over: a result still on its way is dropped. */
    void doNetInfoLookingUp() {
        // A null task is skipped; otherwise it is cancelled and dropped, so a later call won't
        // cancel it again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
    }

    /** Fills dialog 2 once it exists; a section with no value is hidden. */
    void showGaItemLabel() {
        if (trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title string instead.
            title.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                    ? getString(R.string.track_has_no_title) : trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }

    /** Dialog 2 opens at the top of its text. */
    void doNetInfoHideShoutcastEtc() {
        if (trackInfoView != null) {
            // The same view is reused for every track, so the previous track's scroll is reset.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Heading, line and text of one field share one visibility: null or "" hides all three. It
     * reads trackInfoView directly, so it is only called after the null check in showGaItemLabel.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so no earlier value lingers.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer is left to the shared helper, given this page and the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio214239_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows fetched Shoutcast info for the item.
     */
    static final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
    	/**
    	 * The page whose fields and dialogs the result updates.
    	 */
    	final Audio214239 audio;
    	final AudioItem item;

    	ShoutcastResultListener(Audio214239 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(ShoutcastInfo info) {
    		this.audio.showShoutcastInfo(this.item, info);
    	}

    	@Override
    	public final void onError(String url, int code) {
    		// Only failure codes -1 and -3 keep the URL.
    		switch (code) {
    		case -1:
    		case -3:
    			this.audio.lastBadHtml = url;
    			break;
    		default:
    			break;
    		}
    		// After any error, dialog 2 still opens with the item's title and description.
    		this.audio.showShoutcastInfo(this.item, ShoutcastInfo.empty());
    	}
    }

    /**
     * Replaces dialog 3 with dialog 2, filled from the item and the looked-up track info.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
    	final Audio214239 audio;
    	final AudioItem item;

    	TrackInfoLoadedListener(Audio214239 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(TrackInfo trackInfo) {
    		// Dialog 3 is removed first, then the finished task is cancelled and the item
    		// forgotten.
    		this.audio.removeDialog(3);
    		this.audio.doNetInfoLookingUp();

    		this.audio.trackInfoTitle = this.item.title;
    		// When there is no info, the fields are blanked so values from an earlier item don't show.
    		if (trackInfo != null) {
    			this.audio.trackInfoArtist = trackInfo.artist;
    			this.audio.trackInfoAlbum = trackInfo.album;
    			this.audio.trackInfoYear = trackInfo.year;
    		} else {
    			this.audio.trackInfoArtist = "";
    			this.audio.trackInfoAlbum = "";
    			this.audio.trackInfoYear = "";
    		}

    		// The Shoutcast field is always cleared on this path.
    		this.audio.trackInfoShoutcast = "";
    		this.audio.trackInfoDescription = this.item.description;

    		// Filled before showDialog(2); on a first showing the view is still null and
    		// onPrepareDialog fills it.
    		this.audio.showGaItemLabel();

    		this.audio.showingTrackInfo = true;
    		this.audio.doNetInfoHideShoutcastEtc();
    		this.audio.showDialog(2);
    	}
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every other field is blanked so
     * earlier values don't remain.
     */
    static final class ShowItemRunnable implements Runnable {
    	final Audio214239 audio;
    	final AudioItem item;

    	ShowItemRunnable(Audio214239 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		// Posted from onPrepareDialog when an asset can't be opened.
    		this.audio.removeDialog(3);
    		this.audio.doNetInfoLookingUp();

    		// Scrolling before refilling makes no difference, since the same view is used.
    		this.audio.doNetInfoHideShoutcastEtc();
    		this.audio.trackInfoTitle = this.item.title;
    		this.audio.trackInfoArtist = "";
    		this.audio.trackInfoAlbum = "";
    		this.audio.trackInfoYear = "";
    		this.audio.trackInfoShoutcast = "";
    		this.audio.trackInfoDescription = this.item.description;

    		this.audio.showGaItemLabel();

    		this.audio.showingTrackInfo = true;
    		this.audio.showDialog(2);
    	}
    }

    /**
     * On a failed lookup, closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio214239 audio;

    	TrackInfoErrorRunnable(Audio214239 audio) {
    		this.audio = audio;
    	}

    	@Override
    	public final void run() {
    		// Posted when dialog 3 is prepared with no item chosen; dialog 2 is not shown.
    		this.audio.removeDialog(3);
    		Toast
    				.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    				.show();
    	}
    }
}
