package com.garvalix.mp3.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.MenuBuilder;
import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUiAutomation;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * The steps the screen tests share: a screen started from its launcher entry, bound to the real
 * services (every track plays for a minute, info tasks run at once), and driven as a user drives
 * it. The started services run through {@link Start#runServices}.
 */
class ScreenDriver<A extends SherlockListActivity> {

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> type;
    ActivityController<A> controller;
    A screen;
    /** The intents the screen and the services started, in the order they ran. */
    final List<Intent> started = new ArrayList<Intent>();

    ScreenDriver(Class<A> type) {
        this.type = type;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // bindService creates the real service the intent names.
        System.setProperty("robolectric.bindRealServices", "true");
        launch();
    }

    /** Ends what the constructor set up; call it from the test's @After. */
    void close() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private void launch() {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        run();
    }

    /** The screen is closed and started again. */
    void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    /** The screen is stopped while another screen plays its first track, then started again. */
    void anotherScreenPlaysWhileStopped() {
        controller.pause().stop();
        new ScreenDriver<>(Audio68725.class).tap(0);
        controller.start().resume();
        run();
    }

    /** The screen is rotated to landscape and recreated. */
    void rotate() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        run();
    }

    AudioService audio() {
        return (AudioService) Start.service(new ComponentName(app, AudioService.class));
    }

    AudioCacheService cache() {
        return (AudioCacheService) Start.service(new ComponentName(app, AudioCacheService.class));
    }

    /** Runs the services started so far and the work they post. */
    void run() {
        try {
            Start.runServices(started::add);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void tap(int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        run();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** The options menu as the window builds it. */
    Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    void choose(int id) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        run();
    }

    /**
     * Long-presses the row at this list position, scrolled into view first when the list does not
     * show it, and picks the context menu entry with this title.
     */
    void contextItem(int position, int title) {
        ListView list = screen.getListView();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
        }
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        throw new AssertionError("No context menu entry " + screen.getString(title));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The drawable resource this image view shows. */
    int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of the intent the options menu's share provider holds. */
    String sharedText() throws Exception {
        optionsMenu();
        // The provider keeps its intent in the chooser model of its history file.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, screen, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        return ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Mounted external storage and a media store, which SetRingtoneService writes to. */
    static void mediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The stand-in station on port 8765, which the screens' track arrays name, playing this song.
     * It waits while another run holds the port.
     */
    static StationServer startStation(String songTitle) throws Exception {
        StationServer station = new StationServer(8765, new File("stubs/files"), 128, songTitle);
        for (int tries = 0; ; tries++) {
            try {
                station.start();
                return station;
            } catch (BindException e) {
                if (tries == 300)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The user drags this view up by dy pixels. */
    static void dragUp(View view, int dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + 10, y = at[1] + view.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++)
            ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y - dy * Math.min(i, 10) / 10f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets posted work run on the main looper. */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
