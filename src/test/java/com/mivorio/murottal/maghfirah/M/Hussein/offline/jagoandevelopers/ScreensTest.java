/*
 * The jobs of both track-list screens, each run on Audio290868 and on Audio290869 the way the app
 * runs: AppHost starts the screen and plays the system's part for the services (one instance per
 * class, started intents delivered, binds connected), MediaPlayer simulated with 60 s tracks.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Parameterized over two (screen, other) pairs, so each test runs once for Audio290868 and once
 * for Audio290869, with the other screen as the second list. The AppHost.ShadowPreparingActivity
 * shadow applies to every test here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowPreparingActivity.class)
public class ScreensTest {
    /**
     * Package prefix with a trailing dot, used to build class names for intents, the preference
     * file names, broadcast actions and extra keys. For example, P + "AudioActivity" names the
     * preference file that both screens read through stored().
     */
    private static final String P = AppHost.PACKAGE + ".";

    /**
     * The "{0}" pattern names each run after its screen parameter, so a failure report shows which
     * screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The pairs are swapped in the second row, so anotherListPlayingLeavesTheControlsAlone
        // checks interference in both directions.
        return Arrays.asList(new Object[][]{{"Audio290868", "Audio290869"}, {"Audio290869", "Audio290868"}});
    }

    private final String screen;
    /**
     * Used only when a test needs a different list to be playing before the screen under test
     * opens.
     */
    private final String other;
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own host and no player
     * state carries over.
     */
    private final AppHost host = new AppHost();
    /**
     * Filled in setUp from the screen's own title array. Tests index up to titles[2], so that
     * array must hold at least three tracks.
     */
    private String[] titles;

    public ScreensTest(String screen, String other) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void setUp() throws Exception {
        // Must run before anything reads host.app, because the title lookup on the next line
        // depends on it.
        host.host();
        // The resource name is built from the screen, e.g. "Audio290868_track_titles", so both
        // screens need arrays with matching suffixes.
        titles = host.app.getResources().getStringArray(id(screen + "_track_titles", "array"));
    }

    /**
     * Resolves a resource by name at run time. getIdentifier gives 0 for an unknown name, so a
     * misspelt id shows up as a failed lookup later, not here.
     */
    private int id(String name, String type) {
        return host.app.getResources().getIdentifier(name, type, AppHost.PACKAGE);
    }

    /**
     * Builds an explicit intent from the bare class name, e.g. P + "Audio290868", and returns
     * whatever activity the host reports as current afterwards.
     */
    private Activity open(String name) throws Exception {
        host.open(new Intent().setClassName(host.app, P + name));
        return host.current();
    }

    /**
     * A script of steps separated by semicolons, handed to host.perform one at a time in order.
     * "tap 1;wait 3" becomes "tap 1" then "wait 3". Nothing is trimmed, so no spaces may sit
     * around the semicolons.
     */
    private void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            host.perform(step);
        }
    }

    /**
     * Looks in the current activity on every call, so after a rotate step it finds the recreated
     * views and not stale ones.
     */
    private View view(String name) {
        return host.current().findViewById(id(name, "id"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private AudioService audio() throws Exception {
        return (AudioService) host.service(AudioService.class.getName()).get();
    }

    /**
     * Both screens share one preference file. A missing key gives null, which makes an
     * assertEquals against "SHUFFLE" and similar values fail.
     */
    private String stored(String key) {
        return host.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Takes the next started activity from the application's queue, so each call consumes one
     * start. The assertion guards against picking up some other activity start.
     */
    private String sharedText() {
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fresh screen with nothing played: the title comes from "<screen>_activity_title" with no up
     * arrow, each row shows its title and description, and both clocks read 0:00.
     */
    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) open(screen);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(id(screen + "_activity_title", "string")), bar.getTitle());
        // The bitwise AND is 0 only when the home-as-up flag is off.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] descriptions = activity.getResources().getStringArray(id(screen + "_track_descriptions", "array"));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) host.row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) host.row(i).findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals(View.VISIBLE, view("play").getVisibility());
        assertEquals(View.GONE, view("pause").getVisibility());
        assertTrue(view("prev").isShown() && view("next").isShown() && view("indicator_shuffle").isShown() && view("indicator_repeat").isShown());
        assertEquals("0:00", text("time_current"));
        assertEquals("0:00", text("time_total"));
    }

    @Test
    public void tapPlaysPauseBlinksAndPlayResumes() throws Exception {
        open(screen);
        // With the simulated 60 s tracks, the seek bar max is the duration in milliseconds,
        // formatted as "1:00". After these steps the running clock reads "0:02".
        run("tap 1;wait 3");
        assertEquals(AudioService.State.Playing, audio().getState());
        assertEquals(titles[1], text("track_title"));
        assertEquals(View.GONE, view("play").getVisibility());
        assertEquals(View.VISIBLE, view("pause").getVisibility());
        assertEquals(AppHost.TRACK_DURATION_MS, ((SeekBar) view("seekbar")).getMax());
        assertEquals("1:00", text("time_total"));
        assertEquals("0:02", text("time_current"));

        // While paused, time_current blinks: hidden after the first 500 ms and shown again after
        // the next 500 ms.
        run("click pause");
        assertEquals(AudioService.State.Paused, audio().getState());
        assertEquals(View.VISIBLE, view("play").getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, view("time_current").getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view("time_current").getVisibility());

        // After resuming, the clock is still visible 500 ms later, which shows the blinking
        // stopped with playback.
        run("click play");
        assertEquals(AudioService.State.Playing, audio().getState());
        assertEquals(View.VISIBLE, view("pause").getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view("time_current").getVisibility());
    }

    @Test
    public void nextAndPreviousMoveTheServiceTrack() throws Exception {
        open(screen);
        // Next and prev must move the service's current item, not only the label, and playback
        // keeps going across the change.
        run("tap 0;wait 1;click next;wait 1");
        assertEquals(titles[1], audio().getCurrentItem().title);
        assertEquals(titles[1], text("track_title"));
        assertEquals(AudioService.State.Playing, audio().getState());
        run("click prev;wait 1");
        assertEquals(titles[0], audio().getCurrentItem().title);
        assertEquals(titles[0], text("track_title"));
    }

    @Test
    public void seekBarDragSeeksAndMovesTheTime() throws Exception {
        open(screen);
        // A drag to 30000 ms moves both the service position and the label, which reads 30000 /
        // 1000 = 30 s, "0:30".
        run("tap 0;wait 1;seek 30000");
        assertEquals(30000, audio().getCurrentPosition());
        assertEquals("0:30", text("time_current"));
    }

    /**
     * Each press flips the mode and stores it as "SHUFFLE" or "SEQUENTIAL" under PLAYLIST_MODE.
     * The service's mode follows the stored value, and the menu item sets the same value.
     */
    @Test
    public void shuffleButtonAndItemsToggleTheStoredMode() throws Exception {
        open(screen);
        run("click indicator_shuffle");
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        run("click indicator_shuffle");
        assertEquals("Shuffle is off", toast());
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        run("menu shuffle_mode_on");
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Builds a new menu and runs create before prepare, because prepare sets checked states on
     * items that create adds. The checked item then reflects the stored mode.
     */
    private MenuBuilder preparedMenu() {
        MenuBuilder menu = new MenuBuilder(host.current());
        host.current().onCreateOptionsMenu(menu);
        host.current().onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The first press gives ONE_TRACK, so the screen starts in OFF. Three presses cycle ONE_TRACK,
     * ALL_TRACKS, OFF and return to the start, each with its toast and matching service mode.
     */
    @Test
    public void repeatButtonCyclesAndItemsSetTheMode() throws Exception {
        open(screen);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            run("click indicator_repeat");
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], stored("REPEAT_MODE"));
            assertEquals(modes[i], audio().getRepeatMode().name());
        }
        run("menu repeat_mode_single");
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertTrue(preparedMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsShareStopAndGoToCurrentTrack() throws Exception {
        open(screen);
        // Sharing while track 2 plays sends "Listening to " plus its title.
        run("tap 2;wait 1;menu share");
        assertEquals("Listening to " + titles[2], sharedText());
        // Stop clears the title to "" and shows play. After that, going to the current track has
        // nothing to find and only toasts.
        run("menu stop");
        assertEquals(AudioService.State.Stopped, audio().getState());
        assertEquals("", text("track_title"));
        assertEquals(View.VISIBLE, view("play").getVisibility());
        run("menu goto_current_track");
        assertEquals("No current track", toast());
    }

    @Test
    public void contextMenuShowsTrackInfoAndSharesTheTrack() throws Exception {
        open(screen);
        // Row 0's dialog is opened and dismissed first, so the latest dialog checked below is row
        // 1's and no leftover from row 0.
        run("long 0 Track info;button OK;long 1 Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        TextView description = dialog.findViewById(R.id.description_text);
        assertEquals(host.current().getResources().getStringArray(id(screen + "_track_descriptions", "array"))[1], description.getText().toString());
        // The artist heading is hidden for these tracks.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        run("button OK");
        assertFalse(dialog.isShowing());
        run("long 2 Share this track");
        assertEquals("Listening to " + titles[2], sharedText());
    }

    /** Alarm through the write-settings screen and the storage request, ringtone with both held, notification after a refusal. */
    @Test
    public void setAsSoundGoesThroughThePermissionFlowsToSetRingtoneService() throws Exception {
        // External storage must read as mounted for the sound flow to proceed to the storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = open(screen);
        ShadowActivity shadow = shadowOf(activity);
        // The write-settings op is refused first, so the screen must explain and send the user to
        // the system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        run("long 0 Set as alarm sound");
        assertEquals(activity.getString(R.string.write_settings_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        run("button OK");
        // Pressing OK starts the system's manage-write-settings screen for this package and waits
        // for its result.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + AppHost.PACKAGE, settings.intent.getDataString());

        // The op is granted before the result arrives, because the screen checks it again on
        // return and then asks for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, grantStorage(shadow)); // the screens' request code for an alarm sound
        assertSoundRequested(0, RingtoneManager.TYPE_ALARM);

        // The item is taken from a context menu built fresh for row 1. With both permissions held,
        // the service starts at once with no dialog.
        activity.onContextItemSelected(host.find(contextMenu(1), "Set as ringtone"));
        assertSoundRequested(1, RingtoneManager.TYPE_RINGTONE);

        // Storage refused once before: the screen explains first, then asks.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is now refused and a rationale is due, so the screen shows its explanation and
        // asks only after OK. It uses request code 2 for a notification sound.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(host.find(contextMenu(2), "Set as notification sound"));
        assertEquals(activity.getString(R.string.file_save_permission_request), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        run("button OK");
        assertEquals(2, grantStorage(shadow));
        assertSoundRequested(2, RingtoneManager.TYPE_NOTIFICATION);
    }

    /** The user grants the storage permission in the system's dialog; gives the request code. */
    private int grantStorage(ShadowActivity shadow) {
        // The permission is granted before the result is delivered, so any check the screen makes
        // on receipt sees it held.
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(host.app).grantPermissions(asked);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The result carries the permission names and grant results under the framework's
        // request-permissions extra keys, as the system dialog returns them.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
        // Returned so the caller can check which sound type made the request.
        return request.requestCode;
    }

    /** The user's answer in the system's write-settings screen. */
    private void writeSettings(int mode) {
        ShadowAppOpsManager ops = shadowOf(host.app.getSystemService(AppOpsManager.class));
        // Sets the write-settings op for this app's uid and package, which the screen's permission
        // check reads.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), AppHost.PACKAGE, mode);
    }

    private android.view.Menu contextMenu(int row) {
        // Built from the row's own createContextMenu, so the items and titles are the ones the
        // screen adds for that row. host.find then picks one by title.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(host.current());
        host.row(row).createContextMenu(menu);
        return menu;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private void assertSoundRequested(int track, int type) {
        // Consumes the next started service. The -1 default makes a missing type extra fail, and
        // the folder extra must equal the screen's name.
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sent.getComponent().getClassName());
        assertEquals(type, sent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(titles[track], ((AudioItem) sent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(screen, sent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void connectingTheCacheServiceClearsAStalePlayingMark() throws Exception {
        String url = host.app.getResources().getStringArray(id(screen + "_track_files", "array"))[0];
        AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName()).get();
        // The status is set before the screen opens, so only the screen's connection to the cache
        // service can turn it back.
        cache.setStatus(url, CacheItem.Status.PLAYING); // left by an earlier run; nothing plays now
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        // With CATEGORY_DEFAULT in the filter, a status broadcast sent with that category still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS"));
            }
        }, filter);
        open(screen);
        // The recorded list is the failure message, so a failing run shows every status that did
        // arrive.
        assertTrue(heard.toString(), heard.contains(url + " STOPPED"));
    }

    @Test
    public void recreateBringsBackTheTrackInfoDialogAndTitle() throws Exception {
        open(screen);
        // After a rotate the screen must show the track info dialog for row 1 again and restore
        // the playing title.
        run("tap 1;wait 1;long 1 Track info;rotate");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[1], text(dialog, R.id.title_text));
        assertEquals(titles[1], text("track_title"));
    }

    @Test
    public void preferencesAndStorePageOpenTheirTargets() throws Exception {
        open(screen);
        run("menu Preferences");
        assertTrue(host.current() instanceof PodcastPreferences);
        // Returns to the track screen before the next step, so its options menu is the one used.
        run("up");
        run("menu Rate this app");
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + AppHost.PACKAGE, store.getDataString());
    }

    @Test
    public void withoutPlaylistTheControlsSayNoPlaylist() throws Exception {
        // A load left underway: the screen waits for the manager's playlist.
        host.app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        open(screen);
        // With no playlist loaded, the list has no adapter at all.
        assertNull(AppHost.findList(host.current().getWindow().getDecorView()).getAdapter());
        run("click next");
        assertEquals("No playlist", toast());
        run("menu share");
        // With no track to name, sharing falls back to the app's name.
        assertEquals("Listening to " + host.app.getString(R.string.app_name), sharedText());
    }

    @Test
    public void anotherListPlayingLeavesTheControlsAlone() throws Exception {
        // The other list starts playing first, and the screen under test opens while it plays.
        open(other);
        run("tap 0;wait 1");
        AudioItem playing = audio().getCurrentItem();
        open(screen);
        run("wait 1;click next;wait 1");
        // Next on this screen leaves the other list's track and state untouched. The screen shows
        // play, a disabled seek bar and an empty title instead of mirroring it.
        assertEquals(playing, audio().getCurrentItem());
        assertEquals(AudioService.State.Playing, audio().getState());
        assertEquals(View.VISIBLE, view("play").getVisibility());
        assertFalse(view("seekbar").isEnabled());
        assertEquals("", text("track_title"));
    }

    @Test
    public void untitledTrackShowsNoTrackWhichStopKeeps() throws Exception {
        open(screen);
        AudioListAdapter adapter = (AudioListAdapter) AppHost.findList(host.current().getWindow().getDecorView()).getAdapter();
        // The title is blanked on the adapter's item before the tap, so the playing item has no
        // title.
        adapter.getItem(0).title = "";
        run("tap 0;wait 1");
        assertEquals("No track", text("track_title"));
        run("menu stop");
        // The "No track" label is kept after stop, unlike the empty label a stop leaves for a
        // titled track.
        assertEquals("No track", text("track_title"));
    }
}
