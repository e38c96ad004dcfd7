/*
 * Reacts to the playlist manager service's broadcasts by adopting the playlist it holds and
 * pushing it into the activity and the audio service. Loaded and expanded broadcasts both read the
 * shared current playlist from Audio69060_PlaylistManager and reapply the stored repeat and
 * shuffle modes. They then resync the service and redraw the list and indicators. Only the loaded
 * path also saves the playlist back and refreshes the seek bar. A not-loaded broadcast starts an
 * expansion instead, and an expanded broadcast or an ERROR_EXPANDING error then clears the refresh
 * progress action.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio69060$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio69060 activity;

    public Audio69060$PlaylistManagerReceiver(Audio69060 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before activity.playlist is replaced. The service is handed the new
            // playlist only if it has none or already holds the old one, so a different playlist
            // the service is playing is left alone.
            boolean touchService = activity.audioService != null
                && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes come from the stored preferences, not from the loaded playlist, so the
            // user's last choice overrides any mode carried by the loaded copy.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist p = Audio69060_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Carries the service's current index and player state into the new playlist
                // before the list and indicators are drawn from it.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateIndicators();

                /** Save updated playlist. */
                activity.savePlaylist();

                /** Update service. */
                if (touchService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }

                activity.updateSeekBar();
                // A paused playlist gets the blinking indicator restarted, because updateSeekBar
                // only schedules progress updates while the service is playing.
                if (activity.audioService != null && activity.isPlayingPlaylist() && 
                        activity.audioService.getState() == PlayerState.Paused) {
                    activity.startLoadingIndicator();
                }
            }
        } else if ("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // just expand the list
            activity.expandPlaylist();
        } else if ("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean touchService = activity.audioService != null
                && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist p = Audio69060_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateIndicators();

                /** Update service. */
                if (touchService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }

            // The progress action is cleared even when the manager holds no playlist, so the
            // refresh spinner started by expandPlaylist stops on every expanded broadcast.
            activity.hideProgressAction();
        } else if ("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING clears the
                // progress action; other statuses leave it as it is.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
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
