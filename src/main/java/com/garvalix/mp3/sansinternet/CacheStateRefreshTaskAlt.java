/*
 * doInBackground walks the Audio71350 playlist and resets cache entries through audioCacheService.
 * It returns whether any entry was touched, and onPostExecute redraws the list only in that case.
 * The activity field is not set by a constructor and must be assigned before execute(). With the
 * player service bound, the task also starts queued downloads and sets the status of the current
 * item from the player. Without that service, it only resets playable flags.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with what the player is doing.
final class CacheStateRefreshTaskAlt extends AsyncTask {

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Runs on the UI thread. A false result or a cancelled task leaves the list as it is.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Set by any reset or status write and returned even when the loop is cut short.
        boolean changed = false;

        Playlist playlist = activity.playlist;
        // A missing playlist or cache service ends the run with false before any preference is
        // read.
        if (playlist == null) return new Boolean(false);
        AudioCacheService cacheService = activity.audioCacheService;
        if (cacheService == null) return new Boolean(false);

        // Both preferences are read once, so the whole pass uses the same settings.
        boolean prefetchAll = CachePrefs.isPrefetchAllEnabled();
        boolean queueEnabled = CachePrefs.isQueueEnabled();

        if (activity.audioService != null) {
            // isPlaying here is true when the service holds this activity's playlist, not when
            // audio plays. data is the service's current item, or AudioItem.empty() so that no
            // entry matches.
            boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem data = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                // Cancellation is checked before each item, and the changes made so far are
                // returned.
                if (isCancelled()) return new Boolean(changed);

                AudioItem item = activity.playlist.getItem(i);
                // Null slots in the playlist are skipped.
                if (item == null) continue;

                String path = item.getUri();
                boolean isData = item.isSameAs(data);

                if (activity.audioCacheService.containsItem(path)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(path);
                    if (cacheItem.isCached()) {
                        boolean shouldDelete = true;
                        // A cached entry keeps its playable flag only when prefetch-all is on and
                        // the activity reports the track as cached.
                        if (prefetchAll && activity.isTrackCached(path)) {
                            shouldDelete = false;
                        }
                        if (shouldDelete) {
                            activity.audioCacheService.setPlayable(path, false);
                            changed = true;
                        }
                    }

                    CacheState state = cacheItem.getState();
                    // With the queue on, a QUEUED entry starts a download only if the item is
                    // downloadable and its source is not available. Otherwise it stays queued.
                    if (queueEnabled && state == CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.getSource().isAvailable()) {
                            activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                    } else {
                        if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // A PLAYING or STREAMING entry is stopped unless it is the current
                            // item of the loaded playlist. Example: with another playlist loaded,
                            // isPlaying is false and every such entry becomes STOPPED.
                            if (!isPlaying || !isData) {
                                activity.audioCacheService.setStatus(path, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                }

                // The current item's status follows the player even when the cache has no entry
                // for its path.
                if (isPlaying && isData) {
                    // A streaming player gives STREAMING and a local one gives PLAYING. A player
                    // that is neither playing nor paused leaves the status alone.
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
            // Without the player service, only the playable flags are reset and states stay as
            // they were.
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) return new Boolean(changed);

                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;

                String path = item.getUri();
                if (activity.audioCacheService.containsItem(path)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(path);
                    if (cacheItem.isCached()) {
                        boolean shouldDelete = true;
                        if (prefetchAll && activity.isTrackCached(path)) {
                            shouldDelete = false;
                        }
                        if (shouldDelete) {
                            activity.audioCacheService.setPlayable(path, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        // The Boolean is unboxed in onPostExecute, so it is never null.
        return new Boolean(changed);
    }

    /**
     * Shared with the UI thread.
     */
    Audio71350 activity;
}
