/*
 * Makes a track the phone's ringtone, notification sound or alarm sound. Started by the screens
 * with the AudioItem (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager
 * type (RINGTONE_TYPE: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). It copies the track (an
 * asset from that folder, or a local file) into the public Ringtones, Notifications or Alarms
 * folder, registers the copy in MediaStore as that kind of sound, makes it the default one and
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            set = setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).setPackage(getPackageName()));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                new File(item.url).getName());
        target.getParentFile().mkdirs();
        // Asset names are relative to the playlist's asset folder, as when the screens play them.
        String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(item.url);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        String path = target.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(target.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(kind, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy set before has a row for the same path already; it is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri sound = getContentResolver().insert(table, values);
        if (sound == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }
}
