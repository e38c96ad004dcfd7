package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.time.Duration;

/** The jobs of screen Audio69060, started from its launcher entry with the real services answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio69060Test {

    private static StationServer station;

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio69060> controller;
    private Audio69060 activity;

    /** The screen's remote and stream tracks name port 8765; wait while another run holds it. */
    @BeforeClass
    public static void startStation() throws Exception {
        for (int tries = 0; station == null; tries++) {
            StationServer server = new StationServer(8765, new File("stubs/files"), 128, "Stand-in song");
            try {
                server.start();
                station = server;
            } catch (BindException e) {
                if (tries == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
        station = null;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each bind intent of the screen gets its real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        start();
    }

    /** Opens the screen as its launcher entry does and lets the started services answer. */
    private void start() {
        controller = Robolectric.buildActivity(Audio69060.class).setup();
        activity = controller.get();
        runServices();
    }

    /** Delivers every intent the screen started to its service, then runs the posted work. */
    private void runServices() {
        idle(0);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle(0);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String rowTitle(int position) {
        ListView list = activity.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    /** The options menu as the window builds it, prepared as before it opens. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void chooseOption(int id) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        runServices();
    }

    /** Builds the context menu of a row as a long press does and chooses its entry of this group. */
    private void chooseContextItem(int position, int group) {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("context menu entry of group " + group, chosen);
        activity.onContextItemSelected(chosen);
        runServices();
    }

    /** Groups 11-19 are handled though the screen's context menu never lists them. */
    private void chooseCacheItem(int position, int group) {
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setItemId(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        runServices();
    }

    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private int broadcasts(String name) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast." + name)) count++;
        }
        return count;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int indicator(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals(4, activity.getListAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("Track " + (i + 1), rowTitle(i));
        }
    }

    @Test
    public void tapOnRowPlaysIt() {
        shadowOf(activity.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousNextButtons() {
        tap(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        tap(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        View time = activity.findViewById(R.id.time_current);
        int first = time.getVisibility();
        idle(ProgressIndicator.BLINK_INTERVAL_MILLIS);
        assertTrue(first != time.getVisibility());

        tap(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(PlayerState.Playing, audio.getState());
        tap(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePosition() {
        tap(R.id.play);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(0);
        assertTrue(audio.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetShuffle_modeSurvivesRestart() {
        tap(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        chooseOption(R.id.shuffle_mode_on);

        restart();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEach_modeSurvivesRestart() {
        tap(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        tap(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        tap(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());

        chooseOption(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        chooseOption(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
        chooseOption(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());

        restart();
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopFromOptionsMenu() {
        tap(R.id.play);
        chooseOption(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        tap(R.id.play);
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.share).getActionProvider());
        // The provider keeps its intent in the chooser model of its history file.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        java.lang.reflect.Method getIntent = model.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        chooseContextItem(2, 4);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Listening to Track 3 http://127.0.0.1:8765/remote.mp3", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        chooseOption(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAsset() {
        chooseContextItem(0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        assertEquals("First track of playlist 69060", dialogText(dialog, R.id.description_text));
        assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() {
        chooseContextItem(3, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track 4\n\nStand-in song", dialogText(dialog, R.id.title_text));
        String status = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online."));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
            chooseContextItem(1, group);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void rotationKeepsTrackInfoDialogAndListPosition() {
        activity.getListView().setSelection(3);
        idle(0);
        int first = activity.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);
        chooseContextItem(1, 6);
        controller.recreate();
        activity = controller.get();
        runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 2", dialogText(dialog, R.id.title_text));
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() {
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath("Audio69060_playlist.json").exists());

        restart();
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListAdapter().getCount());

        chooseOption(R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListAdapter().getCount());
    }

    @Test
    public void downloadRemoteTrackThenDeleteIt() {
        String uri = "http://127.0.0.1:8765/remote.mp3";
        assertTrue(activity.cacheService == cache);
        assertFalse(activity.isCached(uri));
        chooseCacheItem(2, 12);
        assertTrue(activity.isCached(uri));
        chooseCacheItem(2, 19);
        idle(0);
        assertFalse(activity.isCached(uri));
    }
}
