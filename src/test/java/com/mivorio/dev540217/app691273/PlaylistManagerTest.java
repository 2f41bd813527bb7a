/*
 * Drives the playlist manager service's onHandleIntent with EXPAND, SAVE, LOAD and CANCEL intents.
 * Results are read from three places: the static current playlist, the saved JSON file in app
 * storage, and the last broadcast whose action ends with a given name. A local server on a fixed
 * port serves a small M3U list that expanding fetches, and it can hold the response so a cancel
 * arrives mid-expand. Because the current playlist is static, setUp installs a fresh one before
 * creating the service in every test.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs Audio214211's playlist manager with the intents its page sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev540217.app691273.";
    private static final String ACTION = P + "Audio214211.PlaylistManager.action.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio214211_playlist.json";
    /**
     * Path given to the expander in setUp and expected back as the PLAYLIST_ID of the expanded
     * playlist.
     */
    private static final String ID = "Audio214211/playlist_691273_540217_214211";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean block;
    private HttpServer server;
    private Audio214211_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The fixed port matters: the expanded URIs asserted below contain 42114, so the M3U
        // location the manager fetches points here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 42114), 0);
        server.createContext("/Audio214211/tracks.m3u", exchange -> {
            requested.countDown();
            try {
                // Only when block is set does the handler wait, up to 5 seconds, for release;
                // requested has already opened, telling the test the fetch is under way.
                if (block) release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // An extended M3U with a title for its first entry only, so a.wav is titled First and
            // b.wav keeps its file name as the title.
            byte[] body = "#EXTM3U\n#EXTINF:3,First\na.wav\nb.wav\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the application with only the path set, so tests can check that an expand
        // replaces it and that a failed load or a cancel does not.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = ID;
        Audio214211_PlaylistManager.setCurrentPlaylist(expander.build());
        manager = Robolectric.buildService(Audio214211_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action) {
        // Every intent names the same JSON file in app storage.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        // The four resource arrays give files, titles, descriptions and track types, and saving
        // after expanding writes the file in the same call.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio214211_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio214211_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio214211_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio214211_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Matches on the end of the action, so callers pass only the short name.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).getAction().endsWith(name))
                return sent.get(i);
        return null;
    }

    @Test
    public void expandReadsTheArraysAndTheM3uThenSaves() {
        manager.onHandleIntent(expand());

        Playlist pl = Audio214211_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Five items: index 0 is an asset, indexes 2 and 3 come from the M3U with their relative
        // names resolved against its folder on the server, and index 4 is a live stream.
        assertEquals(5, pl.size());
        assertEquals("Audio214211", pl.folder);
        assertTrue(pl.getItem(0).isAsset());
        assertEquals("http://127.0.0.1:42114/Audio214211/a.wav", pl.getUri(2));
        assertEquals("First", pl.getItem(2).title);
        assertEquals("b.wav", pl.getItem(3).title);
        assertTrue(pl.getItem(4).type.isLiveStream());
        assertTrue(app.getFileStreamPath(FILE).exists());
        // SAVED is the status recorded by the save that follows expanding.
        assertEquals(PlaylistStatus.SAVED, Audio214211_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadIsFreshWithinMaxAgeStaleAfterAndNotFoundWithoutFile() throws Exception {
        manager.onHandleIntent(expand());
        Playlist expanded = Audio214211_PlaylistManager.getCurrentPlaylist();
        // The current index is changed before SAVE so the load can be shown to restore it.
        expanded.setCurrentIndex(3);
        manager.onHandleIntent(intent("SAVE"));

        manager.onHandleIntent(intent("LOAD"));
        Playlist loaded = Audio214211_PlaylistManager.getCurrentPlaylist();
        assertTrue(lastBroadcast("PLAYLIST_LOADED") != null);
        assertEquals(PlaylistStatus.FRESH, Audio214211_PlaylistManager.readStatus(app));
        // LOAD builds a new instance equal in items and order to the saved one, and the status
        // reads FRESH.
        assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(3, loaded.getCurrentIndex());

        // Sleeping 20 ms makes the file older than the 10 ms maximum age below, so that load
        // reports STALE.
        Thread.sleep(20);
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 replaces the file with text that cannot be parsed, giving ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        assertTrue(app.deleteFile(FILE));
        manager.onHandleIntent(intent("LOAD"));
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // None of the three failed loads replaced the playlist from the successful one.
        assertSame(loaded, Audio214211_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // With no current playlist there is nothing to save, so SAVE broadcasts ERROR_SAVING and
        // writes no file.
        Audio214211_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("SAVE"));
        assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        Playlist before = Audio214211_PlaylistManager.getCurrentPlaylist();
        block = true;
        // The expand runs on another thread because the blocked server holds it there; the test
        // thread sends the cancel through onStartCommand once requested shows the M3U fetch has
        // started.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        release.countDown();
        worker.join(5000);

        // After release the fetch completes, yet the expand still ends as CANCELLED_EXPANDING,
        // leaving the earlier playlist in place and saving nothing.
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertSame(before, Audio214211_PlaylistManager.getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
