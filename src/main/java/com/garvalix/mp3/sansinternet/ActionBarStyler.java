package com.garvalix.mp3.sansinternet;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Gives the action bar styles the screens ask for by name. There is one, "classic": the app icon
 * and the screen's title.
 */
public class ActionBarStyler {

    /** What ActivityHelper.styleActionBar sets on a bar. */
    public static class Style {

        /** ActionBar.DISPLAY_ flags. */
        final int displayOptions;

        Style(int displayOptions) {
            this.displayOptions = displayOptions;
        }
    }

    private static final Style CLASSIC = new Style(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

    /** The style of that name; every name gets the classic style. */
    public Style getStyle(Context context, String name) {
        return CLASSIC;
    }
}
