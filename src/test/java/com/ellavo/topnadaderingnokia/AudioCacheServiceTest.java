/*
 * Drives AudioCacheService and the helper services it starts against a local HTTP server, checking
 * the cached files, item state and the broadcasts each step sends. Robolectric only records a
 * started service, so each test runs the next helper itself with runNextStartedService. It then
 * polls with await, idling the main looper, until the expected state appears. The release latch
 * holds the slow reply open for the cancel test; stopServer counts it down so that no handler
 * thread stays blocked.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.ellavo.topnadaderingnokia.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.ellavo.topnadaderingnokia.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /** Serves audio, except a 404 for missing.mp3 and an HTML page for page.mp3; slow.mp3 stops halfway until release. */
    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of 0 sends the body chunked, with no size known in advance, while -1
                // above sends no body at all.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write("ring".getBytes());
                    body.flush();
                    // The first half is flushed before waiting, so the client can reach
                    // DOWNLOADING while the reply stays open for up to 10 seconds.
                    if (path.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
                    body.write("tone".getBytes());
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first lets a still-blocked slow handler finish before stop(0) closes the
        // server.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs the service started last, with its intent parcelled on the way as the system does. */
    private ServiceController<? extends Service> runNextStartedService() throws Exception {
        Parcel parcel = Parcel.obtain();
        // getNextStartedService removes the intent it returns from the recorded starts, so each
        // call gets a different one.
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        // Writing the intent out and reading it back through a Parcel gives a copy as
        // cross-process delivery would, so an extra that cannot be parcelled fails here.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // This class loader lets Parcelable extras of the app's own classes be rebuilt when they
        // are first read.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        // The service class comes from the intent's component, so any helper service can be run
        // this way.
        Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; idling the main looper each round delivers
        // posted work and broadcasts that the conditions depend on.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The extra of each broadcast sent with the action, in order. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents(); // the helper services add to it from their workers
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                // Only broadcasts with this action count, and each adds the string extra PREFIX +
                // "extra." + extra, which is null where that extra is absent.
                if (intent.getAction().equals(PREFIX + action)) values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is PREFIX +
     * "AudioCache.action." + action, with the URL in FROM_URI.
     */
    private Intent action(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadCachesAPlayableFileThatDeleteRemoves() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String url = url("ring.mp3");

        // DOWNLOAD only queues the item; the transfer happens once the helper it starts is run on
        // the next line.
        controller.withIntent(action("DOWNLOAD", url)).startCommand(0, 1);
        runNextStartedService();
        await(() -> service.getStatus(url) == CacheState.DOWNLOADED);

        File file = new File(service.getPath(url));
        // The two halves the server sends, "ring" and "tone", together make up the whole cached
        // file.
        assertEquals("ringtone", new String(Files.readAllBytes(file.toPath())));
        assertArrayEquals(new String[] {file.getName()}, new File(service.getCacheDirectory()).list());
        assertTrue(service.getItem(url).playable);
        // Status broadcasts arrive in order: queued, downloading, downloaded.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(file.getPath()), sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));

        controller.withIntent(action("DELETE", url)).startCommand(0, 2);
        // DELETE completes asynchronously, so the test waits for the DELETED broadcast before it
        // checks the file.
        await(() -> !sent("AudioCache.broadcast.DELETED", "FROM_URI").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // A deleted item is no longer cached but still answers with READY.
        assertEquals(CacheState.READY, service.getStatus(url));

        // Downloaded again, then deleted by a service that is gone before the delete ends
        controller.withIntent(action("DOWNLOAD", url)).startCommand(0, 3);
        runNextStartedService();
        await(() -> service.getStatus(url) == CacheState.DOWNLOADED);
        // Destroying the service right after the start checks that the delete still completes and
        // sends its second DELETED broadcast.
        controller.withIntent(action("DELETE", url)).startCommand(0, 4).destroy();
        await(() -> sent("AudioCache.broadcast.DELETED", "FROM_URI").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void aFailedDownloadEndsInErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        int closedPort;
        // Binding and then closing a socket leaves a loopback port with nothing listening, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Three kinds of failure: a 404, a reply with an HTML content type, and a refused
        // connection.
        List<String> urls = List.of(url("missing.mp3"), url("page.mp3"), "http://127.0.0.1:" + closedPort + "/refused.mp3");

        for (String url : urls) {
            // download accepts each URL; the failure shows only once the helper runs.
            assertTrue(service.download(url, false, false));
            runNextStartedService();
            await(() -> service.getStatus(url) == CacheState.ERROR);
            assertFalse(service.getItem(url).playable);
        }
        assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
        // ERROR broadcasts name each URL in the FILE extra in the order tried, and none of them
        // lacks a message.
        assertEquals(urls, sent("AudioCache.broadcast.ERROR", "FILE"));
        assertFalse(sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE").contains(null));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = url("slow.mp3");

        service.download(url, false, false);
        ServiceController<? extends Service> downloader = runNextStartedService();
        await(() -> service.getStatus(url) == CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // The cancel starts another intent, which is delivered to the running downloader as its
        // second start (id 2) rather than to a new instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the server after the cancel lets the blocked read return, so the worker can
        // act on the cancel.
        release.countDown();

        await(() -> service.getStatus(url) == CacheState.CANCELLED);
        assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
    }

    @Test
    public void queueFileSavesTheLoadedMapAndLoadsTheNextSoAMapOutlivesTheService() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("saved.mp3");

        // Queuing a file with no map loaded starts a helper that loads it and broadcasts LOADED
        // with the file name.
        first.queueFile("Audio265401_cache.dat");
        runNextStartedService();
        await(() -> sent("AudioCache.broadcast.LOADED", "FILENAME").size() == 1);
        first.setPath(uri, "/sounds/saved.mp3");
        first.setPlayable(uri, true);
        first.setPositionAndStatus(uri, 42, CacheState.READY);

        // Queuing another file first saves the loaded map and then loads the new one, each in its
        // own helper run, so runNextStartedService is called twice.
        first.queueFile("Audio265402_cache.dat");
        runNextStartedService();
        await(() -> sent("AudioCache.broadcast.SAVED", "FILENAME").equals(List.of("Audio265401_cache.dat")));
        runNextStartedService();
        await(() -> sent("AudioCache.broadcast.LOADED", "FILENAME").size() == 2);
        // The newly loaded map does not hold the item that was set on the first one.
        assertFalse(first.contains(uri));

        // A fresh service that loads the saved file gets back the path, position, state and
        // playable flag, so the map lives in the file rather than in the service.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.queueFile("Audio265401_cache.dat");
        runNextStartedService();
        await(() -> sent("AudioCache.broadcast.LOADED", "FILENAME").size() == 3);
        CacheItem item = second.getItem(uri);
        assertEquals("/sounds/saved.mp3", item.path);
        assertEquals(42, item.position);
        assertEquals(CacheState.READY, item.state);
        assertTrue(item.playable);
    }
}
