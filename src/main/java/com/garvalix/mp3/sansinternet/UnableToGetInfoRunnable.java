/*
 * Closes dialog 3 on Audio71481 and shows a long toast saying the track info could not be fetched,
 * with the activity as the toast's Context.
 */
package com.garvalix.mp3.sansinternet;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio71481 activity;

    UnableToGetInfoRunnable(Audio71481 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
