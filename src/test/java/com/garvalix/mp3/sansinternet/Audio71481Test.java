/*
 * Runs Audio71481 under Robolectric through ScreenDriver against its real services, and compares
 * most texts with the app's string resources rather than literals. It covers the list, the
 * playback buttons and blinking paused time, seeking, and shuffle and repeat modes kept in the
 * AudioService across restarts. It covers stop, sharing and ringtone settings. It covers track
 * info for an asset and for a stream answered by a StationServer, and rotation with a partly
 * scrolled list. It also covers the order of intents sent to Audio71481_PlaylistManager and
 * caching a remote track. setUp clears the manager's playlist before building the screen, and
 * tearDown closes the driver, then stops any station.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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

import com.android.internal.view.menu.MenuBuilder;
import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio71481 started from its launcher entry and driven as a user drives it, with the real
 * services answering and its playlist going through Audio71481_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71481Test {

    /**
     * Prefix of the manager's actions; managerActions strips it, so checks compare short names
     * such as LOAD.
     */
    private static final String MANAGER = "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.action.";
    /**
     * Address of row 2's track, appended to its shared text and cached by group 12.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";

    private ScreenDriver<Audio71481> ui;
    /**
     * Read from the driver again after each restart or rotation, since those replace the activity.
     */
    private Audio71481 screen;
    private AudioService audio;
    private StationServer station;

    @Before
    public void setUp() {
        // The manager's playlist is static and outlives a test.
        Audio71481_PlaylistManager.setCurrentPlaylist(null);
        ui = new ScreenDriver<>(Audio71481.class);
        screen = ui.screen;
        audio = ui.audio();
    }

    @After
    public void tearDown() {
        ui.close();
        if (station != null)
            station.stop();
    }

    /** The actions of the intents the screen sent its PlaylistManager, in the order they ran. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : ui.started)
            if (intent.getComponent().getClassName().equals(Audio71481_PlaylistManager.class.getName()))
                actions.add(intent.getAction().substring(MANAGER.length()));
        return actions;
    }

    /** Chooses the context item of this group for a row, as the handlers of groups 11-19 receive it. */
    private void contextGroup(int group, int row) {
        // The item id carries the row and the title only labels the item; the handler is called
        // directly, with no menu shown.
        screen.onContextItemSelected(new MenuBuilder(screen).add(group, row, 0, "group " + group));
        // Lets the queued work finish, so the caller can assert at once.
        ui.run();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = screen.getListView();
        assertEquals(4, list.getCount());
        // The rows as the list's adapter draws them; the fourth lies below the fold.
        for (int i = 0; i < 4; i++)
            assertEquals("Track " + (i + 1), ScreenDriver.text(list.getAdapter().getView(i, null, list), android.R.id.text1));
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        // The default 60000 ms duration reads 1:00.
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void anotherScreensPlaylistInTheServiceLeavesThisListAlone() {
        ui.anotherScreenPlaysWhileStopped();
        assertEquals("First track of playlist 71481", screen.playlist.getItem(0).getDescription());
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.tap(0);
        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        // While paused the current time blinks.
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Playing again ends the blink and leaves the time shown.
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", ui.text(R.id.track_title));
        // Skipping back and forth keeps playback running.
        assertEquals(PlayerState.Playing, audio.getState());
    }

    @Test
    public void seekBarMovesThePositionAndTheTimeFollows() {
        ui.tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Half of the 60000 ms maximum, passed as a user change, puts the position at 30000 ms and
        // the time at 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ui.run();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetTheModeWhichSurvivesARestart() {
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is read from the AudioService, so the box's choice must reach the service and
        // not only the screen.
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        // SHUFFLE is in force at the restart, and afterwards the menu can still switch it off in
        // the service.
        ui.restart();
        screen = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEachModeWhichSurvivesARestart() {
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Three box clicks step through ONE_TRACK, ALL_TRACKS and OFF with a toast each; then each
        // menu item in items, whose order matches modes, sets its mode directly.
        for (int i = 0; i < modes.length; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        for (int i = 0; i < modes.length; i++) {
            ui.choose(items[i]);
            assertEquals(modes[i], audio.getRepeatMode());
        }
        // Ends on ALL_TRACKS so the restart has it to restore, along with its icon.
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
        // After a stop the title shows the no_track string and the time 0:00.
        assertEquals(screen.getString(R.string.no_track), ui.text(R.id.track_title));
        assertEquals("0:00", ui.text(R.id.time_current));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(1);
        // listening_to formats the playing title into the shared text, Track 2 here for row 1.
        assertEquals(screen.getString(R.string.listening_to, "Track 2"), ui.sharedText());
        // A remote track's text carries its URL.
        ui.contextItem(2, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Track 3") + " " + REMOTE,
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ui.tap(0);
        ui.choose(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog getting = ShadowDialog.getLatestDialog();
        // Before the queued work runs a progress dialog shows; after it, an AlertDialog with row
        // 1's texts is the latest dialog.
        assertTrue(getting instanceof ProgressDialog && getting.isShowing());
        ui.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        View view = info.getWindow().getDecorView();
        assertEquals("Track 2", ScreenDriver.text(view, R.id.title_text));
        assertEquals("Second track of playlist 71481", ScreenDriver.text(view, R.id.description_text));
        // An asset has no stream data, so that view is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamFromTheStation() throws Exception {
        // The station's song title follows a blank line in the dialog title; the status, the
        // maximum of 32 listeners and the 128 kbps bitrate are checked only at the start, middle
        // and end of the text.
        station = ScreenDriver.startStation("Test song");
        ui.contextItem(3, R.string.audio_context_menu_track_info);
        ui.run();
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String separator = System.getProperty("line.separator");
        assertEquals("Track 4" + separator + separator + "Test song", ScreenDriver.text(view, R.id.title_text));
        String shoutcast = ScreenDriver.text(view, R.id.shoutcast_text);
        assertTrue(shoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shoutcast.contains(screen.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(shoutcast.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
            ui.contextItem(0, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        // Drags the list by 60 so its first row is partly scrolled off, which top < 0 confirms;
        // the rotation must restore both the first position and this pixel offset.
        ScreenDriver.dragUp(screen.getListView(), 60);
        int first = screen.getListView().getFirstVisiblePosition();
        int top = screen.getListView().getChildAt(0).getTop();
        assertTrue(top < 0);
        ui.contextItem(2, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog before = ShadowDialog.getLatestDialog();
        ui.rotate();
        screen = ui.screen;
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
        assertEquals(top, screen.getListView().getChildAt(0).getTop());
        // Robolectric's Activity keeps no managed dialogs across a recreation: show dialog 2 again
        // as Activity.restoreManagedDialogs does, with the state the screen restored.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog showing Track 3 proves that the recreated screen kept which row the info
        // was for.
        assertTrue(info != before && info.isShowing());
        assertEquals("Track 3", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Third track of playlist 71481", ui.text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedThenExpandedOnRefresh() {
        // The first start sends exactly LOAD then EXPAND, and the expanded playlist is written to
        // the JSON file.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        assertTrue(new File(ui.app.getFilesDir(), "Audio71481_playlist.json").exists());
        // Kept so the test can check that the restart builds a new playlist object.
        Playlist expanded = screen.playlist;

        // Clearing first limits the checks to the restart's intents.
        ui.started.clear();
        ui.restart();
        screen = ui.screen;
        // onStop saves the playlist, the new start loads it, and the loaded one is saved with its modes.
        assertEquals(List.of("SAVE", "LOAD", "SAVE"), managerActions());
        assertEquals(4, screen.getListView().getCount());
        assertNotSame(expanded, screen.playlist);

        ui.started.clear();
        Playlist loaded = screen.playlist;
        ui.choose(R.id.refresh);
        // Refresh sends only EXPAND and replaces the loaded playlist, and the stored status then
        // reads SAVED.
        assertEquals(List.of("EXPAND"), managerActions());
        assertNotSame(loaded, screen.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio71481_PlaylistManager.readStatus(ui.app));
    }

    @Test
    public void downloadTheRemoteTrackToTheCacheAndDeleteIt() throws Exception {
        station = ScreenDriver.startStation("Test song");
        assertFalse(screen.isCached(REMOTE));
        // Group 12 on row 2 caches REMOTE and group 19 removes it, with the station running
        // throughout.
        contextGroup(12, 2);
        assertTrue(screen.isCached(REMOTE));
        contextGroup(19, 2);
        assertFalse(screen.isCached(REMOTE));
    }
}
