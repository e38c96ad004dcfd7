package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

/** Audio71350 started from its launcher entry and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio71350Test {

    private static final String FOLDER = "Audio71350/playlist_488280_503402_71350";

    private Application app;
    private AudioService audio;
    private ActivityController<Audio71350> controller;
    private Audio71350 activity;
    private Menu menu;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts five seconds; info tasks run in turn.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen's bindService calls reach these real service instances.
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio71350.class).setup();
        activity = controller.get();
        menu = null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what the screen started to the services, as the system does. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (service.equals(SetRingtoneService.class.getName()))
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /** An item of the options menu, built as the action bar builds it. */
    private MenuItem option(int id) {
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        return menu.findItem(id);
    }

    private void choose(int optionId) {
        activity.onOptionsItemSelected(option(optionId));
        deliver();
    }

    /** Long-presses a row and picks the titled entry of the context menu. */
    private void chooseFromRow(int row, String title) {
        ListView list = activity.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString()))
                shadowOf(items).performItemClick(i);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksAndTheCacheIsOpened() {
        ListView list = activity.getListView();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        // The cache service is bound and opens this screen's cache index.
        boolean cacheOpened = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            cacheOpened |= "Audio71350_cache.dat".equals(intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME"));
        assertTrue(cacheOpened);
    }

    @Test
    public void tapOnARowPlaysIt() {
        shadowOf(activity.getListView()).performItemClick(1);
        deliver();
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void buttonsPlayPauseAndSkip() {
        click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarMovesThePosition() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleIsToggledSetAndKept() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        choose(R.id.shuffle_mode_on);

        controller.pause().stop().destroy();
        start();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
    }

    @Test
    public void repeatIsCycledSetAndKept() {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawable(R.id.indicator_repeat));
        }
        choose(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
        choose(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        start();
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        shadowOf(activity.getListView()).performItemClick(1);
        deliver();
        // The provider of the options menu hands its intent to the chooser model of its history.
        assertTrue(((ActionProviderWrapper) option(R.id.share).getActionProvider()).unwrap()
                instanceof ShareActionProvider);
        Method model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", android.content.Context.class, String.class);
        model.setAccessible(true);
        Object chooser = model.invoke(null, activity, "share_history.xml");
        Method intent = chooser.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        assertEquals("Listening to Track 2", ((Intent) intent.invoke(chooser)).getStringExtra(Intent.EXTRA_TEXT));
        // The options item, and the context menu of another row.
        choose(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        chooseFromRow(0, "Share");
        assertEquals("Listening to Track 1", sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        click(R.id.play);
        choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the info dialog of the first track, whose tags give its artist. */
    private void openTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = app.getAssets().openFd(FOLDER + "/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.getFileDescriptor(),
                track.getStartOffset(), track.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        track.close();
        chooseFromRow(0, "Track info");
    }

    private void assertTrackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("First track of playlist 71350",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        openTrackInfo();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertTrackInfoShown();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            chooseFromRow(1, entries[i]);
            deliver();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rotationKeepsTrackInfoAndListPosition() throws Exception {
        openTrackInfo();
        idle();
        activity.getListView().setSelection(2);
        idle();
        int first = activity.getListView().getFirstVisiblePosition();
        RuntimeEnvironment.setQualifiers("+land");
        activity = controller.configurationChange().get();
        idle();
        assertTrackInfoShown();
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }
}
