package com.garvalix.mp3.sansinternet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the factory of dialog 0, which was an advertising dialog. The ad is not rebuilt:
 * this returns a plain dialog with the app's name. No screen shows dialog 0.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
