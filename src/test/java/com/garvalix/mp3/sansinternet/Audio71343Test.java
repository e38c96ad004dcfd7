package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.ContextMenu;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio71343 started from its launcher entry, driven as a user drives it, with AudioService,
 * AudioCacheService, its PlaylistManager and SetRingtoneService answering for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71343Test {
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio71343> controller;
    private Audio71343 activity;
    private StationServer station;
    /** Actions of the services the screen started, in order. */
    private final List<String> handled = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        Audio71343_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService hands the screen the real services' binders.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        launch();
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(Audio71343.class).setup();
        activity = controller.get();
        drain();
    }

    /** Runs every service start the app made, in order, delivering the broadcasts after each. */
    private void drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), intent).create().handleIntent();
            }
            handled.add(intent.getAction());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stand-in station on the port the track arrays name. */
    private void startStation() throws Exception {
        for (int attempt = 0; station == null; attempt++) {
            StationServer server = new StationServer(8765, new File("stubs/files"), 128, "Silence");
            try {
                server.start();
                station = server;
            } catch (BindException e) {
                if (attempt == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    private ListView list() {
        return activity.getListView();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) throws Exception {
        shadowOf(list()).performItemClick(position);
        drain();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        drain();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void chooseOption(int id) throws Exception {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
        drain();
    }

    /** Chooses the row's context item of this group; groups 11-19 are not offered, so one is made. */
    private void chooseContext(int group, int position) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(activity);
        View row = list().getAdapter().getView(position, null, list());
        activity.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(row, position, position));
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        if (group > 10) chosen = menu.add(group, position, 0, "");
        activity.onContextItemSelected(chosen);
        drain();
    }

    private String sharedText() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        assertEquals(4, list().getCount());
        for (int i = 0; i < 4; i++) {
            View row = list().getAdapter().getView(i, null, list());
            assertEquals("Track " + (i + 1), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void tapOnARowPlaysThatTrack() throws Exception {
        tapRow(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        tapRow(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", audio.getCurrentItem().getTitle());
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePositionAndTheTimeFollows() throws Exception {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // The d-pad moves the thumb by a twentieth of the track, as a user's key press does.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        drain();
        assertEquals(3, audio.getPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    private int indicator(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatModesToggleAndSurviveARestart() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_on);

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        chooseOption(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.getRepeatMode());
        chooseOption(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.getRepeatMode());
        chooseOption(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        tapRow(0);
        chooseOption(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        tapRow(0);
        Menu menu = optionsMenu();
        // The share provider of the action bar holds the intent its targets get.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent provided = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        assertEquals("Listening to Track 1", provided.getStringExtra(Intent.EXTRA_TEXT));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.share));
        assertEquals("Listening to Track 1", sharedText());
        chooseContext(4, 2);
        assertEquals("Listening to Track 3 " + REMOTE, sharedText());
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() throws Exception {
        tapRow(0);
        chooseOption(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheStream() throws Exception {
        chooseContext(6, 0);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("First track of playlist 71343", dialogText(R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; the device prepares it
        // on every showDialog.
        activity.removeDialog(2);

        startStation();
        chooseContext(6, 3);
        String n = System.getProperty("line.separator");
        assertEquals("Track 4" + n + n + "Silence", dialogText(R.id.title_text));
        assertEquals("The stream is online." + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n
                + "Maximum listeners: 32" + n + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
            chooseContext(group, 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void liveStreamIsNeitherRingtoneNorDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseContext(1, 3);
        assertEquals("Unable to set a live stream as the ringtone.", ShadowToast.getTextOfLatestToast());
        chooseContext(12, 3);
        assertFalse(cache.containsItem("http://127.0.0.1:8765/stream"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        chooseContext(6, 1);
        list().setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        drain();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals(1, list().getFirstVisiblePosition());
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() throws Exception {
        String prefix = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.";
        assertEquals(prefix + "LOAD", handled.get(0));
        assertTrue(handled.contains(prefix + "EXPAND"));
        assertTrue(new File(app.getFilesDir(), "Audio71343_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio71343_PlaylistManager.getStoredStatus(app));

        controller.pause().stop().destroy();
        handled.clear();
        launch();
        assertTrue(handled.contains(prefix + "LOAD"));
        assertFalse(handled.contains(prefix + "EXPAND"));
        assertEquals(4, list().getCount());

        chooseOption(R.id.refresh);
        assertTrue(handled.contains(prefix + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio71343_PlaylistManager.getStoredStatus(app));
        assertEquals(4, list().getCount());
    }

    @Test
    public void downloadTheRemoteTrackAndDeleteIt() throws Exception {
        startStation();
        assertFalse(activity.isCached(REMOTE));
        chooseContext(12, 2);
        assertTrue(activity.isCached(REMOTE));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(REMOTE));
        chooseContext(19, 2);
        assertFalse(activity.isCached(REMOTE));
    }
}
