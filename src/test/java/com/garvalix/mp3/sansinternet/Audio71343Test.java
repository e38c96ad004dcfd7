/*
 * Runs Audio71343 under Robolectric through ScreenDriver and checks what a user sees and what the
 * services do. It covers the list rows, the playback buttons and the blinking paused time, and the
 * seek bar. It covers shuffle and repeat modes surviving a restart, stop, share, the track info
 * dialogs and ringtone setting. It also covers the manager's LOAD and EXPAND actions and caching a
 * remote track. setUp resets the manager's playlist, builds the screen and keeps its AudioService
 * and AudioCacheService, and tests that start a StationServer keep it in station so tearDown can
 * stop it. The helpers read the driver's record of started intents, the latest dialog and the next
 * started share intent.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.KeyEvent;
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
 * Audio71343 started from its launcher entry, driven as a user drives it, with AudioService,
 * AudioCacheService, its PlaylistManager and SetRingtoneService answering for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71343Test {
    /**
     * Address of the third row's track: sharing row 2 appends it to the text, and groups 12 and 19
     * on row 2 cache and uncache it. It has the same host and port as the stream address checked
     * in liveStreamIsNeitherRingtoneNorDownloaded.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";

    private ScreenDriver<Audio71343> ui;
    private Audio71343 activity;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Set only by tests that start a station and null otherwise, which tearDown checks before
     * stopping it.
     */
    private StationServer station;

    @Before
    public void setUp() {
        // Clears the manager's current playlist before the screen is built, so a playlist set by
        // an earlier test in the same JVM cannot reach this one.
        Audio71343_PlaylistManager.setCurrentPlaylist(null);
        ui = new ScreenDriver<>(Audio71343.class);
        // The screen and services are read once here, so tests that restart or rotate must read
        // the driver's screen again, as they do.
        activity = ui.screen;
        audio = ui.audio();
        cache = ui.cache();
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
        ui.close();
    }

    /** Actions of the services the screen started, in the order they ran. */
    private List<String> handled() {
        List<String> actions = new ArrayList<String>();
        // Each action is added as it is, so duplicates stay and the order is the order the driver
        // recorded.
        for (Intent intent : ui.started)
            actions.add(intent.getAction());
        return actions;
    }

    private ListView list() {
        return activity.getListView();
    }

    /** Chooses the row's context item of this group; groups 11-19 are not offered in the menu. */
    private void chooseContext(int group, int position) {
        // The group picks the handler and the item id carries the row position: group 12 with id 2
        // asks for row 2, which is Track 3. onContextItemSelected is called directly, so no long
        // press happens and no menu shows.
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, ""));
        // Lets the work the choice queued finish, so the caller can assert on the result at once.
        ui.run();
    }

    /** The text of the share intent the screen started. */
    private String startedShareText() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row read two
        // different shares, as shareCarriesTheNowPlayingText relies on.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        // Reads a text view of the dialog shown last, so callers must open the wanted dialog
        // first.
        return ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        // Four rows, the last of which other tests treat as a live stream.
        assertEquals(4, list().getCount());
        for (int i = 0; i < 4; i++) {
            // getView with no recycled view builds each row anew, so rows outside the visible area
            // are checked too.
            View row = list().getAdapter().getView(i, null, list());
            assertEquals("Track " + (i + 1), ScreenDriver.text(row, android.R.id.text1));
        }
    }

    @Test
    public void anotherScreensPlaylistInTheServiceLeavesThisListAlone() {
        ui.anotherScreenPlaysWhileStopped();
        assertEquals("First track of playlist 71343", ui.screen.playlist.getItem(0).getDescription());
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        // Index 1 is the second row, so Track 2 plays. Its total of 60000 ms, the seek bar's
        // maximum in the seek test, shows as 1:00.
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.tap(0);
        // While playing, only the pause button shows; play and pause swap visibility with the
        // state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // When paused, the current time blinks with a 500 ms half period: it is hidden at once,
        // shown after 500 ms and hidden again after 1000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        // Resuming stops the blink and leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // From Track 1, next moves to Track 2 and keeps playing, and prev then returns to Track 1.
        ui.click(R.id.next);
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", audio.getCurrentItem().getTitle());
        assertEquals("Track 1", ui.text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePositionAndTheTimeFollows() {
        ui.tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // The d-pad moves the thumb by a twentieth of the track, as a user's key press does.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ui.run();
        // A twentieth of 60000 ms is 3000 ms, so the position is 3 s and the time reads 0:03; the
        // integer division drops any spare milliseconds.
        assertEquals(3, audio.getPosition() / 1000);
        assertEquals("0:03", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesToggleAndSurviveARestart() {
        // The shuffle box toggles between SHUFFLE and SEQUENTIAL with a toast each time, while the
        // menu items set the mode outright.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The mode is read through the activity here and through its playlist above, so both reads
        // must agree.
        assertEquals(PlaylistMode.SEQUENTIAL, activity.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.getPlaylistMode());
        // Ends with shuffle on, so the restart below has to keep SHUFFLE, which differs from the
        // mode the screen started in.
        ui.choose(R.id.shuffle_mode_on);

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Three clicks of the repeat box step through ONE_TRACK, ALL_TRACKS and OFF in that order,
        // each with its own toast.
        for (int i = 0; i < 3; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        ui.choose(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.getRepeatMode());
        ui.choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.getRepeatMode());
        ui.choose(R.id.repeat_mode_all);
        // The last choice is ALL_TRACKS, read from the service itself, so the screen, its playlist
        // and the service agree.
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A restart builds a new screen, hence the reread; that screen must restore SHUFFLE and
        // ALL_TRACKS and show their icons.
        ui.restart();
        activity = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheOptionsMenu() {
        ui.tap(0);
        // Stopping shows the play button again and resets the current time to 0:00.
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", ui.text(R.id.time_current));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(0);
        // The share provider of the action bar holds the intent its targets get.
        assertEquals("Listening to Track 1", ui.sharedText());

        // The options item starts a share intent with the same text.
        ui.choose(R.id.share);
        assertEquals("Listening to Track 1", startedShareText());
        // Row 2 holds the remote track, so its shared text ends with the track's address after a
        // space.
        ui.contextItem(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 3 " + REMOTE, startedShareText());
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() {
        ui.tap(0);
        // Even with Track 1 just started, going to the current track gives the toast that there is
        // none.
        ui.choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheStream() throws Exception {
        // Track info of row 0, an asset: a progress dialog shows first, then the info dialog once
        // the queued work has run.
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        ui.run();
        // Dialog 0 is the context menu the long press showed.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("First track of playlist 71343", dialogText(R.id.description_text));
        // This asset shows no artist and no stream data, so both views are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; the device prepares it
        // on every showDialog.
        activity.removeDialog(2);

        // A station started with the title Silence answers for row 3, so the info dialog of that
        // row carries the station's title and figures.
        station = ScreenDriver.startStation("Silence");
        ui.contextItem(3, R.string.audio_context_menu_track_info);
        ui.run();
        // The expected text is joined with the platform line separator, which the dialog's text
        // must use as well.
        String n = System.getProperty("line.separator");
        // The row title, a blank line, then the station's title.
        assertEquals("Track 4" + n + n + "Silence", dialogText(R.id.title_text));
        assertEquals("The stream is online." + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n
                + "Maximum listeners: 32" + n + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // The null check before each choice shows that setting the previous type left this one
            // unset.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
            ui.contextItem(0, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void liveStreamIsNeitherRingtoneNorDownloaded() {
        ScreenDriver.mediaStore();
        // Row 3 is a live stream, so the ringtone item refuses it with a toast.
        ui.contextItem(3, R.string.audio_context_menu_ringtone);
        ui.run();
        assertEquals("Unable to set a live stream as the ringtone.", ShadowToast.getTextOfLatestToast());
        // Group 12 on the stream row must not put the stream's address into the cache.
        chooseContext(12, 3);
        assertFalse(cache.containsItem("http://127.0.0.1:8765/stream"));
        // The refused ringtone also leaves the default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        // Opens track info for row 1 before the rotation, so the recreated screen has dialog 2
        // state to restore.
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        ui.run();
        // Puts row 1 first, then idles so the list is laid out before the rotation saves its
        // state.
        list().setSelection(1);
        ScreenDriver.idle();
        Dialog before = ShadowDialog.getLatestDialog();
        ui.rotate();
        activity = ui.screen;
        // Robolectric keeps no managed dialogs across a recreation: show dialog 2 again.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog object showing Track 2 proves that the screen restored which row the info
        // was for.
        assertTrue(info != before && info.isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals(1, list().getFirstVisiblePosition());
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() {
        // Prefix of the manager's actions; handled() returns full actions, so each check adds a
        // suffix to it.
        String prefix = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.";
        // The first start sends LOAD before anything else and also sends EXPAND, after which the
        // JSON file exists and the stored status is SAVED.
        assertEquals(prefix + "LOAD", handled().get(0));
        assertTrue(handled().contains(prefix + "EXPAND"));
        assertTrue(new File(ui.app.getFilesDir(), "Audio71343_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio71343_PlaylistManager.getStoredStatus(ui.app));

        // Clearing the record first means the checks below see only the restart's intents.
        ui.started.clear();
        ui.restart();
        activity = ui.screen;
        assertTrue(handled().contains(prefix + "LOAD"));
        // The restart loads the saved playlist without expanding it again, and the list still has
        // four rows.
        assertFalse(handled().contains(prefix + "EXPAND"));
        assertEquals(4, list().getCount());

        // Refresh forces an EXPAND, after which the status is SAVED again.
        ui.choose(R.id.refresh);
        assertTrue(handled().contains(prefix + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Audio71343_PlaylistManager.getStoredStatus(ui.app));
        assertEquals(4, list().getCount());
    }

    @Test
    public void downloadTheRemoteTrackAndDeleteIt() throws Exception {
        station = ScreenDriver.startStation("Test song");
        assertFalse(activity.isCached(REMOTE));
        // Group 12 on row 2 caches REMOTE and the cache service reports it DOWNLOADED; group 19 on
        // the same row then removes it.
        chooseContext(12, 2);
        assertTrue(activity.isCached(REMOTE));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(REMOTE));
        chooseContext(19, 2);
        assertFalse(activity.isCached(REMOTE));
    }
}
