package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4 implements ServiceConnection {
	final Audio68750 activity;
	
	PlayerServiceConnection4(Audio68750 audio68750) {
			activity = audio68750;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			activity.audioService = (AudioService) binder.getService();
			activity.serviceConnected = true;
			
			// Update the seekbar
			activity.updateSeekBar();
			
			// Restore the paused state
			if (activity.audioService.getState() == PlayerState.Paused) {
				Audio68750.startBlinking(activity);
			}
			
			// Update the audio service playlist, if needed
			if (!(activity.playlist == null || activity.audioService == null)) {
				Playlist existingList = activity.audioService.getPlaylist();
				
				if (existingList != null && existingList.size() != 0) {
					// A non-empty service list with the same items replaces the activity's list,
					// so both share one instance. A list with different items is left untouched.
					if (activity.playlist.hasSameItems(existingList)) {
						activity.playlist = existingList;
						
						activity.audioService.syncPlaylist();
                        // The first-launch flag is handed to the service.
                        activity.audioService.setAutoResume(Audio68750.sFirstLaunch);
						
                        // Rebuild the list adapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(existingList);
                        }
                        
					}
				} else {
					// An empty or missing service list is replaced by the activity's playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(Audio68750.sFirstLaunch);
				}
					
				// An autoplay requested earlier runs once the playlist is settled, and the request is
				// then cleared.
				if (activity.refreshPending) {
					Audio68750.playFirstTrack(activity);
					Audio68750.clearRefreshPending(activity);
				}
			}
			
			// Runs on every connect, with or without a playlist.
			Audio68750.updateIndicators(activity);
		}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				activity.serviceConnected = false;
			}
}
