/*
 * Drives AudioService as Android runs it: created and bound as Robolectric does it, started with its own action
 * intents, its broadcasts heard by a registered receiver, MediaPlayer simulated with 5 s tracks
 * that take 100 ms to prepare.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets the same media info, so idle(100) is just enough to finish a
        // prepare and 5000 ms of playback reaches the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The test drives the service object held by the binder that onBind returns, while
        // commands still go through the controller.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        playlist = playlistOf("002_al_baqarah.mp3", "036_yasin.mp3", "067_al_mulk.mp3");
        playlist.assetFolder = "Audio290869";
        service.setPlaylist(playlist);
    }

    /**
     * Each file name becomes both the item's URL and, after "Title ", its title, with an empty
     * description and the ASSET type.
     */
    private static Playlist playlistOf(String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String f : files) {
            items.add(new AudioItem("Title " + f, "", f, AudioItem.TrackType.ASSET));
        }
        return new Playlist(items);
    }

    /**
     * Every command carries TRACK_INDEX and start id 1; idling runs only work already due, so a
     * 100 ms prepare is still pending when send returns.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts heard since the last call, each with its state, text or message. */
    private String events() {
        StringBuilder sb = new StringBuilder();
        for (Intent i : heard) {
            String extra = i.getStringExtra(P + "extra.STATE");
            extra = (extra != null) ? extra : i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            extra = (extra != null) ? extra : i.getStringExtra(P + "extra.ERROR_MESSAGE");
            int pos = i.getIntExtra(P + "extra.SEEK_POSITION", -1);
            // SEEK_POSITION counts only when it is not -1, the default used to tell it apart; an
            // intent with no extra prints as its bare action, e.g. TRACK_CHANGED, while a seek
            // prints as POSITION_CHANGED:3000.
            extra = (extra != null) ? extra : (pos != -1) ? "" + pos : null;
            sb.append(' ').append(i.getAction().substring((P + "broadcast.").length())).append(extra != null ? ":" + extra : "");
        }
        heard.clear();
        return sb.toString().trim();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task that falls due within it.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        // Playing index 1 announces the track and Preparing at once; Playing follows only after
        // the 100 ms prepare.
        send(service.getPlayAction(), 1);
        assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing NOW_PLAYING_TEXT_CHANGED:Title 036_yasin.mp3", events());
        idle(100);
        assertEquals("STATE_CHANGED:Playing", events());
        assertEquals("Title 036_yasin.mp3", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        idle(1000);
        send(service.getPauseAction(), 0);
        assertEquals("STATE_CHANGED:Paused", events());
        // The position holds the 1000 ms played before the pause.
        assertEquals(1000, service.getCurrentPosition());
        // Play on the paused track resumes it: only the state changes, with no TRACK_CHANGED.
        send(service.getPlayAction(), 1);
        assertEquals("STATE_CHANGED:Playing", events());
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED:3000", events());
        assertEquals(3000, service.getCurrentPosition());

        // Next from 1 reaches 2 and previous returns to 1; each new track needs idle(100) to start
        // playing.
        send(service.getNextAction(), 0);
        idle(100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && playlist.getItem(2).isSameTrack(service.getCurrentItem()));
        send(service.getPreviousAction(), 0);
        idle(100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && playlist.getItem(1).isSameTrack(service.getCurrentItem()));
        // Discards the skip broadcasts so only the stop's broadcast is checked.
        events();
        send(service.getStopAction(), 0);
        assertEquals("STATE_CHANGED:Stopped", events());
        assertFalse(service.isTrackLoaded());
        // With nothing loaded the duration is reported as -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Each row is repeat mode, starting index, index expected after the track ends, and the
        // state then; e.g. OFF from 2 has no next track and stops, ALL_TRACKS from 2 wraps to 0,
        // ONE_TRACK from 1 plays 1 again.
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, 1, AudioService.State.Playing},
                {Playlist.RepeatMode.OFF, 2, 2, AudioService.State.Stopped},
                {Playlist.RepeatMode.ALL_TRACKS, 2, 0, AudioService.State.Playing},
                {Playlist.RepeatMode.ONE_TRACK, 1, 1, AudioService.State.Playing}};
        for (Object[] c : cases) {
            // Stopping first resets whatever the previous row left playing.
            send(service.getStopAction(), 0);
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), (Integer) c[1]);
            idle(100);
            events();
            // 5000 ms lets the track end and the extra 100 ms lets the following track finish
            // preparing.
            idle(5100);
            String name = c[0] + " from " + c[1];
            assertEquals(name, c[2], playlist.getCurrentIndex());
            assertEquals(name, c[3], service.getState());
            // A following track, even the same one under ONE_TRACK, is announced as a fresh start
            // whose title comes from its URL.
            assertEquals(name, c[3] == AudioService.State.Stopped ? "STATE_CHANGED:Stopped" : "TRACK_CHANGED STATE_CHANGED:Preparing "
                    + "NOW_PLAYING_TEXT_CHANGED:Title " + playlist.getItem((Integer) c[2]).url + " STATE_CHANGED:Playing", events());
        }
    }

    @Test
    public void unplayableSourceReportsErrorAndStops() {
        service.setPlaylist(playlistOf("missing.mp3"));
        send(service.getPlayAction(), 0);
        // The whole sequence arrives during send's idle: the failure shows after Preparing, with
        // Stopped sent before the ERROR message.
        assertEquals("TRACK_CHANGED STATE_CHANGED:Preparing NOW_PLAYING_TEXT_CHANGED:Title missing.mp3 "
                + "STATE_CHANGED:Stopped ERROR:Cannot play Title missing.mp3", events());
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialReceiverTakesPausedItem() {
        // awaitingItem and pendingItem are static, so they are set here and reset at the end for
        // later tests.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        send(service.getPlayAction(), 2);
        idle(100);
        // While the track plays it is not handed over; the pause below passes it to the receiver
        // and clears awaitingItem.
        assertFalse(playlist.getItem(2).isSameTrack(InterstitialHelperBase.pendingItem));
        send(service.getPauseAction(), 0);
        assertTrue(playlist.getItem(2).isSameTrack(InterstitialHelperBase.pendingItem));
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.pendingItem = null;
    }
}
