/*
 * Walks the activity's playlist off the UI thread and brings each item's cache-service entry in
 * line with the network and the player. It marks cached copies unplayable when they fail the
 * check, starts queued downloads on Wi-Fi, stops items that are no longer playing and copies the
 * player's state onto the active item. doInBackground returns whether any entry changed, and
 * onPostExecute then refreshes the list adapter on the UI thread only in that case. Nothing
 * happens unless both playlist and cacheService are set.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask that updates the playable and playing status of the cached playlist items and
 * reports whether any of them changed.
 */
final class CacheStatusRefreshTask extends AsyncTask {
  /**
   * This field is never assigned here, so it must be set before execute(), because doInBackground
   * dereferences it at once.
   */
  Audio68750 audio;
  
  @Override
  protected final Object doInBackground(Object[] args) {
    boolean statusChanged = false;
    if (this.audio.playlist != null && this.audio.cacheService != null) {
      int numItems = 0;
      boolean networkAvailable = NetworkStatus.isNetworkAvailable();
      boolean wifiEnabled = NetworkStatus.isWifiEnabled();

      if (this.audio.audioService != null) {
        boolean isActiveInPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
        // When the service is playing another playlist, a placeholder from AudioItem.empty()
        // stands in for the active item.
        AudioItem activeItem = isActiveInPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
        numItems = this.audio.playlist.size();
        // The loop also stops on cancellation, and the result then covers only the items visited
        // so far.
        for (int i = 0; i < numItems && !isCancelled(); ++i) {
          AudioItem currentItem = this.audio.playlist.getItem(i);
          if (currentItem != null) {
            String itemName = currentItem.getUri();
            boolean isActiveItem = currentItem.isSameAs(activeItem);
            boolean hasData = this.audio.cacheService.containsItem(itemName);
            if (hasData) {
              CacheItem cacheItem = this.audio.cacheService.getItem(itemName);
              if (cacheItem.isCached()) {
                // Both the network and Audio68750.isCached must hold. With the network down, every
                // item whose entry reports isCached is marked unplayable.
                boolean itemIsCached = networkAvailable && Audio68750.isCached(this.audio, itemName);
                if (!itemIsCached) {
                  // The cached copy can no longer be played.
                  this.audio.cacheService.setPlayable(itemName, false);
                  statusChanged = true;
                }
              }
              CacheState currentStatus = cacheItem.getState();
              // Downloads start only for downloadable items whose source isn't local. A QUEUED
              // item without Wi-Fi matches neither branch and keeps its status.
              if (wifiEnabled && currentStatus == CacheState.QUEUED) {
                if (currentItem.isDownloadable() && !currentItem.getSource().isLocal()) {
                  this.audio.cacheService.startDownload(currentItem.getUri(), false, false);
                }
              } else if (currentStatus == CacheState.PLAYING || currentStatus == CacheState.STREAMING) {
                if (!isActiveInPlaylist || !isActiveItem) {
                  // This item is no longer the one being played.
                  this.audio.cacheService.setStatus(itemName, CacheState.STOPPED);
                  statusChanged = true;
                }
              }
            }
            // Runs whether or not the item has a cache entry. If the player is neither playing nor
            // paused, the status stays as set above.
            if (isActiveInPlaylist && isActiveItem) {
              // Mirror the player's state on the active item.
              if (this.audio.audioService.isPlaying()) {
                if (this.audio.audioService.isStreaming()) {
                  this.audio.cacheService.setStatus(itemName, CacheState.STREAMING);
                  statusChanged = true;                
                } else {
                  this.audio.cacheService.setStatus(itemName, CacheState.PLAYING);
                  statusChanged = true;                
                }
              } else if (this.audio.audioService.isPaused()) {
                this.audio.cacheService.setStatus(itemName, CacheState.PAUSED);
                statusChanged = true;              
              }
            }
          }
        }
      } else {
        // Without the audio service only the playability check runs, and no play status is
        // touched.
        numItems = this.audio.playlist.size();
        for (int i = 0; i < numItems && !isCancelled(); ++i) {
          AudioItem currentItem = this.audio.playlist.getItem(i);
          if (currentItem != null) {
            String itemName = currentItem.getUri();
            if (this.audio.cacheService.containsItem(itemName)
                && this.audio.cacheService.getItem(itemName).isCached()
                && !(networkAvailable && Audio68750.isCached(this.audio, itemName))) {
              // The cached copy can no longer be played.
              this.audio.cacheService.setPlayable(itemName, false);
              statusChanged = true;
            }
          }
        }
      }
    }
    return new Boolean(statusChanged);
  }

  protected final void onCancelled() {
    // Does nothing.
  }
  
  @Override
  protected final void onPostExecute(Object result) {
    if (!isCancelled()) {
      if (((Boolean) result).booleanValue()) {
        BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
