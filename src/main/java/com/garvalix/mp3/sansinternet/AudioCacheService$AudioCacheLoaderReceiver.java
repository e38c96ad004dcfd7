/*
 * Tracks the outcome of a cache-file load and updates the owning service's load state to match.
 * Each branch acts only when the broadcast's filename equals the service's loadingFile, so a
 * result for a load the service no longer tracks is ignored. On success the parcelled map becomes
 * the service's cache, gets a listener, and a loaded broadcast goes out before the loading flag
 * and name are cleared. Cancellation and error send a notice and clear the same two fields.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Owning service; this receiver reads and writes its package-visible fields directly.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            // Example: after a cancel leaves loadingFile as "", a late LOADED for "a.dat" fails
            // this match and changes nothing.
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.loadedFile = filename;
                // The received map replaces the whole cache, so entries held before the load are
                // no longer reachable through the service.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.garvalix.mp3.sansinternet.extra.AUDIO_CACHE");
                // Clearing pendingFile here stops the saver receiver from starting a second load
                // of the file that has just arrived.
                if (filename.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }
                // The listener set in onCreate belonged to the replaced map, so the new map gets
                // its own.
                this.service.cache.setListener(new LoaderCacheListener(this));
                this.service.broadcastLoaded(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            if (filename != null && filename.equals(this.service.loadingFile)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
            return;
        }
    }
}
