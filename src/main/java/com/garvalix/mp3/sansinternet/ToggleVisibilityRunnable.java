package com.garvalix.mp3.sansinternet;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
   final Audio68725 activity;

   ToggleVisibilityRunnable(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run applies blinkVisible (INVISIBLE keeps the layout space) then flips it; with no
      // view the flag stays.
      if(this.activity.timeCurrentView != null) {
         if(this.activity.blinkVisible) {
            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         this.activity.blinkVisible = !this.activity.blinkVisible;
      }

   }
}
