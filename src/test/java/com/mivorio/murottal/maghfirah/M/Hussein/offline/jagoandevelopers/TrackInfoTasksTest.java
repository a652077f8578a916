/*
 * Runs the three track-info tasks on AsyncTask and checks what each passes to its listener. The
 * Shoutcast task reads a status page from a local HttpServer whose page text can be swapped
 * between runs. await blocks on the task's result, then idles the main looper so the listener
 * receives the result and appends it to results. Each await takes exactly that one result back
 * out, so the list starts empty for the next task.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Failure> results = new ArrayList<>();
    /**
     * Records every result the tasks deliver on the main thread.
     */
    private final TrackInfoTask.Listener listener = results::add;

    /** Waits for the task's work, then lets the main looper deliver its result to the listener. */
    private Failure await(AsyncTask<?, ?, Failure> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one delivery per task. It is removed so the next await starts from an empty
        // list.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void shoutcastStatusPageIsParsedAndBadPageGivesEmpty() throws Exception {
        // Held in an array so the handler reads the current page text, which the test swaps later.
        String[] page = {"<html><body>3,1,9,100,2,128,Al Fatihah, verse 1</body></html>"};
        // Port 0 lets the system pick a free port, read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // The URL ends in "/;stream.mp3" while the server only answers paths beginning with
            // /7.html, so the parsed result shows the task requested that status path.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Failure info = await(new ShoutcastInfoTask(listener).execute(url));
            // The six leading numbers map in order to current listeners, status, peak, max, unique
            // and bitrate. Everything after the sixth comma, its own comma included, is the song
            // title.
            assertEquals("Al Fatihah, verse 1", info.getSongTitle());
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(9, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            page[0] = "<html><body>Not a status page</body></html>";
            // A page without the numbers yields the shared empty instance, checked by identity.
            assertSame(Failure.empty(), await(new ShoutcastInfoTask(listener).execute(url)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readableAssetGivesEmptyAndMissingLocalFileGivesNull() throws Exception {
        assertSame(Failure.empty(), await(new AssetInfoTask(listener).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio290868/001_al_fatihah.mp3"))));
        // A path that does not exist yields null rather than the empty instance.
        assertNull(await(new LocalInfoTask(listener).execute("/no/such/track.mp3")));
    }
}
