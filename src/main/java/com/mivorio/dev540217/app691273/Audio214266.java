/*
 * Shows a list of tracks, plays the tapped one through a bound AudioService, and on a long press
 * looks up and shows one track's details. onCreate registers a receiver and asks
 * Audio214266_PlaylistManager to load the saved list; PLAYLIST_NOT_LOADED makes expandPlaylist
 * request an expand and save, and a loaded or expanded reply installs the manager's current list
 * in the adapter. Track info uses two managed dialogs: preparing progress dialog 3 starts a lookup
 * task, and its listener or a posted runnable fills the trackInfo fields, removes dialog 3 and
 * shows dialog 2.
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
public class Audio214266 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix shared by every action, broadcast and extra key in this page; the strings built from
     * it must match what the playlist manager and AudioService read, or the intents go unanswered.
     */
    private static final String P = "com.mivorio.dev540217.app691273.";
    /**
     * Prefix for this page's manager actions and broadcasts; the page name inside it keeps them
     * apart from the other page's manager strings.
     */
    private static final String MANAGER = P + "Audio214266.PlaylistManager.";

    /**
     * Static, so one helper serves every instance of this page; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * activity, and posted runnables run after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Null until the receiver installs the manager's current list; the tap and context menu
     * handlers check it before use.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Set from the bindService result and again on connect; onStop clears it after unbinding.
     */
    private boolean serviceBound;
    /**
     * The lookup still running, if any, kept so clearTrackInfo and onDestroy can cancel it.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Item picked from the context menu, read when dialog 3 is prepared; clearTrackInfo clears it.
     */
    private AudioItem trackInfoItem;
    /**
     * Content view of dialog 2, set when that dialog is first created; while it is null,
     * updateTrackInfoViews and prepareTrackInfoDialog do nothing.
     */
    private View trackInfoView;

    /** The url of the last stream whose status page failed to load; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * trackInfoItemTitle holds the item's own title, while trackInfoTitle holds the title read
     * from the track's tags, which is appended below it.
     */
    String trackInfoItemTitle;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    /**
     * Status text of a live stream; every other path sets it empty, which hides its section.
     */
    String trackInfoExtra;
    String trackInfoItemDescription;
    /**
     * True while dialog 2 is up: set just before it is shown, cleared by its dismiss listener.
     */
    boolean trackInfoReady;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to hand back a ServiceBinder; any other binder
            // type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound is left set, so onStop still calls unbindService for this connection.
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214266_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is still null here; the adapter gets the real one through setPlaylist once the
        // manager broadcasts.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio214266));

        // Registered before the LOAD request goes out, so the manager's reply cannot arrive with
        // no receiver listening.
        IntentFilter f = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        f.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        f.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // From API 33 the flag form is used, marking the receiver as not exported so only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistManagerReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistManagerReceiver, f);
        }

        // 86,400,000 ms is one day.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio214266_PlaylistManager.class);
        // The same file name goes with EXPAND, so the list saved after expanding is the one a
        // later LOAD reads.
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio214266_playlist.json");
        // 24*60*60 is computed as the int 86400, then times 1000L gives a long, so the extra is
        // stored as a long.
        intent.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        // The reply comes back as one of the three broadcasts the receiver listens for.
        startService(intent);
    }

    /**
     * The manager expands the empty list set here from the page's arrays, saves it, and answers
     * with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Builds an empty list for the manager to fill; path, expandMode and ownerClassName must
        // be set before build.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio214266/playlist_691273_540217_214266";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // Set before the intent is sent, so the manager already holds this list when it handles
        // EXPAND.
        Audio214266_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio214266_PlaylistManager.class);
        // The four arrays go by resource id, and the manager reads their contents itself.
        intent.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio214266_track_files);
        intent.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214266_track_titles);
        intent.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214266_track_descriptions);
        intent.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214266_track_types);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio214266_playlist.json");
        // Saving under the LOAD file name lets a later onCreate load the list instead of expanding
        // it again.
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Runtime receivers run on the main thread, so the adapter can be updated directly in
     * onReceive.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio214266_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio214266_PlaylistManager.getCurrentPlaylist();
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                adapter.setPlaylist(playlist);
                // A full refresh, since the whole list is replaced at once.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips binding while a binding from an earlier onStart is still held.
        if (!serviceBound) {
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            // bindService returns false when the service cannot be bound, leaving serviceBound
            // false so onStop skips unbinding; BIND_AUTO_CREATE creates the service if it is not
            // running.
            serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // Each lookup listener holds this activity, so a pending lookup is cancelled before
            // the activity goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Pairs with the registration in onCreate; the receiver stays registered while the page is
        // stopped, so replies in that time still arrive.
        unregisterReceiver(playlistManagerReceiver);
        audioService = null;
    }

    /** The service is handed this list and plays the track at position from its start. */
    @Override
    public void onItemClick(int position) {
        // Ignored until the list has arrived and the service is connected, and for positions the
        // list rejects.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            // Playback starts at 0 instead of where an earlier track stopped.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The action and class come from the connected instance, so the intent reaches that
            // same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(P + "extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    /** Group 6 is track info; the item id carries the track's position. */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // For position 3, item 3's title becomes the header and the menu gets an entry with id 3
        // in group 6.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            // onPrepareDialog reads trackInfoItem to start the lookup for dialog 3.
            trackInfoItem = playlist.getItem(item.getItemId());
            // When playlist.getItem gave null, onPrepareDialog posts the error toast instead of
            // starting a lookup.
            showDialog(3);
            return true;
        }
        // Other groups are left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated only when dialog 2 is first created; showDialog reuses that dialog
                // afterwards, so trackInfoView keeps this one view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup and clears the chosen
                // item; removeDialog discards the dialog so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearTrackInfo();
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
        // Dialog 2 is refilled each time it is shown, since the fields may have changed since it
        // was built.
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item == null) {
                // Posted rather than run here, since the runnable removes dialog 3 while that
                // dialog is still being prepared.
                handler.post(new TrackInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A url that failed before skips the fetch; equals is false while lastBadHtml is
                // still null.
                if (!item.uri.equals(lastBadHtml)) {
                    HtmlFetchTask task = new HtmlFetchTask(new ShoutcastResultListener(this, item));
                    // Stored before execute so clearTrackInfo or onDestroy can cancel it.
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    // Opens dialog 2 with only the item's own title and description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
                trackInfoTask = task;
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try {
                    // openFd throws IOException when the asset cannot be opened, and then the task
                    // is never executed.
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    // The unexecuted task stays in trackInfoTask until the runnable's
                    // clearTrackInfo drops it.
                    handler.post(new ShowItemRunnable(this, item));
                }
            } else {
                // Reached for every item that is neither a live stream nor an asset.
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
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed and the lookup dropped before dialog 2 opens, so the
                // progress dialog never stays under it.
                removeDialog(3);
                clearTrackInfo();
                trackInfoItemTitle = item.title;
                trackInfoExtra = "";
                // Compared by reference with the object ShoutcastInfo.empty() returns; that object
                // or null leaves the title alone and the status section empty.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // For title "Radio" and song "Live Set" the title becomes "Radio", two
                        // line breaks, then "Live Set".
                        trackInfoItemTitle = item.title + nl + nl + info.getSongTitle();
                    }
                    // Five lines: online when status is nonzero and offline at 0, then current and
                    // unique listeners, peak, max and bitrate.
                    trackInfoExtra = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A stream gets no tags here, so the tag fields, the tag title included, are
                // blanked so nothing is appended or shown for them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoTitle = "";
                trackInfoItemDescription = item.description;
                updateTrackInfoViews();
                trackInfoReady = true;
                prepareTrackInfoDialog();
                // Showing runs onPrepareDialog(2), which calls updateTrackInfoViews again; that
                // fills the view on the first showing, when trackInfoView did not exist yet.
                showDialog(2);
            }
        });
    }

    /** The lookup is over: a result still on its way is dropped. */
    void clearTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // With the item cleared, a dialog 3 prepared again without a new menu choice gets the
        // error toast.
        trackInfoItem = null;
    }

    /** Fills dialog 2 once it exists; a section with no value is hidden. */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty item title shows the no-title string instead.
            title.setText(trackInfoItemTitle == null || trackInfoItemTitle.length() == 0
                    ? getString(R.string.track_has_no_title) : trackInfoItemTitle);
            // The title the track's tags give goes under the item's title.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                String nl = System.getProperty("line.separator");
                // With item title "Song A" and tag title "Take 2" the view reads "Song A", two
                // line breaks, then "Take 2"; with a null item title it reads the no-title string,
                // then "Take 2".
                title.append(nl + nl + trackInfoTitle);
            }
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            // The pieces read no year.
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoExtra);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoItemDescription);
        }
    }

    /** Dialog 2 opens at the top of its text. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // Null and empty both hide the heading, line and text views; any other value shows all
        // three.
        int visibility = value == null || value.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so a hidden section holds null or empty text.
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
        // Answered by the shared static helper, given this page and "material".
        return helper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string as the toolbar title set in onCreate.
        return getString(R.string.Audio214266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Result side of HtmlFetchTask for a live stream; both outcomes call showTrackInfo, so dialog
     * 2 opens either way.
     */
    static final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {

        final Audio214266 page;
        final AudioItem item;

        ShoutcastResultListener(Audio214266 page, AudioItem item) {
            this.page = page;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo) {
            // Passes along the item captured when this listener was created.
            page.showTrackInfo(item, shoutcastinfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only status codes -3 and -1 store the URL; every other code leaves it unset.
            switch (code) {
            	case -3:
            	case -1:
            		page.lastBadHtml = url;
            		break;
            	default:
            		break;
            }
            // An error still opens dialog 2, with only the item's own details.
            page.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Completes an asset or url tag lookup; the stored item makes the dialog show the track chosen
     * when the lookup started.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio214266 page;
        final AudioItem item;

        TrackInfoLoadedListener(Audio214266 page, AudioItem item) {
            this.page = page;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // The progress dialog goes and the finished task is dropped before the fields are
            // filled.
            page.removeDialog(3);
            page.clearTrackInfo();
            page.trackInfoItemTitle = item.title;
            if(trackinfo != null) {
                // The tag title is kept apart from the item title; updateTrackInfoViews appends it
                // below.
                page.trackInfoTitle = trackinfo.title;
                page.trackInfoArtist = trackinfo.artist;
                page.trackInfoAlbum = trackinfo.album;
            } else {
                page.trackInfoTitle = "";
                page.trackInfoArtist = "";
                page.trackInfoAlbum = "";
            }
            // The extra field is cleared whether or not info arrived.
            page.trackInfoExtra = "";
            page.trackInfoItemDescription = item.description;
            page.updateTrackInfoViews();
            // Marked ready before dialog 2 is shown, so the dialog finds the fields already filled.
            page.trackInfoReady = true;
            page.prepareTrackInfoDialog();
            // Showing runs onPrepareDialog(2), which fills the dialog again from the same fields.
            page.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened, so dialog 2 still opens with the item's own title
     * and description.
     */
    static final class ShowItemRunnable implements Runnable {

        final Audio214266 page;
        final AudioItem item;

        ShowItemRunnable(Audio214266 page, AudioItem item) {
            this.page = page;
            this.item = item;
        }

        /**
         * This is the no-info path: it fills the same fields as the listener but leaves every track
         * field blank.
         */
        @Override
        public final void run() {
            page.removeDialog(3);
            page.clearTrackInfo();
            // Scrolls back to the top before the new text goes in.
            page.prepareTrackInfoDialog();
            page.trackInfoItemTitle = item.title;
            page.trackInfoTitle = "";
            page.trackInfoArtist = "";
            page.trackInfoAlbum = "";
            page.trackInfoExtra = "";
            page.trackInfoItemDescription = item.description;
            page.updateTrackInfoViews();
            // Set before showDialog(2), as in the listener path.
            page.trackInfoReady = true;
            page.showDialog(2);
        }
    }

    /**
     * Posted when no item was chosen; it ends the progress dialog and opens no dialog 2.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio214266 page;

        TrackInfoErrorRunnable(Audio214266 page) {
            this.page = page;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed here too, as on the paths that have info, before the failure toast.
            page.removeDialog(3);
            // The toast uses the activity as its context and shows for the long duration.
            Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
