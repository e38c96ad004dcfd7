/*
 * Runs a background pass over the activity's playlist that clears stale cache flags, starts queued
 * downloads and sets each track's play status, then redraws the list on the UI thread if anything
 * changed. doInBackground works on the activity's playlist, cacheService and audioService fields
 * and returns a Boolean. AsyncTask delivers that Boolean to onPostExecute only when the task was
 * not cancelled, and the adapter is touched only after a second isCancelled check. The activity
 * field has to be set before execute is called.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
   /**
    * Assigned from outside after construction; doInBackground dereferences it at once, so it must
    * be set before the task runs.
    */
   Audio71481 activity;

   // Brings each track's cache flag and play state in line with storage and the audio service.
   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      // If either the playlist or the cache service is missing, nothing is inspected and false is
      // returned.
      if(this.activity.playlist != null && this.activity.cacheService != null) {
         // Both storage checks are taken once at the start, so a change in storage during the loop
         // is seen only on the next run.
         boolean readable = StorageState.isReadable();
         boolean writable = StorageState.isWritable();
         if(this.activity.audioService != null) {
            boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            // If the service plays a different playlist, every item is compared with
            // AudioItem.empty(), and no status is written because that step needs
            // isCurrentPlaylist.
            AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.activity.playlist.size();
            changed = false;
            // Cancellation is checked per item; items handled before the cancel keep their new
            // state.
            for(int i = 0; i < size && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  // An item missing from the cache service gets no flag or download handling,
                  // though the status step below may still touch it.
                  if(this.activity.cacheService.containsItem(url)) {
                     CacheItem cacheItem = this.activity.cacheService.getItem(url);
                     // Cleared unless storage is readable and isCached holds for the url.
                     if(cacheItem.isCached() && !(readable && this.activity.isCached(url))) {
                        this.activity.cacheService.setPlayable(url, false);
                        changed = true;
                     }
                     CacheState state = cacheItem.getState();
                     // On writable storage, a queued item that is downloadable and not local
                     // starts a download; this alone does not mark changed.
                     if(writable && state == CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.getSource().isLocal()) {
                           this.activity.cacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                        changed = true;
                     }
                  }
                  // The status of the current track follows the service: STREAMING when it plays a
                  // stream, PLAYING when it plays otherwise, PAUSED when it is paused, and no
                  // change in any other state. Example: if the first of two items is streaming,
                  // item one becomes STREAMING and changed is true on every run while playback
                  // lasts.
                  if(isCurrentPlaylist && isCurrentItem) {
                     if(this.activity.audioService.isPlaying()) {
                        if(this.activity.audioService.isStreaming()) {
                           this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.activity.audioService.isPaused()) {
                        this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // If no audio service is bound, only stale cache flags are cleared; downloads and
            // statuses are left alone.
            int size = this.activity.playlist.size();
            changed = false;
            for(int i = 0; i < size && !this.isCancelled(); i++) {
               AudioItem item = this.activity.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  if(this.activity.cacheService.containsItem(url) && this.activity.cacheService.getItem(url).isCached() && !(readable && this.activity.isCached(url))) {
                     this.activity.cacheService.setPlayable(url, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         changed = false;
      }
      // The flag is boxed for the raw AsyncTask and unboxed in onPostExecute.
      return new Boolean(changed);
   }

   /**
    * Cancelling triggers no redraw, even when some rows were already changed.
    */
   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      boolean cancelled = this.isCancelled();
      // If cancel is called after doInBackground returns, the redraw is still skipped.
      if(!cancelled) {
         if(changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            // The redraw is skipped while no list adapter is set.
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
