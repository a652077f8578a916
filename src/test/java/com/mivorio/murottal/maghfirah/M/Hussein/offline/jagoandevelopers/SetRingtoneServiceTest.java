/*
 * Tests SetRingtoneService by running its intent handling directly against a fake MediaStore
 * provider and recording the broadcasts it sends. Each call builds an intent carrying an asset
 * track, a folder and a sound type, then runs the handler on the test thread. It then idles the
 * main looper so the broadcasts reach the receiver. The tests check the copied file, the row
 * inserted into the provider, the system default for that type and the broadcast action, in call
 * order.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and its two broadcast actions.
     */
    private static final String P = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final AppHost.MediaStoreProvider provider = new AppHost.MediaStoreProvider();
    /**
     * Reads the provider's rows list, so rows the service inserts show up here in insertion order.
     */
    private final List<ContentValues> rows = provider.rows;

    @Before
    public void setUp() {
        // Routes every resolver call for the MediaStore authority to the fake provider before any
        // service run.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        // Both actions go into one filter, so the broadcasts list records successes and errors in
        // the order they were sent.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("Al Fatihah", "", asset, AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio290868")
                .putExtra(P + "RINGTONE_TYPE", type);
        // create() then handleIntent() runs the work synchronously on this thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Idling the main looper delivers the broadcasts the service just sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultSoundOfEachType() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Each call inserts one row, so row i belongs to call i and gets id i + 1. The third call,
        // an alarm, gives id 3. The copy must be exactly the asset's 1152 bytes.
        for (int i = 0; i < 3; i++) {
            setSound("001_al_fatihah.mp3", types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "001_al_fatihah.mp3");
            assertEquals(1152, copy.length());
            ContentValues row = rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(kinds[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(P + "RINGTONE_SET", broadcasts.get(i));
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        // A missing asset yields only the error broadcast and leaves the alarm default unset.
        setSound("no_such_track.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(P + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
