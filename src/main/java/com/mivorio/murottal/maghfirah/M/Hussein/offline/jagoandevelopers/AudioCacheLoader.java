/*
 * Reads the AudioCacheMap stored in FILENAME in the app's files folder and broadcasts it with
 * LOADED; a file that does not exist yet loads as an empty map. A file that cannot be read gives
 * ERROR.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PACKAGE + "extra.FILENAME");
        Intent broadcast = new Intent(PACKAGE + "AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap audioCache = new AudioCacheMap();
            if (getFileStreamPath(fileName).exists()) {
                ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
                try {
                    audioCache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
                } finally {
                    in.close();
                }
            }
            broadcast.putExtra(PACKAGE + "extra.AUDIO_CACHE", audioCache);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            broadcast.setAction(PACKAGE + "AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PACKAGE + "extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
