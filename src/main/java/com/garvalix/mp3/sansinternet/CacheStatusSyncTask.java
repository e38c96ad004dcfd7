/*
 * Background task that reconciles the cache service's per-item state with the Audio71044 playlist
 * and the playback service. doInBackground walks every playlist item. It marks cached items
 * unplayable when they can't be used, starts queued protected downloads, and stops stale playing
 * states. It also copies the current item's playing, streaming or paused state. It returns whether
 * anything changed, and onPostExecute refreshes the list adapter only in that case.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusSyncTask extends AsyncTask
{
    /**
     * Must be assigned before execute: doInBackground dereferences it without a null check.
     */
    Audio71044 audio;

    // Only interact with AudioCacheService to query/update cached states.
    // The onPostExecute() will inform the UI that it is time to change its
    // display.
    @Override
    protected final Object doInBackground(Object[] params)
    {
        // With no playlist or no cache service it returns false, so onPostExecute skips the
        // adapter refresh.
        if (audio.playlist == null || audio.audioCacheService == null) {
            if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            return false;
        }
        // The network checks are read once per run, so every item is judged against the same
        // snapshot.
        boolean streamOK = NetworkStatus.canStream();
        boolean doDownloads = NetworkStatus.canDownload();
        boolean didChange = false;
        boolean playingCurrent;
        AudioItem currentItem;
        final int numItems = audio.playlist.size();
        // Without a playback service only the playable check runs; no cache status is changed in
        // this branch.
        if (audio.audioService == null) {
            for (int i = 0; i < numItems; i++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = audio.playlist.getItem(i);
                if (item != null) {
                    String uuid = item.getUri();
                    if (audio.audioCacheService.containsItem(uuid)) {
                        CacheItem cacheItem = audio.audioCacheService.getItem(uuid);
                        if (cacheItem.isCached()) {
                            // A cached item becomes unplayable when streaming is not possible or
                            // audio.isCached(uuid) is false.
                            if (!streamOK || !audio.isCached(uuid)) {
                                audio.audioCacheService.setPlayable(uuid, false);
                                didChange = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Find the currently playing track
            playingCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
            // The service's current item is used only when it plays this same playlist; otherwise
            // each item is compared with AudioItem.empty().
            currentItem = playingCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();

            for (int i = 0; i < numItems; i++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = audio.playlist.getItem(i);
                if (item != null) {
                    String uuid = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if (audio.audioCacheService.containsItem(uuid)) {
                        CacheItem cacheItem = audio.audioCacheService.getItem(uuid);
                        if (cacheItem.isCached()) {
                            if (!streamOK ||
                                    !audio.isCached(uuid)) {
                                audio.audioCacheService.setPlayable(uuid, false);
                                didChange = true;
                            }
                        }
                        CacheState cs = cacheItem.getState();
                        // A queued item starts downloading only when downloads are allowed, the
                        // item is protected and its access is not granted.
                        if (doDownloads && cs == CacheState.QUEUED) {
                            if (item.isProtected()) {
                                if (!item.getAccess().isGranted()) {
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                        } else if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING) && (!playingCurrent || !isCurrentItem)) {
                            audio.audioCacheService.setStatus(uuid, CacheState.STOPPED);
                            didChange = true;
                        }
                    }
                    // The current item's status is set even if the cache service does not contain
                    // it. Playing maps to STREAMING or PLAYING; paused maps to PAUSED; any other
                    // player state leaves it as is.
                    if (isCurrentItem) {
                        if (playingCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(uuid, CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setStatus(uuid, CacheState.PLAYING);
                                }
                                didChange = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(uuid, CacheState.PAUSED);
                                didChange = true;
                            }
                        }

                    }
                }
            }
        }
        // True means at least one setPlayable or setStatus call was made. A cancelled loop returns
        // the changes made so far.
        return didChange;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // doInBackground returns a boolean, which is autoboxed to Boolean, so this cast holds on
        // every path.
        final Boolean didChange = (Boolean) result;
        if (!isCancelled() && didChange.booleanValue()) {
            final BaseAdapter list = (BaseAdapter)audio.getListAdapter();
            if (list != null) {
                list.notifyDataSetChanged();
            }
        }
    }
}
