/*
 * Links Audio69060 to the player service once bound. It stores the service and refreshes the seek
 * bar, then reconciles the activity's playlist with the service's. It plays the first track if a
 * refresh was requested and updates the indicators. Disconnection only clears serviceBound.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
  final Audio69060 audio;
  
  PlayerServiceConnection2(Audio69060 activity) {
    this.audio = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
    this.audio.serviceBound = true;

    this.audio.updateSeekBar();

    if (this.audio.audioService.getState() == PlayerState.Paused) {
      audio.startLoadingIndicator();
    }

    if (this.audio.playlist != null && this.audio.audioService != null) {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // Both branches follow up with syncPlaylist and setAutoResume(sDefaultFlag). When the two
      // playlists differ in items, neither branch runs and each side keeps its own.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // The service has no playlist yet: hand it ours.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.syncPlaylist();
        this.audio.audioService.setAutoResume(Audio69060.sDefaultFlag);
      } else if (this.audio.playlist.hasSameItems(servicePlaylist)) {
        // Otherwise take over the service's playlist if it matches ours.
        this.audio.playlist = servicePlaylist;
        this.audio.audioService.syncPlaylist();
        this.audio.audioService.setAutoResume(Audio69060.sDefaultFlag);
        PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // A one-shot request: track 0 plays and the flag is cleared, whichever branch above ran.
      if (audio.needsActionRefresh) {
        audio.playTrack(0);
        audio.needsActionRefresh = false;
      }
    }
    // Runs even when the activity has no playlist.
    audio.updateIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    this.audio.serviceBound = false;
  }
}
