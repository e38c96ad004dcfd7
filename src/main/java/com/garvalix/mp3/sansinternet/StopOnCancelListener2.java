/*
 * Cancelling the dialog clears the activity's showingTrackInfo flag.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class StopOnCancelListener2 implements DialogInterface.OnCancelListener {
   final Audio71350 activity;

   StopOnCancelListener2(Audio71350 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
