package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class StopOnCancelListener implements DialogInterface.OnCancelListener {
   final Audio68415 activity;

   StopOnCancelListener(Audio68415 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Cancelling the dialog clears the flag that the show paths set true.
      this.activity.showingTrackInfo = false;
   }
}
