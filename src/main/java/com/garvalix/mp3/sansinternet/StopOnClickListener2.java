/*
 * Any button click on the dialog clears showingTrackInfo, whichever button it is.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class StopOnClickListener2 implements DialogInterface.OnClickListener {
   final Audio71350 activity;

   StopOnClickListener2(Audio71350 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
