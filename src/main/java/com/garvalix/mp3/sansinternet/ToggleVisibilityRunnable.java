package com.garvalix.mp3.sansinternet;

final class ToggleVisibilityRunnable implements Runnable {
   final Audio68725 activity;

   ToggleVisibilityRunnable(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run applies wasPlayingFlag (0 VISIBLE, 4 INVISIBLE keeping layout space) then flips it;
      // with no view the flag stays.
      if(this.activity.timeCurrentView != null) {
         if(this.activity.wasPlayingFlag) {
            this.activity.timeCurrentView.setVisibility(0);
         } else {
            this.activity.timeCurrentView.setVisibility(4);
         }

         boolean visible;
         if(!this.activity.wasPlayingFlag) {
            visible = true;
         } else {
            visible = false;
         }

         this.activity.wasPlayingFlag = visible;
      }

   }
}
