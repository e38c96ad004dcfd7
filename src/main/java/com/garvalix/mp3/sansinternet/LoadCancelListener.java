/*
 * When the load dialog is cancelled, this stops the running metadata task with interruption,
 * clears the pending item and task references, and removes dialog 3.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

/**
 * Cancel listener for load dialog — cancels metadata task.
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener {
   final Audio71343 player;

   LoadCancelListener(Audio71343 player) {
      this.player = player;
   }

   public final void onCancel(DialogInterface dialog) {
      // With no task running, the cancel does nothing, and dialog 3 is not removed here either.
      if (this.player.metadataTask != null) {
         this.player.metadataTask.cancel(true);
         this.player.pendingItem = null;
         this.player.metadataTask = null;
         this.player.removeDialog(3);
      }
   }
}
