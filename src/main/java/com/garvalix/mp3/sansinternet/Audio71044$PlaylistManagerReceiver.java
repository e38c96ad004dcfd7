/*
 * Applies the playlist manager's results to the Audio71044 screen given to its constructor. Loaded
 * and expanded playlists are taken from the manager's static current playlist, given the stored
 * modes, synced to the player service and bound to the list. A playlist that failed to load is
 * expanded instead, and an expansion error hides the refresh progress.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71044$PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean restartPlaylist = true;
		String action = intent.getAction();

		if ("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Parsed as null || (non-null && not same). restartPlaylist stays true only with a
			// bound service whose playlist is null or the same one, so the service calls below
			// always have a service.
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				restartPlaylist = false;
			}

			// The modes are read from preferences before the new playlist replaces the field, so
			// the stored choice carries over to it.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Audio71044_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());

				activity.refreshModeIndicators();

				// Only the loaded path saves the playlist again and refreshes the seek bar and
				// blinking here.
				activity.savePlaylist();

				if (restartPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				activity.updateSeekBar();

				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.pauseProgressIndicator();
				}
			}
		} else if ("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if ("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				restartPlaylist = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist newPlaylist = Audio71044_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());

				activity.refreshModeIndicators();

				if (restartPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}

			// Progress is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		} else if (!"com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.ERROR".equals(action)) {
			// PLAYLIST_SAVED is excluded by the condition above, so only ERROR reaches here, and
			// only the ERROR_EXPANDING status has an effect.
			String stateString = 
					intent
							.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
			if (stateString != null) {
				PlaylistStatus status = 
						PlaylistStatus
								.valueOf(stateString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

	final Audio71044 activity;

	public Audio71044$PlaylistManagerReceiver(Audio71044 activity) {
		this.activity = activity;
	}
}
