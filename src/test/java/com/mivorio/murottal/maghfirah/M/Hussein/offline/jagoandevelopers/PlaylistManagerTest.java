/*
 * Drives both playlist managers as Android runs them: each request is an intent delivered to one
 * service instance, each result a broadcast heard by a registered receiver.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private ServiceController<? extends Service> service;
    /**
     * Set by check before anything else, since action, broadcast and resource names are all built
     * from it.
     */
    private String screen;

    @Test
    public void manager290868ExpandsSavesLoadsAndCancels() throws Exception {
        check(Audio290868_PlaylistManager.class, "Audio290868", Audio290868_PlaylistManager::setCurrentPlaylist,
                Audio290868_PlaylistManager::getCurrentPlaylist, Audio290868_PlaylistManager::getStatus);
    }

    @Test
    public void manager290869ExpandsSavesLoadsAndCancels() throws Exception {
        check(Audio290869_PlaylistManager.class, "Audio290869", Audio290869_PlaylistManager::setLoadedPlaylist,
                Audio290869_PlaylistManager::getLoadedPlaylist, Audio290869_PlaylistManager::getStatus);
    }

    /**
     * Runs one manager through EXPAND with save, LOAD, stale and missing LOAD, and CANCEL; seed
     * and kept set and read the manager's current playlist, and status reads the status it keeps.
     */
    private void check(Class<? extends Service> cls, String name, Consumer<Playlist> seed, Supplier<Playlist> kept,
                       Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        screen = name;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Created once without an intent; every send delivers to this same instance.
        service = Robolectric.buildService(cls).create();

        // EXPAND from the screen's arrays, the way the screen asks for it, then SAVE after it
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(app);
        empty.id = screen + "/playlist";
        // The manager starts from an empty playlist with this id, and the expanded broadcast is
        // checked for the same id.
        seed.accept(empty.build());
        // Each resource id is looked up by name, e.g. Audio290868_track_files;
        // SAVE_AFTER_EXPANDING makes the manager also write list.json and send PLAYLIST_SAVED.
        send("EXPAND", "FILES_RES_ID", array("files"), "TITLES_RES_ID", array("titles"), "DESCRIPTIONS_RES_ID", array("descriptions"),
                "TRACK_TYPES_RES_ID", array("types"), "FILENAME", "list.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals(screen + "/playlist", await("PLAYLIST_EXPANDED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("list.json", await("PLAYLIST_SAVED").getStringExtra(P + "PlaylistManager.extra.FILENAME"));
        Playlist expanded = kept.get();
        assertEquals(3, expanded.size());
        assertTrue(new File(app.getFilesDir(), "list.json").exists());
        // Every expanded URL must name a file in the playlist's asset folder.
        List<String> assets = Arrays.asList(app.getAssets().list(expanded.assetFolder));
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(assets.contains(expanded.getItemUrl(i)));
        }

        // LOAD of the fresh file gives the same tracks back
        send("LOAD", "FILENAME", "list.json");
        await("PLAYLIST_LOADED");
        Playlist loaded = kept.get();
        // LOAD replaces the kept playlist with a new object holding the same tracks, order and
        // folder.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(expanded.assetFolder, loaded.assetFolder);

        // a file older than MAX_AGE is stale, a missing one not found; the status is kept
        Thread.sleep(5);
        send("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        send("LOAD", "FILENAME", "missing.json");
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // The NOT_FOUND of the last load is still reported after its broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        // after CANCEL a request still queued on this instance loads nothing
        send("CANCEL");
        send("LOAD", "FILENAME", "list.json");
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // The cancelled load leaves the playlist from the earlier LOAD in place.
        assertSame(loaded, kept.get());
        service.destroy();
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array of that name exists.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private void send(String action, Object... extras) {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        // Extras come as key/value pairs, so an odd count fails on the missing value; keys take
        // the shared PlaylistManager.extra prefix without the screen name, unlike the action.
        for (int i = 0; i < extras.length; i += 2) {
            String key = P + "PlaylistManager.extra." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        // Every command uses start id 1; the result arrives later as a broadcast, read by await.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Waits for the next broadcast of this kind from the manager's worker thread.
     */
    private Intent await(String broadcast) throws InterruptedException {
        String action = P + screen + ".PlaylistManager.broadcast." + broadcast;
        // Polls every 5 ms for up to 10 s; each pass runs due main-looper work so broadcasts sent
        // meanwhile reach the receiver.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : heard) {
                if (action.equals(intent.getAction())) {
                    // Takes the earliest matching broadcast out of the list; others stay for later
                    // awaits.
                    heard.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + broadcast);
    }
}
