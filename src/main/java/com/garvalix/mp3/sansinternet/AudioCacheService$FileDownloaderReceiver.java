/*
 * Copies download progress reported by the downloader into the service's cache entries and passes
 * it on under the service's own broadcast actions. Every branch requires a non-empty FROM_URI that
 * the cache already contains, so reports for unknown items are ignored. DOWNLOADING and DOWNLOADED
 * update the status and re-broadcast with the target path. DOWNLOADED also marks the entry
 * playable and forwards the autoplay flag. CANCELLED only records the status, and ERROR records it
 * and sends an error with or without a message.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Owning service; its cache field is read on every broadcast.
     */
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
            // The URI check keeps reports for items outside the cache from creating or changing
            // entries.
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH");
                this.service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH");
                this.service.cache.setPlayable(fromUri, true);
                this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                // Autoplay defaults to false when the downloader omits it and is forwarded
                // unchanged.
                boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                // No broadcast is sent for a cancelled download; only the stored status changes.
                this.service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
            return;
        }
        if ("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                this.service.cache.setStatus(fromUri, CacheState.ERROR);
                String error = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
                // A non-empty message selects broadcastErrorMessage, which also carries the URI;
                // otherwise broadcastError sends an empty FILE extra.
                if (error != null && error.length() > 0) {
                    this.service.broadcastErrorMessage(fromUri, error);
                } else {
                    this.service.broadcastError();
                }
            }
            return;
        }
    }
}
