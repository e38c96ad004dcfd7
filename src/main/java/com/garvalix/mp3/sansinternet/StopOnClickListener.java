/*
 * Clears showingTrackInfo when a dialog button is pressed, whichever button it is.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class StopOnClickListener implements DialogInterface.OnClickListener {
   final Audio68725 activity;

   StopOnClickListener(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
