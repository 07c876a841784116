/*
 * Runs the three track-info lookups through a raw TrackInfoTask reference and collects every
 * listener call in one list. AssetTrackInfoTask and RemoteTrackInfoTask read media tags, and
 * RemoteTrackInfoTask2 reads a live status page. Tag data comes from Robolectric's metadata
 * shadow. The status page comes from a local HTTP server whose answer each test sets. The run
 * helper starts a task and polls the main looper until the list holds the expected number of
 * calls.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The three lookups, started through a raw TrackInfoTask field as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Shared by all listeners and cleared only by the tests themselves, so the counts passed to
     * run are cumulative. A concurrent list lets the callbacks and the polling loop touch it from
     * different threads.
     */
    private final List<Object> calls = new CopyOnWriteArrayList<>();
    private final RemoteTrackInfoListener tagListener = calls::add;
    private final RemoteTrackInfoTask2.RemoteTrackInfoListener liveListener =
            new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    calls.add(info);
                }

                @Override
                public void onError(String url, int status) {
                    calls.add(url + " " + status);
                }
            };

    private HttpServer server;
    private String streamUrl;
    /**
     * Set by the test and read on the server's thread, hence volatile. Null makes the page answer
     * 404.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered. The tests expect the live task, given only streamUrl, to
        // request this page from the same host and port.
        server.createContext("/7.html", exchange -> {
            if (page == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls every 10 ms, idling the main looper so results posted back to it are delivered, and
     * fails after ten seconds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Object> run(TrackInfoTask task, Object param, int expectedCalls) throws InterruptedException {
        task.execute(param);
        idleUntil(() -> calls.size() >= expectedCalls);
        return calls;
    }

    @Test
    public void assetTagsComeBackAndAnUnreadableFileGivesNull() throws Exception {
        File file = File.createTempFile("ring", ".mp3");
        // Offset 0 and length 0. The data source key below is built from the same descriptor,
        // offset and length, so the tags registered under it are what the asset task reads.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nokia");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tunes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        RemoteTrackInfo tags = (RemoteTrackInfo) run(new AssetTrackInfoTask(tagListener), afd, 1).get(0);
        assertEquals(Arrays.asList("Nokia", "Tunes", "1994"), Arrays.asList(tags.artist, tags.album, tags.year));

        String missing = "http://host.invalid/missing.mp3";
        // Registering an exception for this URL makes the remote read fail. Its null result is the
        // second call in the list, after the asset tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        assertNull(run(new RemoteTrackInfoTask(tagListener), missing, 2).get(1));
    }

    @Test
    public void liveStatusPageGivesItsValues() throws Exception {
        // Expected mapping: the first field 7 is current listeners, then come status 1, peak 20,
        // max 64, unique 5 and bitrate 128. Everything after the sixth comma, including its own
        // comma, is the song title.
        page = "<html><head></head><body>7,1,20,64,5,128,Band - Song, live</body></html>";
        TrackInfo info = (TrackInfo) run(new RemoteTrackInfoTask2(liveListener), streamUrl, 1).get(0);
        assertEquals(Arrays.asList(1, 7, 5, 20, 64, 128, "Band - Song, live"), Arrays.asList(info.status,
                info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners,
                info.bitrate, info.getSongTitle()));
    }

    @Test
    public void badPageMissingPageAndRefusedConnectionReportTheUrlThenCloseWithEmptyInfo() throws Exception {
        // Each failure reports the URL with a code and then ends with TrackInfo.empty(). The code
        // is -1 for a page without the status line, -3 for a 404, and -2 once the server is
        // stopped and the connection is refused.
        page = "<html><body>Icecast server, not a status line</body></html>";
        assertEquals(Arrays.asList(streamUrl + " -1", TrackInfo.empty()),
                run(new RemoteTrackInfoTask2(liveListener), streamUrl, 2));
        calls.clear();
        page = null;
        assertEquals(Arrays.asList(streamUrl + " -3", TrackInfo.empty()),
                run(new RemoteTrackInfoTask2(liveListener), streamUrl, 2));
        calls.clear();
        // Stopping the server makes the next connection fail.
        server.stop(0);
        assertEquals(Arrays.asList(streamUrl + " -2", TrackInfo.empty()),
                run(new RemoteTrackInfoTask2(liveListener), streamUrl, 2));
    }
}
