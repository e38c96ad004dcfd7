/*
 * Removes dialog 3, then shows a Toast.LENGTH_LONG message from R.string.unable_to_get_track_info
 * using Audio68894 as the context.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorToastCopy implements Runnable {
  final Audio68894 audio;
  
  TrackInfoErrorToastCopy(Audio68894 activity) {
    this.audio = activity;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is closed before the toast appears.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
