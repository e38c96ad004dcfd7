package com.garvalix.mp3.sansinternet;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
   final Audio68642 activity;

   SeekBarChangeListener(Audio68642 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags act, so progress set from code never seeks; with no service nothing
      // happens.
      if(fromUser && this.activity.audioService != null) {
         if(this.activity.canSeek()) {
            this.activity.audioService.seekTo(progress);
         }

         // The time label follows the thumb even when seeking is not allowed.
         this.activity.setTimeText(Audio68642.access$3000(progress));
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
