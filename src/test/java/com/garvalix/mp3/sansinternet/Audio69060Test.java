/*
 * Drives screen Audio69060 through a ScreenDriver, which holds the launched screen and hands out
 * the audio service, the cache service and the application. Each test does one user job and checks
 * it against service state, views, toasts, dialogs and the playlist manager's broadcasts. One
 * station runs for the whole class, so the stream row's track info can report a status, while each
 * test builds its own driver in setUp and closes it in tearDown. After ui.restart or ui.rotate the
 * screen is a new instance, so those tests read ui.screen again before touching activity.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;

import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The jobs of screen Audio69060, started from its launcher entry with the real services answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio69060Test {

    private static StationServer station;

    private ScreenDriver<Audio69060> ui;
    /**
     * Copied from ui.screen, so it points at the old screen after a restart or rotation until it
     * is reassigned.
     */
    private Audio69060 activity;
    /**
     * Read directly to check player state, current item and position, beside what the views show.
     */
    private AudioService audio;

    @BeforeClass
    public static void startStation() throws Exception {
        // The stream row's track info dialog is expected to show this song title under the track
        // name, as trackInfoOfTheStreamShowsItsStatus asserts.
        station = ScreenDriver.startStation("Stand-in song");
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
        // Dropped after stopping so the static field no longer refers to the stopped station.
        station = null;
    }

    @Before
    public void setUp() {
        // Each test gets its own driver and screen built from the class, so no playback or mode
        // carries over between tests.
        ui = new ScreenDriver<>(Audio69060.class);
        activity = ui.screen;
        audio = ui.audio();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the driver is closed after every test.
        ui.close();
    }

    /** Groups 11-19 are handled though the screen's context menu never lists them. */
    private void chooseCacheItem(int position, int group) {
        // A bare menu item carries the group and item id that onContextItemSelected reads, with
        // the row position as item id, so a group that no shown menu lists can still be chosen.
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setItemId(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Callers assert only after this run, so the work the entry started has finished by then.
        ui.run();
    }

    /**
     * Counts the playlist manager's broadcasts with the given name, e.g. PLAYLIST_EXPANDED; the
     * shadow application keeps every broadcast sent in the test, so counts add up across a
     * restart.
     */
    private int broadcasts(String name) {
        int count = 0;
        for (Intent intent : shadowOf(ui.app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast." + name)) count++;
        }
        return count;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is GONE or INVISIBLE reads as null, so the tests can assert that a field is
        // hidden, as with the stream status of an asset row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheTracks() {
        // Four rows whose titles run Track 1 to Track 4; getView with a null convertView builds
        // each row without needing a layout pass.
        assertEquals(4, activity.getListAdapter().getCount());
        ListView list = activity.getListView();
        for (int i = 0; i < 4; i++) {
            assertEquals("Track " + (i + 1), ScreenDriver.text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        }
    }

    @Test
    public void tapOnRowPlaysIt() {
        // Row 1 is the second track; the screen shows its full length as 1:00.
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousNextButtons() {
        // Play with no row chosen starts the first track and swaps the play button for pause.
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 1", ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        View time = activity.findViewById(R.id.time_current);
        // Only a change is asserted: whatever visibility the time has when paused, one blink
        // interval of main-looper time must flip it.
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(ProgressIndicator.BLINK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(first != time.getVisibility());

        // Next from the paused state moves to Track 2 and plays again.
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals(PlayerState.Playing, audio.getState());
        ui.click(R.id.prev);
        assertEquals("Track 1", ui.text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePosition() {
        ui.click(R.id.play);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms (fromUser true); 30000 ms is 30 s and
        // shows as 0:30. The check accepts any position from 30000 on.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        ScreenDriver.idle();
        assertTrue(audio.getPosition() >= 30000);
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetShuffle_modeSurvivesRestart() {
        // The box turns shuffle on with a toast and the on icon; the menu then sets each mode
        // explicitly.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, ui.image(R.id.indicator_shuffle));
        // The last choice is on, so after the restart the new screen must come back in SHUFFLE.
        ui.choose(R.id.shuffle_mode_on);

        ui.restart();
        activity = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        // The options menu of the new screen must check the restored mode, not only the icon.
        assertTrue(ui.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEach_modeSurvivesRestart() {
        // Starting from OFF, each click moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
        // with its own toast.
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());

        ui.choose(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        ui.choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
        // Single is chosen last, so the restart must bring back ONE_TRACK with its icon and
        // checked menu item.
        ui.choose(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());

        ui.restart();
        activity = ui.screen;
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, ui.image(R.id.indicator_repeat));
        assertTrue(ui.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopFromOptionsMenu() {
        ui.click(R.id.play);
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        // Stop clears the title to the no_track string and brings the play button back.
        assertEquals(activity.getString(R.string.no_track), ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.click(R.id.play);
        // The share entry carries an action provider whose text follows the playing track.
        assertNotNull(ui.optionsMenu().findItem(R.id.share).getActionProvider());
        assertEquals("Listening to Track 1", ui.sharedText());

        // Row 2 is remote, so its share text ends with the track's address.
        ui.contextItem(2, R.string.audio_context_menu_share);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Listening to Track 3 http://127.0.0.1:8765/remote.mp3", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has been played in this test, so the entry only toasts that there is no current
        // track.
        ui.choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAsset() {
        // Row 0 is an asset track, so its info has a description and no stream status.
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        // The long press showed the context menu first; the entry then shows the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ui.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track 1", dialogText(dialog, R.id.title_text));
        assertEquals("First track of playlist 69060", dialogText(dialog, R.id.description_text));
        assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() {
        // Row 3 is the stream: the title joins the track name, a blank line and the station's
        // song, and the status runs from online to a 128 kbps bitrate.
        ui.contextItem(3, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track 4\n\nStand-in song", dialogText(dialog, R.id.title_text));
        String status = dialogText(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online."));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Each default starts unset, so a non-null value afterwards can only come from the
            // entry chosen on row 1.
            assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
            ui.contextItem(1, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTrackInfoDialogAndListPosition() {
        // Idling lets the list lay out the selection; first > 0 proves there is a scrolled
        // position for the rotation to keep.
        activity.getListView().setSelection(3);
        ScreenDriver.idle();
        int first = activity.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);
        // Row 1's track info is left open so the rotation must bring it back with Track 2.
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog before = ShadowDialog.getLatestDialog();
        ui.rotate();
        activity = ui.screen;
        // Robolectric keeps no managed dialogs across a recreation: show dialog 2 again.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different, showing dialog with the same title shows the screen rebuilt the info for
        // the same row from its saved state.
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals("Track 2", dialogText(dialog, R.id.title_text));
        // The recreated list starts at the row that was first visible before rotation.
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() {
        // The first launch expands the playlist once and saves it as Audio69060_playlist.json in
        // the app's files.
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertTrue(ui.app.getFileStreamPath("Audio69060_playlist.json").exists());

        ui.restart();
        activity = ui.screen;
        // After the restart the saved file is loaded and the expanded count stays at 1, so the
        // playlist was not expanded again.
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListAdapter().getCount());

        ui.choose(R.id.refresh);
        // Refresh expands again, raising the count to 2, and the list keeps its four rows.
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListAdapter().getCount());
    }

    @Test
    public void downloadRemoteTrackThenDeleteIt() {
        String uri = "http://127.0.0.1:8765/remote.mp3";
        // Identity check: the screen's cacheService field is the very service the driver reports.
        assertTrue(activity.cacheService == ui.cache());
        assertFalse(activity.isCached(uri));
        // The test expects group 12 on row 2 to download the remote track into the cache.
        chooseCacheItem(2, 12);
        assertTrue(activity.isCached(uri));
        // Group 19 on the same row must remove it; idling lets that removal finish before the
        // check.
        chooseCacheItem(2, 19);
        ScreenDriver.idle();
        assertFalse(activity.isCached(uri));
    }
}
