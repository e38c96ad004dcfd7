/*
 * Reacts to Audio71203_PlaylistManager broadcasts for the Audio71203 activity. A loaded or
 * expanded playlist is taken from the manager's static current playlist and gets the repeat and
 * order modes stored in preferences. It is then handed to the playback service through
 * syncServicePlaylist, shown in the list, and reflected in the indicators. A failed load starts an
 * expansion instead. A finished or failed expansion hides the refresh spinner. Saved notices are
 * ignored.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71203$PlaylistManagerReceiver
  extends BroadcastReceiver
{
  final Audio71203 activity;
  
  public Audio71203$PlaylistManagerReceiver(Audio71203 audio)
  {
    activity = audio;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, so it compares the service's playlist with
      // the previous one. It is true when the service has no playlist or is on that previous
      // playlist, and the new one is then pushed again below.
      boolean shouldRestartPlayback = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
      // Modes come from the preferences file, so the user's stored choice overrides whatever the
      // loaded file carried.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playOrder = activity.getShuffleMode();
      Playlist playlist = Audio71203_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playOrder);
        Audio71203.syncServicePlaylist(activity, activity.playlist);
        Audio71203.showPlaylist(activity, activity.getListView());
        Audio71203.updateIndicators(activity);

        // Only the loaded branch saves. savePlaylist republishes this playlist to the manager and
        // starts a SAVE.
        activity.savePlaylist();
        if (shouldRestartPlayback) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();
        }
        activity.refreshSeekBar();
        
        if ((activity.audioService != null) && (activity.isPlayingPlaylist()) && (activity.audioService.getState() == PlayerState.Paused)) {
          Audio71203.startTimeBlink(activity);
        }
      }
    }
    else if ("com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // With no usable saved file, the playlist is rebuilt from the bundled track arrays.
      activity.expandPlaylist();
    }
    else if ("com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      boolean shouldRestartPlayback = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode playOrder = activity.getShuffleMode();
      Playlist playlist = Audio71203_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(playOrder);
        Audio71203.syncServicePlaylist(activity, activity.playlist);
        Audio71203.showPlaylist(activity, activity.getListView());
        Audio71203.updateIndicators(activity);

        if (shouldRestartPlayback) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.syncPlaylist();
        }
      }
      // Runs even when no playlist came back, so the spinner never outlives the expansion request.
      activity.hideRefreshProgress();
    }
    else if (!"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String status = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
      if (status != null) {
        // valueOf throws on a status name that is not a PlaylistStatus constant; only
        // ERROR_EXPANDING changes the screen.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus) {
        case ERROR_EXPANDING:
          activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
