package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to receive messages from the {@link Audio68894_PlaylistManager}.
 */
public class Audio68894$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio68894 activity;

    public Audio68894$PlaylistManagerReceiver(Audio68894 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Restore the playlist of the playlist manager                    
            Playlist playlist = null;

            // See if the service has no playlist or is using ours
            boolean hasThisPlaylist = (activity.audioService != null 
                && !(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            // Get settings of local playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Load our new playlist
            playlist = Audio68894_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;

                // Apply the saved modes
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Let the service use the new playlist
                activity.syncWithServicePlaylist(activity.playlist);

                // Set up view adapter
                activity.restoreListState(activity.getListView());

                // Update shuffle indicator
                activity.updateShuffleIndicator(activity.getPlaylistMode());

                // Update repeat indicator
                activity.updateRepeatIndicator(activity.getRepeatMode());
                
                // Save the playlist
                activity.savePlaylist();

                if (hasThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                
                // Update seek bar
                activity.updateSeekBar();

                // Start the indicator if the player is paused
                if (activity.audioService != null) {
                    if (activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlayerState.Paused) {
                            if (activity.loadingIndicator != null) {
                                activity.loadingIndicator.startBlinking(); 
                            }
                        }
                    }
                }
            }
        } else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist since it could not be loaded
            activity.expandPlaylist();
        } else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Restore the playlist of the playlist manager

            Playlist playlist = null;

            // See if the service has no playlist or is using ours
            boolean hasThisPlaylist = (activity.audioService != null
                && !(activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            // Get settings of local playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Load our new playlist
            playlist = Audio68894_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;

                // Apply the saved modes
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Let the service use the new playlist
                activity.syncWithServicePlaylist(activity.playlist);

                // Set up view adapter
                activity.restoreListState(activity.getListView());

                // Update shuffle indicator
                activity.updateShuffleIndicator(activity.getPlaylistMode());

                // Update repeat indicator
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (hasThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // Stop the progress spinner
            activity.hideProgressAction();
        } else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Saved the playlist
        } else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Stop the progress spinner if expanding failed
            String statusText = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws IllegalArgumentException for an unknown status name.
                PlaylistStatus expandingStatus = PlaylistStatus.valueOf(statusText);
                switch (expandingStatus) {
                case ERROR_EXPANDING:
                    activity.hideProgressAction();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
