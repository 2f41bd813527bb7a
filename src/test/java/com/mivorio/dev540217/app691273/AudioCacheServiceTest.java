/*
 * Robolectric tests that drive AudioCacheService with the same intents its callers send. Each
 * action makes the service start a helper IntentService (FileDownloader, AudioCacheSaver or
 * AudioCacheLoader). nextStarted takes that intent from the shadow application and sends it
 * through a Parcel, then the test runs the helper's onHandleIntent on this thread. Idling the main
 * looper afterwards lets the helper's result reach the service before the asserts. A local
 * HttpServer answers every download with the same five bytes, and broadcasts counts the result
 * actions the service sends.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev540217.app691273.";
    /**
     * Every request gets these bytes, and the cached file is compared with them byte for byte.
     */
    private static final byte[] BODY = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Reports shared storage as mounted, so StorageUtils.isStorageAvailable returns true while
        // the tests run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their work is done before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; the test reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Intent action(String name, String extra, String value) {
        // For example, action("DOWNLOAD", "FROM_URI", uri) gives the action P +
        // "AudioCache.action.DOWNLOAD" with the extra P + "extra.FROM_URI" holding uri.
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra." + extra, value);
    }

    /** The started intent as the service receives it, through a Parcel. */
    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails with a NullPointerException when no service was started, and with an assertion
        // error when a different helper was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, reading would start after the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return received;
    }

    private int broadcasts(String action) {
        int count = 0;
        // The shadow keeps every broadcast sent in the test, so the count covers all earlier steps
        // as well.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                count++;
        }
        return count;
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/song.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
        Intent download = nextStarted(FileDownloader.class);
        // The helper's onHandleIntent is called directly, so the download finishes before the next
        // line.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        // Lets the download's result, posted to the main thread, update the service's cache entry.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A second DOWNLOAD of a cached uri must only broadcast ALREADY_IN_CACHE and must start no
        // helper.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 2);
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());

        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 3);
        // The deletion finishes through the main looper, so the file check comes after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A deleted entry goes back to READY rather than disappearing.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.DELETED"));
    }

    @Test
    public void cacheSurvivesSaveAndLoad() {
        String uri = "http://127.0.0.1:1/a.mp3";
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // The entry is set directly and its path is never read from disk, so a made-up path works.
        first.setFilePath(uri, "/cache/a.mp3");
        first.setDownloaded(uri, true);
        first.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // Giving the same file name to the second service's LOAD_CACHE is what connects the save
        // and the load.
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "Audio214211_cache.dat"), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts(P + "AudioCache.broadcast.SAVED"));

        // A new instance starts empty, so any entry it holds after loading came from the saved
        // file.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(action("LOAD_CACHE", "FILENAME", "Audio214211_cache.dat"), 0, 1);
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts(P + "AudioCache.broadcast.LOADED"));
        assertTrue(second.isCached(uri));
        assertEquals("/cache/a.mp3", second.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus(uri));
    }
}
