package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4 implements ServiceConnection {
	final Audio71653 activity;
	
	PlayerServiceConnection4(Audio71653 audio71653) {
			activity = audio71653;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			activity.audioService = (AudioService) binder.getService();
			activity.serviceConnected = true;
			
			// Update the seekbar
			activity.updateSeekBar();
			
			// Set the buttons for correct state
			Audio71653.updateControls();
			
			// Restore the paused state
			if (activity.audioService.getState() == PlayerState.Paused) {
				Audio71653.restorePausedState(activity);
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
                        // The result of refreshPlayerView is handed to the service, and the view
                        // is refreshed again below.
                        activity.audioService.updatePlayerView(Audio71653.refreshPlayerView());
                        Audio71653.refreshPlayerView();
						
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
                    activity.audioService.updatePlayerView(Audio71653.refreshPlayerView());
				}
                Audio71653.refreshPlayerView();
					
				// A scroll requested earlier runs once the playlist is settled, and the request is
				// then cleared.
				if (activity.pendingScrollToCurrent) {
					Audio71653.scrollPlaylistToCurrent(activity);
					Audio71653.clearScrollPending(activity);
				}
			}
			
			// Runs on every connect, with or without a playlist.
			Audio71653.finishServiceConnect(activity);
		}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				activity.serviceConnected = false;
			}
}
