/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the activity
 * as the context.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio68894 audio;
  
  TrackInfoErrorToast(Audio68894 activity) {
    this.audio = activity;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is closed before the toast appears.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
