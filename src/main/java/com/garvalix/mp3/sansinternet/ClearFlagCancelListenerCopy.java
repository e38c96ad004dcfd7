package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class ClearFlagCancelListenerCopy implements DialogInterface.OnCancelListener {
  final AudioActivityCopy audio;
  
  ClearFlagCancelListenerCopy(AudioActivityCopy activity) {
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
