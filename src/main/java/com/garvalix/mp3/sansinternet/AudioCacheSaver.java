/*
 * Runs on the IntentService worker thread and stores the map as the cache directory followed by
 * the entry table, through AudioCacheMap.writeTo, in the order that AudioCacheLoader reads them
 * back.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is given to the named file among the app's files, then broadcasts
 * SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.garvalix.mp3.sansinternet.extra.AUDIO_CACHE");
        // This stays SAVED unless opening, writing or closing the file throws an IOException.
        String result = "com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any earlier file of that name.
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                // Closing flushes the buffered bytes into the file, so a failure here also gives
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name travels with the result so a receiver can tell which save finished.
        broadcast.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
