/*
 * Applies Audio68750_PlaylistManager results to the Audio68750 activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist and given the repeat and shuffle
 * modes stored in preferences. It is then synced to the audio service and shown in the list. When
 * the manager reports no loaded playlist, expansion is started instead, and expansion results or
 * expansion errors remove the refresh progress. The activity comes in through the constructor, and
 * Audio68750 registers this receiver in onStart and unregisters it in onStop.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68750$PlaylistManagerReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean autoplay = true;
        String action = intent.getAction();

        if("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // autoplay stays true only when a service is bound and holds either no playlist or the
            // activity's current playlist; it is decided before the playlist field is replaced
            // below.
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                autoplay = false;
            // Modes come from the preferences written by setShuffleMode and setRepeatMode, so the
            // new playlist keeps the user's choices.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist loaded = Audio68750_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity's list and the service
            // untouched.
            if(loaded != null)
            {
                activity.playlist = loaded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Audio68750.syncServicePlaylist(activity, activity.playlist);
                Audio68750.updateList(activity, activity.getListView());
                Audio68750.updateIndicators(activity);
                // savePlaylist makes this list the manager's current playlist again and sends a
                // SAVE request with the same filename.
                activity.savePlaylist();
                if(autoplay)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                Audio68750.debugSeekBar();
                activity.updateSeekBar();
                Audio68750.debugPosition();
                // After a reload, a paused player's elapsed time starts blinking again.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    Audio68750.startBlinking(activity);
                Audio68750.debugPlaylist();
            }
        } else
        if("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // The manager reported no loaded playlist, so expandPlaylist builds it from the
            // resource arrays; that result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else
        if("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                autoplay = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expanded = Audio68750_PlaylistManager.getCurrentPlaylist();
            if(expanded != null)
            {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Audio68750.syncServicePlaylist(activity, activity.playlist);
                Audio68750.updateList(activity, activity.getListView());
                Audio68750.updateIndicators(activity);
                if(autoplay)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                Audio68750.debugPlaylist();
            }
            // Progress is hidden even when the manager returned no playlist, ending the refresh
            // started by expandPlaylist.
            activity.hideRefreshProgress();
        } else
        if(!"com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusString = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
            if(statusString != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch(status)
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }

    final Audio68750 activity;

    public Audio68750$PlaylistManagerReceiver(Audio68750 audio68750)
    {
        super();
        activity = audio68750;
    }
}
