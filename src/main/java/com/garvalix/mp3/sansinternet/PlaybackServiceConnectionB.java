package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionB implements ServiceConnection {
   final Audio71350 player;

   PlaybackServiceConnectionB(Audio71350 player) {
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
      // A service found paused makes the current time blink as soon as the activity binds.
      if (this.player.audioService.getState() == PlayerState.Paused) {
         this.player.progressIndicator.startBlinking();
      }

      if (this.player.playlist != null && this.player.audioService != null) {
         Playlist servicePlaylist = this.player.audioService.getPlaylist();
         // A null or empty service playlist is replaced by the local playlist and play mode.
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (this.player.playlist.hasSameItems(servicePlaylist)) {
               this.player.playlist = servicePlaylist;
               this.player.audioService.syncPlaylist();
               AudioService service = this.player.audioService;
               service.setAutoResume(Audio71350.sActive);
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
            service.setAutoResume(Audio71350.sActive);
         }

         // Track 0 starts, and the pending flag is cleared, only when needsListRefresh is set.
         if (this.player.needsListRefresh) {
            this.player.playTrack(0);
            this.player.needsListRefresh = false;
         }
      }

      this.player.updateShuffleIndicator(this.player.getPlaylistMode());
      this.player.updateRepeatIndicator(this.player.getRepeatMode());
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.player.serviceBound = false;
   }
}
