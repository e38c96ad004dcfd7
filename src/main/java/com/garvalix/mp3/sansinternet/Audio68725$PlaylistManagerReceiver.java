/*
 * Reacts to Audio68725_PlaylistManager broadcasts about the activity's playlist. A loaded or
 * expanded playlist is taken from the manager's static slot, given the repeat and shuffle modes
 * stored in preferences, synced with the service and shown in the list. A failed load starts an
 * expansion, and its PLAYLIST_EXPANDED answer or ERROR_EXPANDING status hides the progress
 * spinner. The service gets the new playlist directly only when it is bound and holds no playlist
 * or the same one, so a different playlist that is playing is left alone.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68725$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio68725 activity;

    public Audio68725$PlaylistManagerReceiver(Audio68725 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Only hand the playlist to the service when it is not playing another playlist
            boolean touchService = true;
            // Evaluated against the activity's previous playlist, before the loaded one replaces
            // it below.
            if ((this.activity.audioService == null) ||
                    ((this.activity.audioService.getPlaylist() != null) &&
                    (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
                touchService = false;
            // Modes come from preferences rather than from the loaded file, so the user's latest
            // choice overrides what was saved.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio68725_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null)
            {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // When the service holds the same playlist, this copies the service's current
                // index and player state into the loaded playlist before the list is drawn.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateModeIndicators();
                // Writes the JSON file back right away, with the modes just applied.
                this.activity.savePlaylist();
                if (touchService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
                this.activity.updateSeekBar();

                // If this playlist is the one paused in the service, the blinking paused time is
                // started again for the reloaded screen.
                if ((activity.audioService != null) &&
                        (activity.isPlayingPlaylist()) &&
                        (activity.audioService.getState() == PlayerState.Paused))
                {
                    activity.startTimeBlinking();
                }
            }
        }
        else if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved file exists, so the playlist is rebuilt; the result arrives later as
            // PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Handled like PLAYLIST_LOADED except that nothing is saved here and the seek bar is
            // not refreshed; the expand request already asked the manager to save after expanding.
            boolean touchService = true;
            if ((this.activity.audioService == null) ||
                    ((this.activity.audioService.getPlaylist() != null) &&
                    (!this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))))
                touchService = false;
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio68725_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null)
            {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateModeIndicators();
                if (touchService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.syncPlaylist();
                }
            }
            // Runs even when the manager holds no playlist, so the spinner always ends on this
            // broadcast.
            this.activity.hideProgress();
        }
        else if (!"com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED falls outside this branch and is ignored; for ERROR, a missing
                // status is ignored too.
                String status = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;
                // A status name that is not a PlaylistStatus constant makes valueOf throw.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
                    case ERROR_EXPANDING:
                        this.activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
