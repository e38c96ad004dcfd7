/*
 * Clears Audio68894's showingTrackInfo on any dialog button click, whichever button was pressed,
 * since which is never read.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class ClearFlagClickListenerCopy implements DialogInterface.OnClickListener {
  final Audio68894 audio;
  
  ClearFlagClickListenerCopy(Audio68894 activity) {
    this.audio = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    audio.showingTrackInfo = false;
  }
}
