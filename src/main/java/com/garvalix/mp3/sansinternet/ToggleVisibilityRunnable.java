package com.garvalix.mp3.sansinternet;

final class ToggleVisibilityRunnable implements Runnable {
   final Audio68642 activity;

   ToggleVisibilityRunnable(Audio68642 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run applies blinkVisible (0 VISIBLE, 4 INVISIBLE keeping layout space) then flips it;
      // with no view the flag stays.
      if(this.activity.blinkView != null) {
         if(this.activity.blinkVisible) {
            this.activity.blinkView.setVisibility(0);
         } else {
            this.activity.blinkView.setVisibility(4);
         }

         boolean visible;
         if(!this.activity.blinkVisible) {
            visible = true;
         } else {
            visible = false;
         }

         this.activity.blinkVisible = visible;
      }

   }
}
