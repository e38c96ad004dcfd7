/*
 * Runs on a background thread to reconcile each playlist item's cache-service entry with the
 * network state and with what the audio service is playing. If any entry changed, it then
 * refreshes the list on the UI thread. doInBackground returns a Boolean change flag, and
 * onPostExecute reads it. The activity's playlist, cacheService and audioService are read straight
 * from the worker thread. The whole pass is skipped when the playlist or the cache service is
 * null.
 */
package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask extends AsyncTask {
	/**
	 * Must be assigned before execute, because doInBackground and onPostExecute both dereference
	 * it without a null check.
	 */
	Audio69060 activity;
	
	@Override
	protected Object doInBackground(Object... args) {
		boolean changed = false;
				
		if (activity.playlist != null && activity.cacheService != null) {
		    // Both network flags are read once, so every item in one pass is judged against the
		    // same snapshot.
		    boolean isConnected = NetworkStatus.isNetworkAvailable();
		    boolean paywalled = NetworkStatus.isPaywalled();
		    
			// If the service is bound, we need to do a double check and stop incorrect PLAYING/STREAMING
			if (activity.audioService != null) {
                // When the service holds a different playlist, an empty item is used instead, and
                // every PLAYING or STREAMING entry is stopped below because playlistPlaying is
                // false.
                boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                
                AudioItem item = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
                int length = activity.playlist.size();
                
                // Cancellation is checked before each item, so a cancelled pass stops between
                // items and keeps the changes it already made.
                for (int i = 0; i < length && !isCancelled(); i++) {
                	AudioItem audioItem = activity.playlist.getItem(i);
                	                    	
                	if (audioItem != null) {
                		String url = audioItem.getUri();
                		boolean isSameItem = audioItem.isSameAs(item);

                		// See if the item is cached
                		if (activity.cacheService.containsItem(url)) {
                			CacheItem cacheItem = activity.cacheService.getItem(url);
                			
                			// Unpin the item unless it is still pinned while connected
                			if (cacheItem.isCached()) {
                			    // An entry stays playable only while online and while the activity
                			    // still reports it cached. For example, when offline, isConnected
                			    // is false, so setPlayable(url, false) runs and changed becomes
                			    // true.
                			    boolean pinned = isConnected && activity.isCached(url);
                			    
                			    if (!pinned) {
                			        activity.cacheService.setPlayable(url, false);
                			        changed = true;
                			    }
                			}
                			
                			// See if we should still be playing
                			CacheState state = cacheItem.getState();
                			
                			// While paywalled, a QUEUED entry's status is left alone, and a
                			// download starts only when the item has artwork that is not yet
                			// loaded.
                			if (paywalled && state == CacheState.QUEUED) {
                			    if (audioItem.hasArtwork()) {
                    			    if (!audioItem.getArtwork().isLoaded()) {
                    			        activity.cacheService.startDownload(audioItem.getUri(), false, false);
                    			    }
                			    }
                			} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                    			if (!playlistPlaying || !isSameItem) {
                    			    // Not the current item, so mark it stopped
                    				activity.cacheService.setStatus(url, CacheState.STOPPED);
                    				changed = true;
                    			}
                			}
                		}
                		
                		// See if we need to update the playing state
                		if (playlistPlaying && isSameItem) {
                			if (activity.audioService.isPlaying()) {
                				if (activity.audioService.isStreaming()) {
                					activity.cacheService.setStatus(url, CacheState.STREAMING);
                					changed = true;
                				} else {
                					activity.cacheService.setStatus(url, CacheState.PLAYING);
                					changed = true;
                				}
                			} else if (activity.audioService.isPaused()) {
                				activity.cacheService.setStatus(url, CacheState.PAUSED);
                				changed = true;
                			}
                		}
                	}
                }
			} else {
			    // Without a bound audio service only the unpin pass runs, and play states are left
			    // untouched.
			    int length = activity.playlist.size();
                
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                                        
                    if (audioItem != null) {
                        String url = audioItem.getUri();
                        
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            
                            if (cacheItem.isCached()) {
                                boolean pinned = isConnected && activity.isCached(url);
                                
                                if (!pinned) {
                                    activity.cacheService.setPlayable(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
			}
		} else {
			if (activity.playlist != null && activity.cacheService == null) {
			}
		}
		
		return new Boolean(changed);
	}
	
	@Override
	protected void onCancelled() {
		
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		
		// The adapter is refreshed only when the task was not cancelled and at least one entry
		// changed.
		if (!isCancelled() && changed.booleanValue()) {
			ListAdapter adapter = activity.getListAdapter();
			
			if (adapter != null) {
				((BaseAdapter)adapter).notifyDataSetChanged();
			}
		}
	}

}
