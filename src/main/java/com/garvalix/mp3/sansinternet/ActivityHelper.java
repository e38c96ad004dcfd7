package com.garvalix.mp3.sansinternet;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Static helpers the screens share for their title, action bar and options menu.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** The app's theme, which a screen reads once in onCreate and hands back to getAppName. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name, which share texts fall back on. It is the same whatever the theme.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Sets a style from ActionBarStyler on the bar. */
    public static void styleActionBar(ActionBar actionBar, ActionBarStyler.Style style) {
        actionBar.setDisplayOptions(style.displayOptions);
    }

    /**
     * Handles an options item the screen did not. Every item of the screens' menus is handled by
     * the screens themselves, so this handles none.
     *
     * @return whether the item was handled
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
