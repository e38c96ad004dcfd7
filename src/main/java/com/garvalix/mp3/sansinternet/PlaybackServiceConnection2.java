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
    * adopted when it differs, otherwise the local one is pushed.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // the binder wraps the bound AudioService instance
      this.player.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.player.serviceBound = true;
      this.player.updateSeekBar();
      Audio71343.refreshState();
      // A service found paused is resumed as soon as the activity binds.
      if (this.player.audioService.getPlayerState() == PlayerState.Paused) {
         Audio71343.resumePlayback(this.player);
      }

      if (this.player.playlist != null && this.player.audioService != null) {
         Playlist servicePlaylist = this.player.audioService.getPlaylist();
         // A null or empty service playlist is replaced by the local playlist and play mode.
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (this.player.playlist.differsFrom(servicePlaylist)) {
               this.player.playlist = servicePlaylist;
               this.player.audioService.refreshPlaylist();
               AudioService service = this.player.audioService;
               service.setPlayMode(Audio71343.currentPlayMode());
               Audio71343.currentPlayMode();
               // The adapter is pointed at the adopted playlist so the list stops showing the old
               // one.
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.player.getListAdapter();
               if (listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.player.audioService.setPlaylist(this.player.playlist);
            this.player.audioService.refreshPlaylist();
            AudioService service = this.player.audioService;
            service.setPlayMode(Audio71343.currentPlayMode());
         }

         Audio71343.currentPlayMode();
         // Track info and scroll position are restored only when needsListRefresh is set.
         if (this.player.needsListRefresh) {
            Audio71343.restoreTrackInfo(this.player);
            Audio71343.restoreScroll(this.player);
         }
      }

      Audio71343.updateViews(this.player);
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.player.serviceBound = false;
   }
}
