package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
  final AudioActivityCopy audio;
  
  PlayerServiceConnection2(AudioActivityCopy activity) {
    this.audio = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // The binder must be a ServiceBinder; any other binder throws ClassCastException.
    this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
    this.audio.audioServiceBound = true;

    this.audio.refreshControls();
    AudioActivityCopy.access$4000();

    if (this.audio.audioService.getState() == PlayerState.Paused) {
      AudioActivityCopy.access$6800(audio);
    }

    // audioService was just assigned, so in practice only a missing playlist skips this block.
    if (this.audio.playlist != null && this.audio.audioService != null) {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // An empty service playlist counts as missing. When both have items and they differ, neither
      // playlist is replaced.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // The service has no playlist yet: hand it ours.
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.onPlaylistChanged();
        this.audio.audioService.setCallback(AudioActivityCopy.access$4800());
      } else if (this.audio.playlist.hasSameItems(servicePlaylist)) {
        // Otherwise take over the service's playlist if it matches ours.
        this.audio.playlist = servicePlaylist;
        this.audio.audioService.onPlaylistChanged();
        this.audio.audioService.setCallback(AudioActivityCopy.access$4800());
        AudioActivityCopy.access$4800();
        PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      AudioActivityCopy.access$4800();
      // Auto-play runs only after the playlist hand-off above has settled which playlist is in
      // use.
      if (audio.autoPlay) {
        AudioActivityCopy.access$7600(audio);
        AudioActivityCopy.access$7700(audio);
      }
    }
    AudioActivityCopy.access$7100(audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    this.audio.audioServiceBound = false;
  }
}
