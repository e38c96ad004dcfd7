/*
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back key.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class StopOnCancelListener implements DialogInterface.OnCancelListener {
   final Audio68725 activity;

   StopOnCancelListener(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
