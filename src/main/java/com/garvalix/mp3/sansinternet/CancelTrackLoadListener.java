package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTrackLoadListener implements DialogInterface.OnCancelListener {
   final Audio68725 activity;

   CancelTrackLoadListener(Audio68725 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // With no loadTask nothing runs and dialog 3 stays; cancel(true) may interrupt a
      // running task.
      if(this.activity.loadTask != null) {
         this.activity.loadTask.cancel(true);
         this.activity.pendingItem = null;
         this.activity.loadTask = null;
         this.activity.removeDialog(3);
      }

   }
}
