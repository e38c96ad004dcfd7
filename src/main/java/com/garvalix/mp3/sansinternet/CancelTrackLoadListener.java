package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelTrackLoadListener implements DialogInterface.OnCancelListener {
   final Audio68415 activity;

   CancelTrackLoadListener(Audio68415 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // With no trackInfoTask nothing runs and dialog 3 stays; cancel(true) may interrupt a
      // running task.
      if(this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         Audio68415.access$5300(this.activity);
         Audio68415.access$5000(this.activity);
         this.activity.removeDialog(3);
      }

   }
}
