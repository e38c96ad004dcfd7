/*
 * Handles playlist manager results for the owning activity. On a loaded or expanded playlist it
 * takes the playlist held in the manager's static current slot, reapplies the activity's stored
 * repeat and shuffle modes, hands it to the audio service through syncServicePlaylist, and
 * refreshes the list and indicators; a load also saves the playlist again. A failed load falls
 * back to expanding from the array resources, and an expansion result or expansion error hides the
 * refresh spinner. Each handler runs on the activity's main thread through registerReceiver and
 * writes the activity's fields directly.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives playlist manager broadcasts and installs loaded or expanded
 * playlists in the activity and the audio service.
 * 
 * @see Audio71350_PlaylistManager
 */
public class Audio71350$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Activity that receives the new playlist; fixed at construction.
     */
    final Audio71350 activity;

    public Audio71350$PlaylistManagerReceiver(Audio71350 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        // Sent after the manager has read the saved playlist file; the new playlist is read from
        // the manager's static slot rather than from the intent.
        if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced, so it tells whether the service had
            // no playlist or was following the old one; only then is the service switched to the
            // new playlist below.
            final boolean syncWithUi =
                    (activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // The modes come from the shared preferences (see getRepeatMode and getPlaylistMode),
            // so the user's last choice wins over whatever the loaded file held.
            final RepeatMode savedRepeatMode = activity.getRepeatMode();
            final PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
            final Playlist newPlaylist = Audio71350_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            { 
                // The activity's playlist must be replaced first, because syncServicePlaylist,
                // refreshList and isPlayingPlaylist all read this field.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);
                // Carries the service's current track and player state into the new playlist when
                // the service is on the same playlist.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Writes the loaded playlist back through the manager, now with the reapplied
                // modes.
                activity.savePlaylist();
                // setPlaylist followed by syncPlaylist is the same pair the activity uses
                // everywhere it hands a playlist to the service.
                if (syncWithUi)
                {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                // Refreshing the seek bar now that isPlayingPlaylist can be true for the new
                // playlist; a paused service also gets the blinking time indicator, as a Paused
                // broadcast would have set it.
                activity.updateSeekBar();
                if (activity.audioService != null && activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused)
                {
                    if (activity.progressIndicator != null)
                        activity.progressIndicator.startBlinking();
                }
            }
        }
        else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Failed to load the playlist, so expand it.
            activity.expandPlaylist();
        }
        else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same capture as for a loaded playlist, taken before the field is replaced; the
            // expanded playlist is not saved here, since expandPlaylist asks the manager to save
            // after expanding.
            final boolean syncWithUi =
                    (activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            final RepeatMode savedRepeatMode = activity.getRepeatMode();
            final PlaylistMode savedPlaylistMode = activity.getPlaylistMode();
            final Playlist newPlaylist = Audio71350_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            { 
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(savedRepeatMode);
                activity.playlist.setPlaylistMode(savedPlaylistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (syncWithUi)
                {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // Hidden even when no new playlist came back, so the spinner started by expandPlaylist
            // always stops on this broadcast.
            activity.hideRefreshProgress();
        }
        else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Successfully saved our playlist.
        }
        else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String statusValue = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");

            if (statusValue != null)
            {
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // know; only the expansion error stops the spinner, and other errors are ignored
                // here.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break ;
                }
            }
        }
    }
}
