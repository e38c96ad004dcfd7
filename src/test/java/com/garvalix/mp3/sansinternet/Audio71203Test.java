/*
 * Drives screen Audio71203, a three-track list, through a ScreenDriver and checks each job against
 * the audio service, the views, toasts and the latest dialog shown. Shuffle and repeat are read
 * from the audio service while the screen runs and from the screen's playlist after a restart, so
 * both must agree on the mode. Each test builds a driver in setUp and closes it in tearDown, and
 * screen is reassigned after a restart or rotation because the driver then holds a new instance.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Audio71203 started from its launcher entry and driven as a user drives it, the services answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio71203Test {

    private ScreenDriver<Audio71203> ui;
    /**
     * Refers to the old screen after ui.restart or ui.rotate until it is read from ui.screen
     * again.
     */
    private Audio71203 screen;
    private AudioService audio;

    @Before
    public void setUp() {
        ui = new ScreenDriver<>(Audio71203.class);
        screen = ui.screen;
        audio = ui.audio();
    }

    @After
    public void tearDown() {
        ui.close();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = screen.getListView();
        // Three rows, titled Track 1 to Track 3, read straight from the list's child views.
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++)
            assertEquals("Track " + (i + 1), ui.text(list.getChildAt(i), android.R.id.text1));
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        // Row 1 plays as Track 2, whose length shows as 1:00.
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        // Row 0 is played first so pause has something to pause.
        ui.tap(0);
        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        // While paused the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        // The time starts hidden at pause and flips every 500 ms: shown after one interval, hidden
        // after the next.
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        // Resuming play shows the time again and stops the blinking.
        assertEquals(View.VISIBLE, time.getVisibility());
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", ui.text(R.id.track_title));
        assertEquals(PlayerState.Playing, audio.getState());
    }

    @Test
    public void seekBarMovesThePositionAndTheTimeFollows() {
        ui.tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's max is the track length in ms, 60000 or 1:00; 30000 is halfway and reads 0:30.
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ui.run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetTheModeWhichSurvivesARestart() {
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Read from the service, so the box's change must reach the audio service itself.
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        ui.restart();
        screen = ui.screen;
        // After the restart the mode is read from the new screen's playlist, then set back off
        // through the service.
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEachModeWhichSurvivesARestart() {
        // Parallel arrays: box clicks cycle single, all, off with matching toasts, and the menu
        // items in the same order set each mode.
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < modes.length; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        for (int i = 0; i < modes.length; i++) {
            ui.choose(items[i]);
            assertEquals(modes[i], audio.getRepeatMode());
        }
        // All is chosen last, so the new screen must come back with ALL_TRACKS and its icon.
        ui.choose(R.id.repeat_mode_all);
        ui.restart();
        screen = ui.screen;
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
    }

    @Test
    public void stopMenuStopsPlayback() {
        ui.tap(0);
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(screen.getString(R.string.no_track), ui.text(R.id.track_title));
        // Stopping also resets the current time to 0:00.
        assertEquals("0:00", ui.text(R.id.time_current));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(1);
        // Built from the listening_to format with the title; row 1 is the playing row and not
        // remote, so the provider and the context share carry the same text.
        String expected = screen.getString(R.string.listening_to, "Track 2");
        assertEquals(expected, ui.sharedText());
        ui.contextItem(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(expected, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ui.tap(0);
        ui.choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        // Row 2 is an asset: a progress dialog shows first, then the info dialog with the title,
        // the description and the artist field GONE.
        ui.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog getting = ShadowDialog.getLatestDialog();
        assertTrue(getting instanceof ProgressDialog && getting.isShowing());
        ui.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Track 3", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Third track of playlist 71203", ui.text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Each default starts unset, so a value afterwards comes from the entry chosen on row
            // 0.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
            ui.contextItem(0, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        // Dragging 60 pixels scrolls part of the first row out of view, so its top goes negative
        // while it stays first.
        ui.dragUp(screen.getListView(), 60);
        int top = screen.getListView().getChildAt(0).getTop();
        assertTrue(top < 0);
        ui.contextItem(2, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog before = ShadowDialog.getLatestDialog();
        ui.rotate();
        screen = ui.screen;
        // Rotation must keep both the first row and its pixel offset, not only the position.
        assertEquals(0, screen.getListView().getFirstVisiblePosition());
        assertEquals(top, screen.getListView().getChildAt(0).getTop());
        // Robolectric's Activity keeps no managed dialogs across a recreation: show dialog 2 again
        // as Activity.restoreManagedDialogs does, with the state the screen restored.
        screen.showDialog(Audio71203.DIALOG_TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new showing dialog with row 2's title and description shows the screen rebuilt the
        // info from its saved state.
        assertTrue(info != before && info.isShowing());
        assertEquals("Track 3", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Third track of playlist 71203", ui.text(info.getWindow().getDecorView(), R.id.description_text));
    }
}
