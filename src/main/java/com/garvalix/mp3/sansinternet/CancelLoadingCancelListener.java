package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelLoadingCancelListener implements DialogInterface.OnCancelListener {
  final AudioActivity audio;
  
  CancelLoadingCancelListener(AudioActivity activity) {
    this.audio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no info task there is nothing to undo. Otherwise the task is interrupted and dialog 3
    // is removed.
    if (this.audio.infoTask != null) {
      this.audio.infoTask.cancel(true);
      AudioActivity.access$5300(this.audio);
      AudioActivity.access$5000(this.audio);
      this.audio.removeDialog(3);
    }
  }
}
