package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
   final Audio68642 activity;

   PlayerServiceConnection(Audio68642 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service and bound flag are set before updateControls runs.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.audioServiceBound = true;
      this.activity.updateControls();
      Audio68642.access$4000();
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         Audio68642.access$6800(this.activity);
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // A non-empty service playlist is adopted only when canBeReplacedBy allows it; otherwise
         // neither side's playlist changes.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.activity.playlist.canBeReplacedBy(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.refresh();
               AudioService service = this.activity.audioService;
               service.applySettings(Audio68642.access$4800());
               Audio68642.access$4800();
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // A null or empty service playlist is replaced by the activity's one.
            AudioService service = this.activity.audioService;
            Playlist current = this.activity.playlist;
            service.setPlaylist(current);
            this.activity.audioService.refresh();
            AudioService refreshed = this.activity.audioService;
            refreshed.applySettings(Audio68642.access$4800());
         }

         Audio68642.access$4800();
         // pendingPlayback is acted on only after the two playlists are reconciled.
         if(this.activity.pendingPlayback) {
            Audio68642.access$7600(this.activity);
            Audio68642.access$7700(this.activity);
         }
      }

      // Runs on every connect, even with no playlist.
      Audio68642.access$7100(this.activity);
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last value.
      this.activity.audioServiceBound = false;
   }
}
