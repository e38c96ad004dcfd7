package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class CancelLoadingCancelListenerCopy implements DialogInterface.OnCancelListener {
  final AudioActivityCopy audio;
  
  CancelLoadingCancelListenerCopy(AudioActivityCopy activity) {
    this.audio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no info task there is nothing to undo. Otherwise the task is interrupted and dialog 3
    // is removed.
    if (audio.infoTask != null) {
      audio.infoTask.cancel(true);
      AudioActivityCopy.access$5300(audio);
      AudioActivityCopy.access$5000(audio);
      audio.removeDialog(3);
    }
  }
}
