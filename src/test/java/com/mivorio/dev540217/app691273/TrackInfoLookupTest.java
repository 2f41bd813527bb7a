/*
 * Tests the status-page fetch and the two tag readers, with the test class itself acting as
 * listener for both. A JDK HttpServer on a loopback port serves one page at /7.html, and serve
 * returns a stream url on that host; HtmlFetchTask is expected to reach the page from it. Each
 * task runs with execute().get(), then the main looper is idled so that results posted to the main
 * thread land in the fields before the asserts.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest implements HtmlFetchTask.ResultListener, TrackInfoListener {

    /**
     * The fields hold the last callback's values. JUnit makes a new instance for each test, so
     * every test starts with them null or 0.
     */
    private HttpServer server;
    private ShoutcastInfo info;
    private String errorUrl;
    private int errorCode;
    private TrackInfo tags;

    @Override
    public void onResult(ShoutcastInfo info) {
        this.info = info;
    }

    @Override
    public void onError(String url, int code) {
        errorUrl = url;
        errorCode = code;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        tags = info;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page at /7.html (null: no such page) and returns the stream's url. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so the 404 and an empty page both
            // send none.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(String url) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(this);
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // Six comma-separated numbers come before the title. The title keeps its own comma, so
        // only the first six commas are expected to split fields.
        fetch(serve("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"));
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageAnswersItsCode() throws Exception {
        String url = serve("<html><body>Welcome</body></html>");
        fetch(url);
        assertEquals(url, errorUrl);
        // A page without those fields is expected to report -3 with the requested url. A 404 is
        // expected to report -1 and not call onResult, so info stays null.
        assertEquals(-3, errorCode);
        stopServer();
        fetch(serve(null));
        assertEquals(-1, errorCode);
        assertNull(info);
    }

    @Test
    public void unreachableServerAnswersTheError() throws Exception {
        String url = serve("");
        // Stopping the server before the fetch leaves its port closed, for which -2 is expected.
        // The field is cleared so that the @After method does not stop it again.
        stopServer();
        server = null;
        fetch(url);
        assertEquals(url, errorUrl);
        assertEquals(-2, errorCode);
    }

    @Test
    public void tagReadersGiveTheTagsOrNull() throws Exception {
        String url = "http://127.0.0.1:1/track.mp3";
        // The shadow keys metadata by data source, here the same url passed to execute. Album is
        // left unset and is expected to come back null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new StreamInfoTask(this).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", tags.title);
        assertEquals("Band", tags.artist);
        assertNull(tags.album);
        assertEquals("1999", tags.year);

        File file = File.createTempFile("untagged", ".mp3");
        Files.write(file.toPath(), new byte[16]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
        // Only a genre is registered for this descriptor's range. The test expects no onTrackInfo
        // call at all, so tags stays null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, 16),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        new AssetInfoTask(this).execute(fd).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tags);
    }
}
