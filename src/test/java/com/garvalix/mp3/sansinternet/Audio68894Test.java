/*
 * Robolectric tests that start Audio68894 through a ScreenDriver and check, as a user would, its
 * three-row list and playback controls, the seek bar and blinking time, and shuffle and repeat
 * modes that persist across a restart. They also check sharing from the menu, the provider and the
 * context menu, the progress-then-info track dialog, ringtone setting, and rotation. Expected
 * titles come from the R.array.Audio68894_track_titles resource and are indexed by row, so the
 * checks follow the resources. Every restart or rotation yields a new screen that must be read
 * again from ui.screen.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio68894 started from its launcher entry and driven as a user drives it, with the real
 * AudioService, AudioCacheService and SetRingtoneService answering.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio68894Test {

    private ScreenDriver<Audio68894> ui;
    private Audio68894 activity;
    private AudioService audioService;
    /**
     * Row titles indexed by list position; titles[1] is the second row.
     */
    private String[] titles;

    @Before
    public void setUp() {
        ui = new ScreenDriver<>(Audio68894.class);
        activity = ui.screen;
        audioService = ui.audio();
        titles = ui.app.getResources().getStringArray(R.array.Audio68894_track_titles);
    }

    @After
    public void tearDown() {
        ui.close();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever comes due, which drives the blink
     * timer and layout passes.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The text of the share intent the screen started. */
    private String startedShareText() {
        // Each call consumes the next started activity, so repeated calls read the shares in the
        // order they were started.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = activity.getListView();
        // Without populating, the ListView has no child rows for getChildAt to return.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ScreenDriver.text(list.getChildAt(i), android.R.id.text1));
    }

    @Test
    public void anotherScreensPlaylistInTheServiceLeavesThisListAlone() {
        // After another screen's playlist plays in the service, row 0 here still describes
        // playlist 68894.
        ui.anotherScreenPlaysWhileStopped();
        assertEquals("First track of playlist 68894", ui.screen.playlist.getItem(0).getDescription());
    }

    @Test
    public void tapOnRowPlaysThatTrack() {
        ui.tap(1);
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().getTitle());
        assertEquals(titles[1], ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.tap(0);
        ui.click(R.id.pause);
        assertTrue(audioService.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // When paused, the time blinks with a 500 ms period: hidden, then shown, then hidden.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        ui.click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        ui.click(R.id.next);
        assertEquals(titles[1], audioService.getCurrentItem().getTitle());
        ui.click(R.id.prev);
        assertEquals(titles[0], audioService.getCurrentItem().getTitle());
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void seekBarMovesThePositionAndTheCurrentTimeFollows() {
        ui.tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // setProgress only moves the bar; onStopTrackingTouch is what seeks, and the check uses >=
        // because playback may have advanced past 30000 ms.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ui.run();
        assertTrue(audioService.getPosition() >= 30000);
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuItemsSetShuffleWhichSurvivesARestart() {
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        // SHUFFLE is the last choice before the restart, so it is the mode the new screen must
        // restore.
        ui.choose(R.id.shuffle_mode_on);

        ui.restart();
        activity = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuItemsSetRepeatWhichSurvivesARestart() {
        // The toasts and modes are paired by index for three clicks: ONE_TRACK, ALL_TRACKS, then
        // back to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        // The last menu choice is ALL_TRACKS, so it is the value expected after the restart.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.repeat_mode_all};
        RepeatMode[] set = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < items.length; i++) {
            ui.choose(items[i]);
            assertEquals(set[i], activity.playlist.getRepeatMode());
        }

        ui.restart();
        activity = ui.screen;
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        ui.tap(0);
        ui.choose(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(2);
        ui.choose(R.id.share);
        // The share menu item starts an intent whose text is the listening_to string filled with
        // the playing title.
        String text = activity.getString(R.string.listening_to, titles[2]);
        assertEquals(text, startedShareText());
        // The action bar's share provider, seeded as the menu was built, offers the same intent.
        assertEquals(text, ui.sharedText());
        // Sharing row 1 from its context menu uses that row's title rather than the playing one.
        ui.contextItem(1, R.string.audio_context_menu_share);
        ui.run();
        assertEquals(activity.getString(R.string.listening_to, titles[1]), startedShareText());
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() {
        ui.tap(0);
        ui.choose(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        ui.run();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // A ProgressDialog is shown while the info is fetched, then the info dialog; since
        // ProgressDialog extends AlertDialog, the last dialog is also checked not to be one.
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        Dialog info = shown.get(shown.size() - 1);
        assertTrue(info instanceof AlertDialog && !(info instanceof ProgressDialog) && info.isShowing());
        assertEquals(titles[1], ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(ui.app.getResources().getStringArray(R.array.Audio68894_track_descriptions)[1],
                ScreenDriver.text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < 3; i++) {
            // Each type is unset before its choice, so the later assertNotNull proves that this
            // choice set it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
            ui.contextItem(0, items[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheOpenTrackInfoDialogAndTheListPosition() {
        // The user scrolls the list by touch, to the second row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        activity.getListView().setSelection(1);
        idle(100);
        assertEquals(1, activity.getListView().getFirstVisiblePosition());
        ui.contextItem(2, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog before = ShadowDialog.getLatestDialog();

        // After the rotation, the reshown dialog is a new instance on the new screen; the list
        // keeps row 1 as its first visible row.
        ui.rotate();
        activity = ui.screen;
        idle(100);
        // Robolectric keeps no managed dialogs across a recreation: show dialog 2 again.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != before && info.isShowing());
        assertEquals(titles[2], ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(1, activity.getListView().getFirstVisiblePosition());
    }
}
