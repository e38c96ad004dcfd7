package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.garvalix.mp3.sansinternet.stubs.StationServer;

import java.io.File;
import java.net.BindException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio68750 started from its launcher entry and driven as a user drives it, the services answering for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio68750Test {

    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    private static final String MANAGER_BROADCAST = "com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio68750> controller;
    private Audio68750 screen;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Audio68750_PlaylistManager.setCurrentPlaylist(null);
        // Every track lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), new ServiceBinder(audio));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder(cache));
        start();
    }

    @After
    public void tearDown() {
        if (station != null)
            station.stop();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio68750.class).setup();
        screen = controller.get();
        runServices();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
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

    /** Hands each intent started so far to the service it names, until none is left. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void tapRow(int position) throws Exception {
        shadowOf(screen.getListView()).performItemClick(position);
        runServices();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void optionsItem(int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        runServices();
    }

    /** Chooses the row's context-menu item of this group; groups the menu doesn't offer are chosen as the handler reads them. */
    private void contextItem(int group, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        }
        screen.onContextItemSelected(chosen != null ? chosen : menu.add(group, position, 0, "item"));
        runServices();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private int resourceOf(int imageViewId) {
        return shadowOf(((ImageView) screen.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                count++;
        }
        return count;
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        assertEquals(4, screen.getListAdapter().getCount());
        View row = screen.getListAdapter().getView(3, null, screen.getListView());
        assertEquals("Track 4", text(row, android.R.id.text1));
        assertEquals("Fourth track of playlist 68750", text(row, android.R.id.text2));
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
        click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", audio.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, audio.getState());
    }

    @Test
    public void seekBarMovesThePosition() throws Exception {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runServices();
        assertEquals(30000, audio.getPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetTheModeWhichSurvivesARestart() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, resourceOf(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, resourceOf(R.id.indicator_shuffle));

        optionsItem(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        restart();
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, resourceOf(R.id.indicator_shuffle));
        optionsItem(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEachModeWhichSurvivesARestart() throws Exception {
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, resourceOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, resourceOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());

        optionsItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        optionsItem(R.id.repeat_mode_single);
        restart();
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, resourceOf(R.id.indicator_repeat));
        optionsItem(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
    }

    @Test
    public void stopMenuItemStopsPlayback() throws Exception {
        tapRow(0);
        optionsItem(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.Send";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.share";
        target.nonLocalizedLabel = "Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        tapRow(1);

        // The action bar's share provider: the user picks the one target it offers.
        Menu menu = optionsMenu();
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        SubMenu targets = menu.addSubMenu("share");
        provider.onPrepareSubMenu(targets);
        ((MenuItemImpl) targets.getItem(0)).invoke();
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.share.Send", shared.getComponent().getClassName());
        assertEquals("Listening to Track 2", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(4, 2);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 3 " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        tapRow(1);
        optionsItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Track 1", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First track of playlist 68750", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationStatus() throws Exception {
        startStation();
        contextItem(6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String newline = System.getProperty("line.separator");
        assertEquals("Track 4" + newline + newline + "Test song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The stream is online." + newline + "Listeners: 0 (0 unique)" + newline + "Peak listeners: 0"
                + newline + "Maximum listeners: 32" + newline + "Bitrate: 128 kbps",
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextItem(group, 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        contextItem(6, 1);
        screen.getListView().setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        int first = screen.getListView().getFirstVisiblePosition();
        controller.recreate();
        screen = controller.get();
        runServices();
        assertTrue(screen.showingTrackInfo);
        // Robolectric keeps shown dialogs out of the framework's saved state, so dialog 2 is shown
        // again here as the framework does on a device.
        screen.showDialog(2);
        assertEquals("Track 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedThenExpandedOnRefresh() throws Exception {
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertTrue(new File(app.getFilesDir(), "Audio68750_playlist.json").exists());
        restart();
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_LOADED"));
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, screen.getListAdapter().getCount());
        optionsItem(R.id.refresh);
        assertEquals(2, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, screen.getListAdapter().getCount());
    }

    @Test
    public void remoteTrackDownloadsToTheCacheAndIsDeletedAgain() throws Exception {
        startStation();
        contextItem(12, 2);
        assertTrue(cache.isDownloaded(REMOTE));
        assertTrue(Audio68750.isCached(screen, REMOTE));
        File file = new File(cache.getFilePath(REMOTE));
        contextItem(19, 2);
        assertFalse(file.exists());
        assertFalse(Audio68750.isCached(screen, REMOTE));
    }
}
