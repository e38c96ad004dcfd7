package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the named file and broadcasts it with
 * LOADED. A file that does not exist yet loads as an empty cache; a file that cannot be read gives
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
        Intent broadcast = new Intent("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.LOADED");
        try {
            BufferedInputStream raw = new BufferedInputStream(openFileInput(filename));
            try {
                ObjectInputStream in = new ObjectInputStream(raw);
                broadcast.putExtra("com.garvalix.mp3.sansinternet.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } finally {
                raw.close();
            }
        } catch (FileNotFoundException e) {
            broadcast.putExtra("com.garvalix.mp3.sansinternet.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            broadcast.setAction("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.ERROR");
        } catch (ClassNotFoundException e) {
            broadcast.setAction("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
