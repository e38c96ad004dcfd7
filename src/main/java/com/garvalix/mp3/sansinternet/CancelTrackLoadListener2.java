/*
 * Handles cancellation of the loading dialog: it cancels any running trackInfoTask, clears the
 * pending item and the task, and removes dialog 3.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTrackLoadListener2 implements DialogInterface.OnCancelListener {
   final Audio71481 activity;

   CancelTrackLoadListener2(Audio71481 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // With no task running, nothing happens and dialog 3 is left in place.
      if(this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         this.activity.pendingItem = null;
         this.activity.trackInfoTask = null;
         this.activity.removeDialog(3);
      }

   }
}
