/*
 * Tracks the outcome of a cache-file save and continues any cache switch that was waiting on it.
 * Each branch acts only when the broadcast's filename equals the service's savingFile. Whether the
 * save succeeded, was cancelled or failed, the receiver sends the matching notice, clears the
 * saving flag and name, and then starts loading pendingFile if selectCache queued one. Switching
 * caches therefore runs as a chain: save the current file first, then load the new one.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Owning service whose saving and pending fields this receiver updates.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastSaved(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                // Example: with "a.dat" loaded, selectCache("b.dat") sets pendingFile to "b.dat"
                // and saves "a.dat"; when SAVED for "a.dat" arrives, this branch starts the load
                // of "b.dat".
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoad(this.service.pendingFile);
                    // startLoad clears pendingFile itself when it starts the load; this line also
                    // clears it when startLoad returns early, such as when the same file is
                    // already loading.
                    this.service.pendingFile = "";
                }
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                // The pending load still starts after a cancelled save, so a cache switch is not
                // left waiting.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoad(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
            if (filename != null && filename.equals(this.service.savingFile)) {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                // Same continuation after a failed save: the switch goes ahead even though the old
                // cache was not written.
                if (this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
                    this.service.startLoad(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
            return;
        }
    }
}
