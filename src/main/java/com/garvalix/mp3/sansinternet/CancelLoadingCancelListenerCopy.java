/*
 * On cancel of its dialog, cancels the running infoTask (interruption allowed), clears the current
 * item and the task through Audio68750's static helpers, then removes dialog 3. A null infoTask
 * skips all of it.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelLoadingCancelListenerCopy implements DialogInterface.OnCancelListener {
  final Audio68750 audio;
  
  CancelLoadingCancelListenerCopy(Audio68750 activity) {
    this.audio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (audio.infoTask != null) {
      audio.infoTask.cancel(true);
      Audio68750.clearCurrentItem(audio);
      Audio68750.clearInfoTask(audio);
      audio.removeDialog(3);
    }
  }
}
