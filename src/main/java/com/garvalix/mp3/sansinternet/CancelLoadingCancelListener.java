/*
 * When its dialog is cancelled, stops any pending info task with interruption, drops the
 * activity's current-item and task references, and removes dialog 3. With no task it does nothing.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelLoadingCancelListener implements DialogInterface.OnCancelListener {
  final Audio68750 audio;
  
  CancelLoadingCancelListener(Audio68750 activity) {
    this.audio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (this.audio.infoTask != null) {
      this.audio.infoTask.cancel(true);
      Audio68750.clearCurrentItem(this.audio);
      Audio68750.clearInfoTask(this.audio);
      this.audio.removeDialog(3);
    }
  }
}
