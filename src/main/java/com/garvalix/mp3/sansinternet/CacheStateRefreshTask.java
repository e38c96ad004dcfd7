/*
 * doInBackground walks the Audio68725 playlist and resets cache entries through audioCacheService.
 * It returns whether any entry was touched, and onPostExecute then redraws the list. The activity
 * field is not set by a constructor and must be assigned before execute(). When the player service
 * is bound, the task also starts queued downloads and marks the current item as playing, streaming
 * or paused. Without the player service, only the playable flags are reset.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with what the player is doing.
final class CacheStateRefreshTask extends AsyncTask {

    /**
     * Runs on the UI thread with the Boolean from doInBackground.
     */
    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is redrawn only when at least one entry was touched.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] unused) {
        boolean changed = false;

        // Without a playlist or a bound cache service there is nothing to compare, so false is
        // returned and no redraw follows.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(false);
        }

        // Both preferences are read once per run, so a change made during the loop takes effect on
        // the next run.
        boolean prefetchAll = CachePrefs.isPrefetchAllEnabled();
        boolean queueEnabled = CachePrefs.isQueueEnabled();

        if (activity.audioService != null) {
            // loaded is true only when the service holds this activity's playlist. Otherwise
            // AudioItem.empty() stands for the current item, so no entry counts as current.
            boolean loaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem currentItem = loaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            // The loop also stops early once the task is cancelled, keeping whatever changes it
            // had already made.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getUri();
                boolean isCurrent = item.isSameAs(currentItem);
                if (activity.audioCacheService.containsItem(path)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(path);
                    // A cached entry keeps its playable flag only when prefetch-all is on and the
                    // activity also reports the path as cached. Every other cached entry is reset.
                    if (cacheItem.isCached() && !(prefetchAll && activity.isCached(path))) {
                        activity.audioCacheService.setPlayable(path, false);
                        changed = true;
                    }
                    CacheState state = cacheItem.getState();
                    // Queued entries with the queue on get a download only when the item is
                    // downloadable and its source is not available.
                    if (queueEnabled && state == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getSource().isAvailable()) {
                            activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                    } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                            && (!loaded || !isCurrent)) {
                        // An entry left as PLAYING or STREAMING that is not the loaded current
                        // item is set to STOPPED. Example: after the user switches tracks, the old
                        // track moves from PLAYING to STOPPED.
                        activity.audioCacheService.setStatus(path, CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current item gets a status even when the cache has no entry for its path. It
                // also counts as a change on every run while it plays or is paused, so the list is
                // redrawn each time.
                if (loaded && isCurrent) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(path, CacheState.STREAMING);
                            changed = true;
                        } else {
                            activity.audioCacheService.setStatus(path, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(path, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // Without the player service, states are left alone and only the playable flags are
            // reset.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;
                String path = item.getUri();
                if (activity.audioCacheService.containsItem(path)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(path);
                    if (cacheItem.isCached() && !(prefetchAll && activity.isCached(path))) {
                        activity.audioCacheService.setPlayable(path, false);
                        changed = true;
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    /**
     * Read on the worker thread and on the UI thread.
     */
    Audio68725 activity;
}
