/*
 * Any button of the dialog clears showingTrackInfo on Audio71481, whichever button was pressed.
 */
package com.garvalix.mp3.sansinternet;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio71481 activity;

    DialogClickListener(Audio71481 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
