/*
 * Applies the playlist manager's results to the player activity. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it takes the manager's current playlist, reapplies the repeat and shuffle
 * modes stored in preferences, syncs it into the audio service and redraws the list and mode
 * indicators. Only the loaded path also saves the playlist back and refreshes the seek bar and
 * blinking. PLAYLIST_NOT_LOADED falls back to expanding the playlist, whose answer comes back here
 * as PLAYLIST_EXPANDED or ERROR, and an ERROR_EXPANDING status only hides the refresh spinner.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the PlaylistManager service. */
public class Audio71481$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio71481 activity;

    public Audio71481$PlaylistManagerReceiver(Audio71481 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // autoPlay is decided before activity.playlist is replaced, so it asks whether the
            // service had no playlist or was playing the playlist this screen showed before the
            // load; only then is the service switched to the new one.
            boolean autoPlay = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            // The saved playlist may have old user preferences, so update it.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            // A null current playlist leaves the screen and the service unchanged.
            Playlist savedPlaylist = Audio71481_PlaylistManager.getCurrentPlaylist();

            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                // Saving writes the refreshed modes back into Audio71481_playlist.json.
                activity.savePlaylist();

                if (autoPlay) {
                    /* Update the playlist being used for playback. */
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.updateSeekBar();

                // After the reload the time blinking is restarted when the service is paused on
                // this playlist, matching what a Paused state broadcast does.
                if (activity.audioService != null && activity.isPlaybackActive()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing usable was loaded, so the playlist is rebuilt through the manager's expand
            // action, which also shows the refresh spinner.
            activity.expandPlaylist();
        } else if ("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean autoPlay = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            // The saved playlist may have old user preferences, so update it.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getShuffleMode();

            Playlist savedPlaylist = Audio71481_PlaylistManager.getCurrentPlaylist();

            // Unlike the loaded path, the expanded playlist is not saved from here, since
            // expandPlaylist already asked the manager to save after expanding.
            if (savedPlaylist != null) {
                activity.playlist = savedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                if (autoPlay) {
                    /* Update the playlist being used for playback. */
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else if (!"com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");

            if (statusString != null) {
                // Only ERROR reaches this branch, as PLAYLIST_SAVED changes nothing; the status
                // must name a PlaylistStatus constant or valueOf throws, and only ERROR_EXPANDING
                // has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING :
                        activity.hideRefreshProgress();
                        break;

                    default :
                        break;
                }
            }
        }
    }
}
