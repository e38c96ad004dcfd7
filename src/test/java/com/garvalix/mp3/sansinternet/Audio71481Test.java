package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio71481 started from its launcher entry and driven as a user drives it, with the real
 * services answering and its playlist going through Audio71481_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71481Test {

    private static final String MANAGER = "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.action.";
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio71481> controller;
    private Audio71481 screen;
    private AudioService audio;
    private StationServer station;
    /** Actions of the intents the screen sent its PlaylistManager, in order. */
    private final List<String> managerActions = new ArrayList<String>();

    @Before
    public void setUp() {
        // Every track plays for a minute; background tasks run at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // bindService creates the real service the intent names.
        System.setProperty("robolectric.bindRealServices", "true");
        // The manager's playlist is static and outlives a test.
        Audio71481_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildActivity(Audio71481.class).setup();
        screen = controller.get();
        audio = (AudioService) service(AudioService.class);
        run();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        if (station != null)
            station.stop();
    }

    private void restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio71481.class).setup();
        screen = controller.get();
        run();
    }

    /** The stand-in station on the port the screen's tracks name; another test run may hold it a while. */
    private void startStation() throws Exception {
        station = new StationServer(8765, new File("stubs/files"), 128, "Test song");
        for (int tries = 0; ; tries++) {
            try {
                station.start();
                return;
            } catch (BindException e) {
                if (tries == 150)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The running service instance, reached (and kept alive) by a binding of the test's own. */
    private Service service(Class<? extends Service> type) {
        Service[] found = new Service[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        ShadowLooper.idleMainLooper();
        return found[0];
    }

    /** Hands every started intent to the service it names, then runs posted work, until none is left. */
    private void run() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String type = started.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                screen.cacheService.onStartCommand(started, 0, 1);
            } else {
                if (type.equals(Audio71481_PlaylistManager.class.getName()))
                    managerActions.add(started.getAction().substring(MANAGER.length()));
                try {
                    Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), started)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void tap(int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void choose(int id) {
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        run();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextItem(int row, int title) {
        ListView list = screen.getListView();
        if (row > list.getLastVisiblePosition()) {
            list.setSelection(row);
            ShadowLooper.idleMainLooper();
        }
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title)))
                shadowOf(items).performItemClick(i);
    }

    /** Chooses the context item of this group for a row, as the handlers of groups 11-19 receive it. */
    private void contextGroup(int group, int row) {
        screen.onContextItemSelected(new MenuBuilder(screen).add(group, row, 0, "group " + group));
        run();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The user drags this view up by dy pixels. */
    private void dragUp(View view, int dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + 10, y = at[1] + view.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++)
            ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y - dy * Math.min(i, 10) / 10f, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = screen.getListView();
        assertEquals(4, list.getCount());
        // The rows as the list's adapter draws them; the fourth lies below the fold.
        for (int i = 0; i < 4; i++)
            assertEquals("Track " + (i + 1), text(list.getAdapter().getView(i, null, list), android.R.id.text1));
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        tap(0);
        click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        // While paused the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(PlayerState.Playing, audio.getState());
    }

    @Test
    public void seekBarMovesThePositionAndTheTimeFollows() {
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetTheModeWhichSurvivesARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
        choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        restart();
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEachModeWhichSurvivesARestart() {
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        for (int i = 0; i < modes.length; i++) {
            choose(items[i]);
            assertEquals(modes[i], audio.getRepeatMode());
        }
        choose(R.id.repeat_mode_all);
        restart();
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
    }

    @Test
    public void stopMenuStopsPlayback() {
        tap(0);
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        tap(1);
        optionsMenu();
        // The share provider keeps its intent in the chooser model of its history file.
        java.lang.reflect.Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, screen, "share_history.xml");
        java.lang.reflect.Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        assertEquals(screen.getString(R.string.listening_to, "Track 2"),
                ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));
        // A remote track's text carries its URL.
        contextItem(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 3") + " " + REMOTE,
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        tap(0);
        choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog getting = ShadowDialog.getLatestDialog();
        assertTrue(getting instanceof ProgressDialog && getting.isShowing());
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals("Track 2", text(view, R.id.title_text));
        assertEquals("Second track of playlist 71481", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamFromTheStation() throws Exception {
        startStation();
        contextItem(3, R.string.audio_context_menu_track_info);
        run();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String separator = System.getProperty("line.separator");
        assertEquals("Track 4" + separator + separator + "Test song", text(view, R.id.title_text));
        String shoutcast = text(view, R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(shoutcast.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            contextItem(0, titles[i]);
            run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        dragUp(screen.getListView(), 60);
        int first = screen.getListView().getFirstVisiblePosition();
        int top = screen.getListView().getChildAt(0).getTop();
        assertTrue(top < 0);
        contextItem(2, R.string.audio_context_menu_track_info);
        run();
        Dialog before = ShadowDialog.getLatestDialog();
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
        assertEquals(top, screen.getListView().getChildAt(0).getTop());
        // Robolectric's Activity keeps no managed dialogs across a recreation: show dialog 2 again
        // as Activity.restoreManagedDialogs does, with the state the screen restored.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != before && info.isShowing());
        assertEquals("Track 3", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Third track of playlist 71481", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedThenExpandedOnRefresh() {
        assertEquals(List.of("LOAD", "EXPAND"), managerActions);
        assertTrue(new File(app.getFilesDir(), "Audio71481_playlist.json").exists());
        Playlist expanded = screen.playlist;

        managerActions.clear();
        restart();
        // onStop saves the playlist, the new start loads it, and the loaded one is saved with its modes.
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), managerActions);
        assertEquals(4, screen.getListView().getCount());
        assertNotSame(expanded, screen.playlist);

        managerActions.clear();
        Playlist loaded = screen.playlist;
        choose(R.id.refresh);
        assertEquals(List.of("EXPAND"), managerActions);
        assertNotSame(loaded, screen.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio71481_PlaylistManager.readStatus(app));
    }

    @Test
    public void downloadTheRemoteTrackToTheCacheAndDeleteIt() throws Exception {
        startStation();
        assertFalse(screen.isCached(REMOTE));
        contextGroup(12, 2);
        assertTrue(screen.isCached(REMOTE));
        contextGroup(19, 2);
        assertFalse(screen.isCached(REMOTE));
    }
}
