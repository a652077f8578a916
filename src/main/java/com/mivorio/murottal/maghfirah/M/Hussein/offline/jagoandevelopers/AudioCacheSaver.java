/*
 * Writes the AudioCacheMap it is given to FILENAME in the app's files folder and broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so two saves never
 * write the file at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PACKAGE + "extra.FILENAME");
        AudioCacheMap audioCache = intent.getParcelableExtra(PACKAGE + "extra.AUDIO_CACHE");
        // The result becomes the last part of the broadcast action, so receivers tell the outcome
        // by action alone, for example "...AudioCacheSaver.broadcast.ERROR" after an IOException.
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any file of that name, so each save rewrites the whole map.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                // Only the HashMap is written, not the AudioCacheMap or its status listener;
                // AudioCacheLoader reads it back as a HashMap and wraps it again.
                out.writeObject(audioCache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes out on both outcomes so a receiver can tell which save finished.
        broadcast.putExtra(PACKAGE + "extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
