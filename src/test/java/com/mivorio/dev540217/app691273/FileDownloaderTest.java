/*
 * Drives the download service's onHandleIntent directly against a local HTTP server and checks the
 * broadcasts and files that result. The server sends a fixed 20000-byte body, labels .html paths
 * as HTML and everything else as audio, and counts requests in hits. It also holds /slow responses
 * open between two latches, so one test can cancel mid-transfer. Each test builds its intent with
 * request, then filters the application's recorded broadcasts by action.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Refilled with 7s before every test and compared byte for byte with the saved file.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    /**
     * requested opens once a /slow request reaches the handler; release lets that handler go on to
     * write its body.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private int hits;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which url reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent before any body byte, so the client can know the total of 20000
            // even while the /slow path is stalled.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    // Waits at most 10 seconds, then writes the body anyway; if the client has
                    // closed the connection, the resulting IOException is swallowed below.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opens the latch first so a handler still stalled on a /slow request can finish before
        // the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Puts the source URL and destination path on an explicit intent for the service; tests add
     * further extras to the returned intent.
     */
    private Intent request(String path, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    @Test
    public void savesIntoADirectoryUnderTheUrlsFileName() throws Exception {
        // The destination is the files directory itself, so the name track.mp3 has to come from
        // the URL's last path segment.
        downloader.onHandleIntent(request("/music/track.mp3", app.getFilesDir().getPath()));

        File file = new File(app.getFilesDir(), "track.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<Intent> progress = broadcasts(FileDownloader.ACTION_PROGRESS);
        // The last progress broadcast reports the full 20000 bytes as the total.
        assertEquals(BODY.length, progress.get(progress.size() - 1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        List<Intent> downloaded = broadcasts(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(1, downloaded.size());
        assertEquals(file.getAbsolutePath(), downloaded.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void unacceptableContentTypeIsAnError() {
        File file = new File(app.getFilesDir(), "page.mp3");
        // The server answers text/html with a charset parameter, and the test still expects that
        // to match the listed type text/html.
        downloader.onHandleIntent(request("/page.html", file.getPath()).putStringArrayListExtra(
                FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));

        assertEquals(1, broadcasts(FileDownloader.ACTION_ERROR).size());
        assertTrue(broadcasts(FileDownloader.ACTION_DOWNLOADED).isEmpty());
        // No partial file may remain after the rejection.
        assertFalse(file.exists());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With overwrite off and the file present, hits staying 0 shows no request was made at
        // all, yet a single DOWNLOADED broadcast still reports success.
        downloader.onHandleIntent(request("/kept.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(0, hits);
        assertEquals(1, broadcasts(FileDownloader.ACTION_DOWNLOADED).size());
    }

    @Test
    public void cancelStopsOnlyItsOwnDownload() throws Exception {
        File file = new File(app.getFilesDir(), "slow.mp3");
        // onHandleIntent runs on its own thread because it blocks until the server releases the
        // /slow body, and the test thread must stay free to send the cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request("/slow.mp3", file.getPath())));
        worker.start();
        // Only after this latch opens is the download known to be in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // Start id 2 carries a URL that matches no running download; once the queued copy has run,
        // neither a cancelled nor an error broadcast may appear.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, url("/other.mp3")), 0, 2);
        // onStartCommand also queues the request for the service's worker; let it run there.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        assertTrue(broadcasts(FileDownloader.ACTION_CANCELLED).isEmpty());
        assertTrue(broadcasts(FileDownloader.ACTION_ERROR).isEmpty());
        // This cancel names the running download's URL, and no looper idle follows, so the
        // cancellation checked below is not left to the queued copy.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")), 0, 3);
        // Releasing the server lets the stalled transfer go on so the worker can return; join
        // waits at most 10 seconds.
        release.countDown();
        worker.join(10000);

        assertFalse(broadcasts(FileDownloader.ACTION_CANCELLED).isEmpty());
        assertTrue(broadcasts(FileDownloader.ACTION_DOWNLOADED).isEmpty());
        assertTrue(broadcasts(FileDownloader.ACTION_ERROR).isEmpty());
        // A cancelled download leaves no file at the destination.
        assertFalse(file.exists());
    }
}
