/*
 * Runs AudioCacheService under Robolectric against a loopback HTTP server that streams a fixed
 * 100000-byte body, and checks download, cache hit, wrong content type, delete, save/load and
 * cancel. Each request is an explicit intent, and deliver() then hands every queued service start,
 * including starts the service makes itself, to one kept controller per class. Results come back
 * as broadcasts that the registered receiver collects. await() idles the main looper and polls
 * until the wanted one appears. The release latch holds /slow responses after 10 bytes, so a
 * download can be caught while it is still running.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name so every later intent reaches the instance created first, as
     * Android keeps one running instance per service.
     */
    final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Synchronized list; await() holds its lock while iterating, as iteration over such a list
     * requires.
     */
    final List<Intent> got = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Counted down once, by the cancel test or by tearDown; until then each /slow response stops
     * after its first 10 bytes.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final byte[] audio = new byte[100000];
    HttpServer server;
    String base;
    int startId;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(audio);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a /slow handler blocked on the latch does not hold up other
        // downloads.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            boolean html = ex.getRequestURI().getPath().endsWith(".html");
            ex.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // Every path, found or not, answers 200 with the full length declared; only the
            // Content-Type differs, text/html for .html paths and audio/mpeg otherwise.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, 10);
                out.flush();
                if (ex.getRequestURI().getPath().startsWith("/slow")) release.await();
                out.write(audio, 10, audio.length - 10);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        // A filter must hold every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Releasing first lets any handler still waiting on the latch finish or fail before the
        // server stops at once.
        release.countDown();
        server.stop(0);
    }

    /** Starts a service as the system does, then delivers what it starts in turn. */
    void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        deliver();
    }

    @SuppressWarnings("unchecked")
    void deliver() {
        // Drains Robolectric's queue of started services until it is empty, so starts made by a
        // service while handling a command are delivered in the same call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> c = services.get(name);
            try {
                // The first intent for a class builds and creates the service by reflection on the
                // component's class name; later intents reuse it.
                if (c == null) services.put(name, c = Robolectric.buildService(
                        (Class<Service>) Class.forName(name), i).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
    }

    AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the app until it broadcasts this AudioCache result; returns it. */
    Intent await(String result, String status) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms: each runs due main-looper work, delivers new service
        // starts, then looks for a match.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            synchronized (got) {
                for (Intent i : got) {
                    if (i.getAction().equals(P + "AudioCache.broadcast." + result)
                            && (status == null || status.equals(i.getStringExtra(P + "extra.STATUS")))) {
                        // Removing the match lets a later await for the same result wait for a new
                        // broadcast.
                        got.remove(i);
                        return i;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + result + " " + status);
    }

    String download(String name) throws Exception {
        start("DOWNLOAD", "FROM_URI", base + name);
        return await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadEndsInDownloadedThenAlreadyInCache() throws Exception {
        String path = download("a.mp3");
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(base + "a.mp3"));
        assertTrue(cache().getItem(base + "a.mp3").isComplete);

        start("DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertEquals(path, await("ALREADY_IN_CACHE", null).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void htmlAnswerIsError() throws Exception {
        // The server sends text/html for this path, so the download ends in ERROR and leaves no
        // file at the path the cache gives for it.
        start("DOWNLOAD", "FROM_URI", base + "page.html");
        await("ERROR", null);
        assertEquals(CacheItem.Status.ERROR, cache().getStatus(base + "page.html"));
        assertFalse(new File(cache().getFilePath(base + "page.html")).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String path = download("a.mp3");
        start("DELETE", "FROM_URI", base + "a.mp3");
        assertEquals(path, await("DELETED", null).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(base + "a.mp3"));
        assertEquals(CacheItem.Status.READY, cache().getStatus(base + "a.mp3"));
    }

    @Test
    public void saveThenLoadBringsEntriesBack() throws Exception {
        String uri = base + "a.mp3";
        String path = download("a.mp3");
        cache().setPlaybackPosition(uri, 1234);
        start("SAVE_CACHE", "FILENAME", "a.dat");
        await("SAVED", null);
        // A cache file that does not exist yet loads as an empty cache.
        start("LOAD_CACHE", "FILENAME", "b.dat");
        await("LOADED", null);
        assertFalse(cache().contains(uri));
        // requestCache saves b.dat before it loads a.dat.
        cache().requestCache("a.dat");
        assertEquals("b.dat", await("SAVED", null).getStringExtra(P + "extra.FILENAME"));
        assertEquals("a.dat", await("LOADED", null).getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getFilePath(uri));
        assertEquals(1234, cache().getItem(uri).playbackPosition);
        // The loaded map reports status changes again.
        start("DELETE", "FROM_URI", uri);
        await("STATUS_CHANGE", "READY");
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        String uri = base + "slow.mp3";
        // The /slow path keeps the download running after 10 bytes, so cancelDownload arrives
        // mid-transfer.
        start("DOWNLOAD", "FROM_URI", uri);
        String path = await("DOWNLOADING", null).getStringExtra(P + "extra.TO_PATH");
        cache().cancelDownload(uri);
        deliver();
        // Letting the rest of the body flow shows the cancel holds even when data arrives after
        // it.
        release.countDown();
        await("STATUS_CHANGE", "CANCELLED");
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
    }
}
