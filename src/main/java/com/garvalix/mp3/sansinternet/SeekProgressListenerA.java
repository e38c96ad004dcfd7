/*
 * Handles seek bar drags. A user move seeks the service only while the player is playing its
 * playlist, yet the time label always follows the thumb.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

/**
 * onProgressChanged: seek service and update display.
 */
final class SeekProgressListenerA implements SeekBar.OnSeekBarChangeListener {
   final Audio71343 player;

   SeekProgressListenerA(Audio71343 player) {
      this.player = player;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // The fromUser check ignores the progress updater's own setProgress calls, so updating the
      // bar never triggers a seek.
      if (fromUser && this.player.audioService != null) {
         if (this.player.isPlayingPlaylist()) {
            this.player.audioService.seekTo(progress);
         }

         this.player.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
