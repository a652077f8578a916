/*
 * The playlist's rules: moving at the ends under each repeat mode, shuffling, and a feed track
 * expanded from an RSS file served on the loopback address.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Playlist.AdvanceReason.AUTOMATIC;
import static com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a three-track asset playlist a, b, c with titles A, B, C and no descriptions, set to
     * the given repeat mode and current index.
     */
    private static Playlist three(Playlist.RepeatMode mode, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("F/list", "t");
        expander.repeatMode = mode;
        Playlist playlist = expander.expand(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[0], new String[]{"asset", "asset", "asset"}).getPlaylist();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = three(Playlist.RepeatMode.OFF, 2);
        // Under OFF, moving past either end fails and leaves the index where it was.
        assertFalse(off.moveToNext(AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK, 2);
        // ONE_TRACK keeps the track on an automatic advance, but a manual one moves on, wrapping
        // from 2 to 0.
        assertTrue(one.moveToNext(AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.moveToNext(MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways, 2 to 0 and back to 2.
        assertTrue(all.moveToNext(AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        Playlist playlist = three(Playlist.RepeatMode.OFF, 1);
        AudioItem current = playlist.getCurrentItem();
        // Ten shuffles give many chances to move the current item; it must stay the same object.
        for (int i = 0; i < 10; i++) playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) urls.add(playlist.getItemUrl(i));
        assertEquals(Set.of("a.mp3", "b.mp3", "c.mp3"), urls);
        // isSameAs holds against the unshuffled list whatever order the shuffles left, so it does
        // not depend on order.
        assertTrue(playlist.isSameAs(three(Playlist.RepeatMode.OFF, 1)));
    }

    @Test
    public void feedTrackExpandsIntoItsEnclosures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known once create binds the socket, before the server starts.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // One item has an enclosure and one has none; only the first becomes a track.
        byte[] rss = ("<rss><channel><title>Feed</title><item><title>Episode 1</title><description>first</description>"
                + "<enclosure url=\"" + base + "1.mp3\" type=\"audio/mpeg\"/></item><item><title>No audio</title></item>"
                + "</channel></rss>").getBytes("UTF-8");
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        try {
            Playlist playlist = new Playlist.PlaylistExpander("F/list", "t").expand(new String[]{"a.mp3", base + "feed.xml"},
                    new String[]{"A", "Feed"}, new String[]{"", ""}, new String[]{"asset", "feed"}).getPlaylist();
            // The asset track plus the single episode: the feed entry is replaced by its
            // enclosures and the item without audio is dropped.
            assertEquals(2, playlist.size());
            AudioItem episode = playlist.getItem(1);
            assertEquals("Episode 1", episode.title);
            assertEquals(base + "1.mp3", episode.url);
            // The episode keeps the remote enclosure URL and counts as cacheable.
            assertTrue(episode.isCacheable());
            // an unreadable feed leaves no playlist, so the manager reports ERROR_EXPANDING
            assertNull(new Playlist.PlaylistExpander("F/list", "t").expand(new String[]{base + "gone.xml"},
                    new String[]{""}, new String[]{""}, new String[]{"feed"}).getPlaylist());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
