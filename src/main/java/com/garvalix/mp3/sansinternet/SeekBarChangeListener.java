/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the time label to
 * match.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
   final Audio69060 activity;

   SeekBarChangeListener(Audio69060 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only changes made by the user count; progress set from code is ignored, and so is any
      // change while no service is bound.
      if(fromUser && this.activity.audioService != null) {
         if(this.activity.isPlayingPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }

         // The label follows the drag even when no seek happens because isPlayingPlaylist is
         // false.
         this.activity.setCurrentTime(TimeFormatter.format(progress));
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
