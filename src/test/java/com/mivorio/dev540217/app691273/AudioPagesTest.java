/*
 * Parameterized Robolectric tests that run once for each audio page on the dashboard. pages()
 * takes the names starting with "Audio" from the activity_000_classes array in arrays.xml. Each
 * test opens its page by clicking that page's dashboard row. The services are then driven by hand:
 * runServices runs the page's _PlaylistManager intents through reflection and gives AudioService
 * commands to the one player controller bound in setUp. A local server on port 42114 answers
 * ".m3u" paths with a one-track list and anything else with 404, and it records each path it was
 * asked for. The tests check the list's titles, playback on tap, the track info dialog, the
 * playlist manager's error broadcasts and the options menu.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/** Each audio page the dashboard lists, opened from the dashboard and used as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPagesTest {
    private static final String P = "com.mivorio.dev540217.app691273.";

    /** The dashboard's audio entries, read from its resource file: the runner asks before the app is loaded. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() throws Exception {
        // Every string-array in the file is scanned, but the name check in the inner loop's
        // condition means only activity_000_classes adds pages.
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
        List<Object[]> pages = new ArrayList<>();
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            NodeList items = array.getElementsByTagName("item");
            for (int j = 0; j < items.getLength() && array.getAttribute("name").equals("activity_000_classes"); j++) {
                String name = items.item(j).getTextContent().trim();
                if (name.startsWith("Audio")) pages.add(new Object[] { name });
            }
        }
        return pages;
    }

    private final String page;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private HttpServer server;
    /**
     * A copy-on-write list, because the server's thread adds paths while the test thread reads
     * them.
     */
    private final List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();

    public AudioPagesTest(String page) {
        this.page = page;
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The pages' remote entries are on this machine: an M3U lists one track, anything else is missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 42114), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The list holds one track titled "Remote one" at "one.wav";
            // listShowsTheTitlesOfItsArrays expects that title for each playlist entry.
            byte[] body = "#EXTM3U\n#EXTINF:1,Remote one\none.wav\n".getBytes(StandardCharsets.UTF_8);
            boolean m3u = exchange.getRequestURI().getPath().endsWith(".m3u");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(m3u ? 200 : 404, m3u ? body.length : -1);
            if (m3u) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A single AudioService is created and its binder registered for binding, so the page's
        // bindService and runServices both reach this same instance.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Clicks the page's row on the dashboard and starts the activity that click asks for. */
    private Activity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = Robolectric.buildActivity(Dashboard000.class, launch).setup().get();
        // The array index is used as the list position, so the dashboard must show the array in
        // its order.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(page);
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, row, row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(P + page, intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // Runs the service requests the page made while being set up, so its list is loaded before
        // any test looks at it.
        runServices();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs what the page asked of its services, as Android would, until it asks nothing more: the
     * playlist manager handles its intent on this thread, the player takes its commands.
     */
    private void runServices() {
        // At most 20 rounds, so a page that keeps starting services cannot loop forever; each
        // round idles the looper first so posted work can start the next service.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            // Intents without a component, and services other than the two handled here, are taken
            // off the queue and dropped.
            String service = next.getComponent() != null ? next.getComponent().getClassName() : "";
            if (service.equals(P + page + "_PlaylistManager")) {
                try {
                    IntentService manager = (IntentService) Robolectric.buildService(
                            Class.forName(service).asSubclass(IntentService.class)).create().get();
                    // onHandleIntent is protected and must be declared by the manager class
                    // itself, because getDeclaredMethod does not find inherited methods.
                    Method own = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    own.setAccessible(true);
                    own.invoke(manager, next);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else if (service.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, 1);
            }
        }
    }

    /** Lets the main looper and the background lookups run until the condition holds, for 5 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms give about 5 s; a timeout returns silently, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int arrayId(String suffix) {
        // For example, page + "_track_files"; getIdentifier gives 0 when the page has no such
        // array.
        return app.getResources().getIdentifier(page + suffix, "array", app.getPackageName());
    }

    private String[] array(String suffix) {
        // An id of 0 makes getStringArray throw, so a page that lacks a required array fails here.
        return app.getResources().getStringArray(arrayId(suffix));
    }

    /** The title of the page's first entry of this type (an empty or missing type is an asset), or null. */
    private String firstOfType(String type) {
        String[] types = array("_track_types");
        for (int i = 0; i < array("_track_files").length; i++) {
            // The types array may be shorter than the files array: with three files and types
            // {"stream"}, entry 0 is a stream and entries 1 and 2 are assets.
            String t = i < types.length && !types[i].isEmpty() ? types[i] : "asset";
            if (t.equals(type)) return array("_track_titles")[i];
        }
        return null;
    }

    /** The list's row that shows this title, scrolled into view. */
    private static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).title.equals(title)) {
                // Scrolling and idling bind the row's view holder; an unbound position would
                // return null.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    /** Taps the row and lets the page hand the track to the player. */
    private String play(Activity activity) {
        // A page with no asset entry asks for the title null and fails with "no row shows null".
        View row = row(activity, firstOfType("asset"));
        row.performClick();
        runServices();
        // Returns the title the row shows, which tapPlaysTheTrack compares with the player's
        // current item.
        return title(row);
    }

    @Test
    public void listShowsTheTitlesOfItsArrays() {
        Activity activity = open();
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) shown.add(list.getItem(i).title);
        String[] titles = array("_track_titles");
        String[] types = array("_track_types");
        for (int i = 0; i < titles.length; i++) {
            // Playlist entries are M3U files that the manager expands, so the server's "Remote
            // one" is checked in place of their titles.
            if (i >= types.length || !types[i].equals("playlist")) {
                assertTrue(shown + " lacks " + titles[i], shown.contains(titles[i]));
            } else {
                assertTrue(shown + " lacks the M3U's track", shown.contains("Remote one"));
            }
        }
    }

    @Test
    public void tapPlaysTheTrack() {
        String title = play(open());
        assertTrue(player.get().isPlaying());
        assertEquals(title, player.get().getCurrentItem().title);
    }

    /** Long-presses the row and picks the track info entry of the context menu it opens. */
    private void chooseTrackInfo(View row) {
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The context menu's entries sit either in a view with android.R.id.list or in the
        // AlertDialog's own list view.
        ListView entries = menu.findViewById(android.R.id.list) != null
                ? menu.findViewById(android.R.id.list) : ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString()
                    .equals(app.getString(R.string.audio_context_menu_track_info))) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no track info entry for " + title(row));
    }

    @Test
    public void trackInfoShowsTheTitleTheTagsAndAsksALiveStreamsServer() throws InterruptedException {
        Activity activity = open();
        String title = firstOfType("asset");
        // The asset's file is tagged with an artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        chooseTrackInfo(row(activity, title));
        // titleText is null until a dialog is showing, so the wait also covers the background tag
        // lookup.
        await(() -> titleText() != null && titleText().getText().toString().startsWith(title));
        assertNotNull("no track info dialog", titleText());
        assertTrue(titleText().getText().toString().startsWith(title));
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        // A hidden artist view compares as "(hidden)", so the failure message shows why it did not
        // match.
        assertEquals("Band", artist.getVisibility() == View.VISIBLE ? artist.getText().toString() : "(hidden)");

        // Only pages with a stream entry check the live-stream path.
        String live = firstOfType("stream");
        if (live != null) {
            chooseTrackInfo(row(activity, live));
            // The page asks the local server for "/7.html", which this server answers with 404.
            await(() -> asked.contains("/7.html"));
            assertTrue(asked + " lacks the status page", asked.contains("/7.html"));
            // The server has no status page: the wait (dialog 3) still ends.
            await(() -> shadowOf(activity).getDialogById(3) == null);
            assertNull("the wait dialog stays up", shadowOf(activity).getDialogById(3));
        }
    }

    /** The page's playlist manager: a damaged saved list is a load error, and an expand after a cancel reports the cancel once. */
    @Test
    public void managerReportsADamagedListAndAnExpandAfterACancelOnce() throws Exception {
        // Opens the page so the app is set up; the manager is built separately so the test can
        // call it directly.
        open();
        // Actions are named per page, while extras share one prefix.
        String action = P + page + ".PlaylistManager.action.";
        String extra = P + "PlaylistManager.extra.";
        IntentService manager = Robolectric.buildService(
                Class.forName(P + page + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Writes text that is not a playlist into the app's private files for LOAD to read.
        try (FileOutputStream out = app.openFileOutput("damaged.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle.invoke(manager, new Intent(action + "LOAD").putExtra(extra + "FILENAME", "damaged.json"));
        // The status travels as the PlaylistStatus name. The broadcasts helper also clears the
        // sent list, so the count below sees only what the expand sends.
        assertEquals("ERROR_LOADING", broadcasts("PLAYLIST_NOT_LOADED").get(0).getStringExtra(extra + "STATUS"));

        // CANCEL goes through onStartCommand, while EXPAND goes straight to the handler, so the
        // cancel is recorded before the expand runs.
        manager.onStartCommand(new Intent(action + "CANCEL"), 0, 1);
        handle.invoke(manager, new Intent(action + "EXPAND")
                .putExtra(extra + "FILES_RES_ID", arrayId("_track_files"))
                .putExtra(extra + "TITLES_RES_ID", arrayId("_track_titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", arrayId("_track_descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", arrayId("_track_types")));
        // Exactly one ERROR broadcast is expected, and it must carry CANCELLED_EXPANDING.
        List<Intent> errors = broadcasts("ERROR");
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(extra + "STATUS"));
    }

    /** The broadcasts of this page's playlist manager with this name, newest first; then forgets all sent so far. */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().equals(P + page + ".PlaylistManager.broadcast." + name)) found.add(0, sent);
        // Clears the broadcasts of every name, not only the matches.
        shadowOf(app).clearBroadcastIntents();
        return found;
    }

    private static TextView titleText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so waits on this stop only while a dialog is showing.
        return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
    }

    /** Only the present pages have options menus: shuffle and repeat reach the list the player plays, share sends the track. */
    @Test
    public void menuModesReachThePlayerAndShareSendsTheTrack() throws Exception {
        Activity activity = open();
        try {
            // A page that does not declare onOptionsItemSelected itself ends the test early and
            // passes.
            activity.getClass().getDeclaredMethod("onOptionsItemSelected", MenuItem.class);
        } catch (NoSuchMethodException e) {
            return;
        }
        // A track must be playing before the modes are set, so the player has a playlist whose
        // shuffle mode can be checked.
        String title = play(activity);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getPlaylist().shuffleMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share may be wrapped in a chooser; the intent inside it is the one checked.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
    }
}
