/*
 * Reconciles the Audio71343 owner's playlist with its cache service records off the main thread.
 * When the audio service is bound, it clears playable flags, stops stale PLAYING or STREAMING
 * entries and marks the current item with the service's playback state. When the service is
 * unbound, it only clears playable flags. The changed flag goes to onPostExecute, which refreshes
 * the list adapter if the task was not cancelled.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask: sync cache item states with the playlist and the current playback.
 */
final class CacheSyncTaskB extends AsyncTask {
   /**
    * Must be set before the task runs; no null check guards it.
    */
   Audio71343 owner;

   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      boolean result;
      // Without a playlist or the cache service, the task does nothing and returns false.
      if (this.owner.playlist != null && this.owner.audioCacheService != null) {
         // Both preference flags are read once, so the whole pass uses one consistent setting.
         boolean cacheEnabled = CachePrefs.isCacheEnabled();
         boolean deleteEnabled = CachePrefs.isDeleteEnabled();
         if (this.owner.audioService != null) {
            // inCurrentPlaylist tells whether the service's current item belongs to this list at
            // all.
            boolean inCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
            AudioItem currentItem;
            if (inCurrentPlaylist) {
               currentItem = this.owner.audioService.getCurrentItem();
            } else {
               // When the service is on a different playlist, rows are compared with an empty
               // item; isCurrent is only acted on together with inCurrentPlaylist.
               currentItem = AudioItem.empty();
            }

            int count = this.owner.playlist.size();

            for(int index = 0; index < count; ++index) {
               // Each item first checks for cancellation; breaking out still returns the changes
               // made up to that point.
               if(this.isCancelled() == false) {
                  AudioItem listItem = this.owner.playlist.getItem(index);
                  if (listItem != null) {
                     // The URI serves as the key in the cache service.
                     String key = listItem.getUri();
                     boolean isCurrent = listItem.isSameAs(currentItem);
                     if (this.owner.audioCacheService.containsItem(key)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(key);
                        boolean active;
                        // An item can only lose its playable flag here, never gain it: when
                        // caching is off or isCached rejects the key.
                        if (cacheItem.isCached()) {
                           if (cacheEnabled && this.owner.isCached(key)) {
                              active = true;
                           } else {
                              active = false;
                           }

                           if (!active) {
                              this.owner.audioCacheService.setPlayable(key, false);
                              changed = true;
                           }
                        }

                        CacheState state = cacheItem.getState();
                        // QUEUED with delete on starts a download for a cached, non-remote item.
                        // Because of the else-if, a QUEUED entry is never stopped here.
                        if (deleteEnabled && state == CacheState.QUEUED) {
                           if (listItem.isCached() && !listItem.getSource().isRemote()) {
                              this.owner.audioCacheService.startDownload(listItem.getUri(), false, false);
                           }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!inCurrentPlaylist || !isCurrent)) {
                           // An entry left PLAYING or STREAMING that is not the current item is
                           // put back to STOPPED.
                           this.owner.audioCacheService.setStatus(key, CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // This block does not depend on containsItem, so the current item's status is
                     // set even for a key not yet in the cache. Playing and streaming gives
                     // STREAMING, playing alone gives PLAYING, paused gives PAUSED, and otherwise
                     // nothing changes.
                     if (inCurrentPlaylist && isCurrent) {
                        if (this.owner.audioService.isPlaying()) {
                           if (this.owner.audioService.isStreaming()) {
                              this.owner.audioCacheService.setStatus(key, CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.owner.audioCacheService.setStatus(key, CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (this.owner.audioService.isPaused()) {
                           this.owner.audioCacheService.setStatus(key, CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }else{
                  break;
               }
            }

            result = changed;
         } else {
            // With no audio service, there is no current item, so only the playable pass runs.
            int count = this.owner.playlist.size();

            // Cancellation in the loop condition stops this pass between items.
            for (int index = 0; index < count && !this.isCancelled(); ++index) {
               AudioItem listItem = this.owner.playlist.getItem(index);
               if (listItem != null) {
                  String key = listItem.getUri();
                  if (this.owner.audioCacheService.containsItem(key)) {
                     if (this.owner.audioCacheService.getItem(key).isCached()) {
                        boolean active;
                        if (cacheEnabled && this.owner.isCached(key)) {
                           active = true;
                        } else {
                           active = false;
                        }

                        if (!active) {
                           this.owner.audioCacheService.setPlayable(key, false);
                           changed = true;
                        }
                     }
                  }
               }
            }

            result = changed;
         }
      } else {
         // All three assignments are false; a missing playlist or cache service never reports a
         // change.
         result = false;
         if (this.owner.playlist != null) {
            result = false;
            if (this.owner.audioCacheService != null) {
               result = false;
            }
         }
      }

      return new Boolean(result);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object taskResult) {
      // Results from a cancelled task are ignored, so the list is not refreshed.
      if (this.isCancelled() == false) {
         Boolean changed = (Boolean)taskResult;
         if (changed) {
            // The adapter may be absent; notifyDataSetChanged runs only when a change was
            // reported.
            BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         }
      }

   }
}
