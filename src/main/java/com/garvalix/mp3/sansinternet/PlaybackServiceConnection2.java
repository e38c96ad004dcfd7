package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
   final Audio71343 player;

   PlaybackServiceConnection2(Audio71343 player) {
      this.player = player;
   }

   /**
    * Stores the bound service, then reconciles playlists: the service's non-empty playlist is
    * adopted when it has the same tracks; a null or empty one takes the local playlist.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // the binder wraps the bound AudioService instance
      this.player.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.player.serviceBound = true;
      this.player.updateSeekBar();
      // A service found paused starts the current time blinking as soon as the activity binds.
      if (this.player.audioService.getState() == PlayerState.Paused) {
         this.player.startProgressBlink();
      }

      if (this.player.playlist != null && this.player.audioService != null) {
         Playlist servicePlaylist = this.player.audioService.getPlaylist();
         // A null or empty service playlist is replaced by the local playlist and play mode.
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (this.player.playlist.hasSameItems(servicePlaylist)) {
               this.player.playlist = servicePlaylist;
               this.player.audioService.syncPlaylist();
               AudioService service = this.player.audioService;
               service.setAutoResume(Audio71343.enabled);
               // The adapter is pointed at the adopted playlist so the list stops showing the old
               // one.
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.player.getListAdapter();
               if (listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.player.audioService.setPlaylist(this.player.playlist);
            this.player.audioService.syncPlaylist();
            AudioService service = this.player.audioService;
            service.setAutoResume(Audio71343.enabled);
         }

         // Track 0 is started only when needPlaylistRefresh is set.
         if (this.player.needPlaylistRefresh) {
            this.player.playTrack(0);
            this.player.needPlaylistRefresh = false;
         }
      }

      this.player.updateIndicators();
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.player.serviceBound = false;
   }
}
