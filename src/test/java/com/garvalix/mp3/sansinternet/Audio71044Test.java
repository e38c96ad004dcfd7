package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;

/** Audio71044 started from its launcher entry, with the real services and the stand-in station answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio71044Test {

    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    private static final String PM_BROADCAST = "com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.";

    private Application app;
    private StationServer station;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Intent audioBind;
    private Intent cacheBind;
    private ActivityController<Audio71044> controller;
    private Audio71044 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts a minute; the tasks run their background part inside execute().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen binds these very instances.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        audioBind = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audioService.onBind(audioBind));
        cacheBind = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheBind));
        start();
    }

    @After
    public void tearDown() {
        if (station != null)
            station.stop();
    }

    /** The stand-in answers on the port the screen's track array names; it waits while another run holds it. */
    private void startStation() throws Exception {
        station = new StationServer(8765, new File("stubs/files"), 128, "Test Song");
        for (int tries = 0; ; tries++) {
            try {
                station.start();
                return;
            } catch (BindException e) {
                if (tries == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio71044.class).setup();
        activity = controller.get();
        pump();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        pump();
        start();
    }

    /** Hands every started service its intent, as the system would, until none is left. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the bind intents too.
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind))
                continue;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
                audioService.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cacheService.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    private void tapRow(int position) throws Exception {
        shadowOf(activity.getListView()).performItemClick(position);
        pump();
    }

    /** Builds the options menu as the action bar does and chooses an item of it, or of its sub-menus. */
    private void options(int id) throws Exception {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        pump();
    }

    /** Opens the row's context menu as a long press does and chooses its entry of this group. */
    private void contextItem(int position, int group) throws Exception {
        ListView list = activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    /** Chooses a context entry of the groups the menu does not list (11-19), with the row as item id. */
    private void contextGroup(int position, int group) throws Exception {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, ""));
        pump();
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                count++;
        return count;
    }

    private int createdFrom(int imageId) {
        return shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(4, list.getCount());
        assertEquals("Track 1", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("Fourth track of playlist 71044", text(list.getChildAt(3), android.R.id.text2));
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        tapRow(1);
        assertEquals(PlayerState.Playing, audioService.getState());
        assertEquals("Track 2", audioService.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        click(R.id.play);
        assertEquals(PlayerState.Playing, audioService.getState());
        assertEquals("Track 1", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, audioService.getState());
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(PlayerState.Playing, audioService.getState());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePosition() throws Exception {
        tapRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        pump();
        assertEquals(30000, audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleByBoxAndMenuSurvivesARestart() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, createdFrom(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());

        options(R.id.shuffle_mode_on);
        restart();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, createdFrom(R.id.indicator_shuffle));
        options(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
    }

    @Test
    public void repeatByBoxAndMenuSurvivesARestart() throws Exception {
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }

        options(R.id.repeat_mode_all);
        restart();
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, createdFrom(R.id.indicator_repeat));
        options(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        options(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        tapRow(0);
        options(R.id.stop);
        assertEquals(PlayerState.Stopped, audioService.getState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        tapRow(0);
        options(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The action bar's provider holds the same text.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        assertEquals("Listening to Track 1", ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));

        // The context entry shares the row, a remote one with its address.
        contextItem(2, 4);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Track 3 " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        tapRow(0);
        options(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every asset the screen opens reads as one source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextItem(0, 6);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        pump();

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("First track of playlist 71044", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationStatus() throws Exception {
        startStation();
        contextItem(3, 6);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        pump();

        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        String nl = System.getProperty("line.separator");
        assertEquals("Track 4" + nl + nl + "Test Song", text(info.getWindow().getDecorView(), R.id.title_text));
        String status = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            contextItem(1, i + 1);
            pump();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        contextItem(0, 6);
        pump();
        activity.getListView().setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        int first = activity.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);

        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
        // Robolectric's showDialog keeps no managed dialogs, so the test re-shows dialog 2 as the
        // framework does after recreation; it shows what was open.
        activity.showDialog(2);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First track of playlist 71044", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() throws Exception {
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertTrue(new File(app.getFilesDir(), "Audio71044_playlist.json").exists());

        restart();
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_LOADED"));
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListView().getCount());

        options(R.id.refresh);
        assertEquals(2, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListView().getCount());
    }

    @Test
    public void downloadToTheCacheAndDeleteAgain() throws Exception {
        startStation();
        contextGroup(2, 12);
        assertTrue(activity.isCached(REMOTE));
        assertTrue(cacheService.isDownloaded(REMOTE));

        contextGroup(2, 19);
        assertFalse(activity.isCached(REMOTE));
        assertFalse(cacheService.containsItem(REMOTE) && cacheService.isDownloaded(REMOTE));
    }
}
