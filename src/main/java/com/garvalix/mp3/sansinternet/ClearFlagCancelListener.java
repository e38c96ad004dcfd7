package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class ClearFlagCancelListener implements DialogInterface.OnCancelListener {
  final AudioActivity audio;
  
  ClearFlagCancelListener(AudioActivity activity) {
    this.audio = activity;
  }

  /**
   * Cancelling the info dialog clears the flag that was set when it was shown.
   */
  @Override
  public final void onCancel(DialogInterface dialog) {
    audio.infoDialogShowing = false;
  }
}
