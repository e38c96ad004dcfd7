/*
 * Binds the activity to the audio service and brings both sides into line. On connect it stores
 * the service, refreshes the seek bar and starts the time blinking if playback is paused. It then
 * reconciles playlists: it adopts the service's non-empty playlist when hasSameItems allows, or
 * pushes the activity's playlist to an empty service. Only after that does it play the first track
 * if a selection is pending. Mode indicators are refreshed at the end in every case, and a
 * disconnect clears only isBound.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
   final Audio68725 activity;

   PlayerServiceConnection(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service and bound flag are set before updateSeekBar runs.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.isBound = true;
      this.activity.updateSeekBar();
      // The time starts blinking only for the Paused state; other states leave it unchanged.
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         this.activity.startTimeBlinking();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // A non-empty service playlist is adopted only when hasSameItems allows it; otherwise
         // neither side's playlist changes.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.activity.playlist.hasSameItems(servicePlaylist)) {
               // When the service's playlist is adopted, the activity and the adapter both point
               // at the service's playlist object.
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.syncPlaylist();
               AudioService service = this.activity.audioService;
               // Auto-resume follows the static sEnabledFlag on both branches.
               service.setAutoResume(Audio68725.sEnabledFlag);
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // This branch is taken when the service's playlist is null or empty, and the
            // activity's playlist is handed to the service.
            AudioService service = this.activity.audioService;
            Playlist current = this.activity.playlist;
            service.setPlaylist(current);
            this.activity.audioService.syncPlaylist();
            AudioService refreshed = this.activity.audioService;
            refreshed.setAutoResume(Audio68725.sEnabledFlag);
         }

         // selectionPending is acted on only after the two playlists are reconciled.
         if(this.activity.selectionPending) {
            // Track 0 is played, and the pending flag is cleared afterward.
            this.activity.playTrack(0);
            this.activity.selectionPending = false;
         }
      }

      // Runs even when the activity has no playlist.
      this.activity.updateModeIndicators();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The service reference is kept; only the flag drops.
      this.activity.isBound = false;
   }
}
