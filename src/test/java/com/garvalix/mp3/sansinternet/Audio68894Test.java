package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/**
 * Audio68894 started from its launcher entry and driven as a user drives it, with the real
 * AudioService, AudioCacheService and SetRingtoneService answering.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio68894Test {

    private Application app;
    private AudioService audioService;
    private ActivityController<Audio68894> controller;
    private Audio68894 activity;
    private String[] titles;

    @Before
    public void setUp() {
        // Every track lasts one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intents the screen binds with reach these service instances.
        Intent bindAudio = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                bindAudio.getComponent(), audioService.onBind(bindAudio));
        Intent bindCache = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                bindCache.getComponent(), cacheService.onBind(bindCache));
        titles = app.getResources().getStringArray(R.array.Audio68894_track_titles);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio68894.class).setup();
        activity = controller.get();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs what the screen started through the real services, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            idle(10);
        }
    }

    private void tapRow(int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        runStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runStartedServices();
    }

    /** Opens the options menu as the window does and chooses one of its items. */
    private void chooseOption(int id) {
        Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        runStartedServices();
    }

    /** Long-presses a row and chooses the context-menu item of the given group. */
    private void chooseContextItem(int position, int group) throws Exception {
        ListView list = activity.getListView();
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position - list.getFirstVisiblePosition()), position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void tapOnRowPlaysThatTrack() {
        tapRow(1);
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().getTitle());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(titles[1], audioService.getCurrentItem().getTitle());
        click(R.id.prev);
        assertEquals(titles[0], audioService.getCurrentItem().getTitle());
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void seekBarMovesThePositionAndTheCurrentTimeFollows() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(0);
        assertTrue(audioService.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuItemsSetShuffleWhichSurvivesARestart() {
        click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        chooseOption(R.id.shuffle_mode_on);

        controller.pause().stop().destroy();
        start();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuItemsSetRepeatWhichSurvivesARestart() {
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.repeat_mode_all};
        RepeatMode[] set = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < items.length; i++) {
            chooseOption(items[i]);
            assertEquals(set[i], activity.playlist.getRepeatMode());
        }

        controller.pause().stop().destroy();
        start();
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        tapRow(0);
        chooseOption(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        tapRow(2);
        chooseOption(R.id.share);
        String text = activity.getString(R.string.listening_to, titles[2]);
        assertEquals(text, sharedText());
        // The action bar's share provider, seeded as the menu was built, offers the same intent.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        assertEquals(text, ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));
        chooseContextItem(1, 4);
        assertEquals(activity.getString(R.string.listening_to, titles[1]), sharedText());
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() {
        tapRow(0);
        chooseOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        chooseContextItem(1, 6);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        Dialog info = shown.get(shown.size() - 1);
        assertTrue(info instanceof AlertDialog && !(info instanceof ProgressDialog) && info.isShowing());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.Audio68894_track_descriptions)[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            chooseContextItem(0, i + 1);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheOpenTrackInfoDialogAndTheListPosition() throws Exception {
        // The user scrolls the list by touch, to the second row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        activity.getListView().setSelection(1);
        idle(100);
        assertEquals(1, activity.getListView().getFirstVisiblePosition());
        chooseContextItem(2, 6);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        idle(100);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, activity.getListView().getFirstVisiblePosition());
    }
}
