/*
 * Resets Audio68894's showingTrackInfo flag to false whenever the dialog it listens to is
 * cancelled, for example by the back key.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class ClearFlagCancelListener implements DialogInterface.OnCancelListener {
  final Audio68894 audio;
  
  ClearFlagCancelListener(Audio68894 activity) {
    this.audio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    audio.showingTrackInfo = false;
  }
}
