/*
 * Cancelling the dialog clears showingTrackInfo on Audio71481, so both leaving paths reset the
 * same flag.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio71481 activity;

    DismissCancelListener(Audio71481 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
