/*
 * Checks screen Audio71044 through a ScreenDriver: rows are tapped, buttons clicked, options and
 * context entries chosen, then the audio and cache services, views, toasts, dialogs and broadcasts
 * are read. Dialogs are found by id through the activity shadow: id 3 shows while the entry's work
 * runs and id 2 holds the track info. The station is started only by the tests that need it and
 * stopped in tearDown when it was. Restart and rotate yield a new screen, so activity is
 * reassigned after them. Also covered: a second screen stopped before its services connect, and
 * the save and load of the playlist as seen through broadcasts.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garvalix.mp3.sansinternet.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio71044 started from its launcher entry, with the real services and the stand-in station answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio71044Test {

    /**
     * Address of row 2, the remote track: the share text ends with it and the cache checks use it
     * as the key.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    /**
     * The broadcast helper here takes the full action, so callers prepend this prefix to the name.
     */
    private static final String PM_BROADCAST = "com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.";

    private ScreenDriver<Audio71044> ui;
    private Audio71044 activity;
    private AudioService audioService;
    /**
     * Null unless a test called startStation; tearDown checks for that.
     */
    private StationServer station;

    @Before
    public void setUp() {
        ui = new ScreenDriver<>(Audio71044.class);
        activity = ui.screen;
        audioService = ui.audio();
    }

    @After
    public void tearDown() {
        // Stops the station only when the test started one, then closes the driver.
        if (station != null)
            station.stop();
        ui.close();
    }

    private void startStation() throws Exception {
        station = ScreenDriver.startStation("Test Song");
    }

    /** Chooses a context entry of the groups the menu does not list (11-19), with the row as item id. */
    private void contextGroup(int position, int group) {
        // RoboMenu.add takes group, item id, order and title; the row position becomes the item id
        // and the empty title is not read by the check.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, position, 0, ""));
        ui.run();
    }

    /**
     * Counts exact action matches among every broadcast sent during the test.
     */
    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(ui.app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                count++;
        return count;
    }

    private void restart() {
        // The driver replaces the screen, so activity is reassigned to the new instance.
        ui.restart();
        activity = ui.screen;
    }

    @Test
    public void listShowsTheTracks() {
        ListView list = activity.getListView();
        // Populating the items lays out the rows, so getChildAt returns row views whose text1 and
        // text2 can be read.
        shadowOf(list).populateItems();
        assertEquals(4, list.getCount());
        assertEquals("Track 1", ui.text(list.getChildAt(0), android.R.id.text1));
        // Row 3's subtitle is the fourth track's description.
        assertEquals("Fourth track of playlist 71044", ui.text(list.getChildAt(3), android.R.id.text2));
    }

    @Test
    public void anotherScreensPlaylistInTheServiceLeavesThisListAlone() {
        // Whatever the driver's other screen puts into the shared audio service, this screen's row
        // 0 must keep its own description.
        ui.anotherScreenPlaysWhileStopped();
        assertEquals("First track of playlist 71044", ui.screen.playlist.getItem(0).getDescription());
    }

    @Test
    public void tapOnARowPlaysIt() {
        // Row 1 plays as Track 2 with a length shown as 1:00.
        ui.tap(1);
        assertEquals(PlayerState.Playing, audioService.getState());
        assertEquals("Track 2", audioService.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audioService.getState());
        assertEquals("Track 1", ui.text(R.id.track_title));

        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audioService.getState());
        View time = activity.findViewById(R.id.time_current);
        // Right after pausing the time is hidden; 500 ms of main-looper time later it is shown
        // again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play resumes before next and previous are tried from a playing state.
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audioService.getState());
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", ui.text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePosition() {
        // A row is tapped first so there is a track to seek in; the position must land on 30000
        // exactly, shown as 0:30.
        ui.tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        ui.run();
        assertEquals(30000, audioService.getPosition());
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleByBoxAndMenuSurvivesARestart() {
        // Two clicks on the box toggle shuffle on and off, each toast coming from its string
        // resource.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(ui.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(ui.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());

        // Shuffle set by the menu must outlive the restart; turning it off afterwards works on the
        // new screen.
        ui.choose(R.id.shuffle_mode_on);
        restart();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
    }

    @Test
    public void repeatByBoxAndMenuSurvivesARestart() {
        // Parallel arrays by index: three clicks from OFF give ONE_TRACK, ALL_TRACKS and OFF, each
        // with its toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(ui.app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }

        // All is chosen before the restart, so the new screen must show ALL_TRACKS and its icon
        // before the menu changes it again.
        ui.choose(R.id.repeat_mode_all);
        restart();
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
        ui.choose(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        ui.choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        ui.tap(0);
        // Stop after playing row 0 leaves the player stopped and the title at the no_track string.
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audioService.getState());
        assertEquals(ui.app.getString(R.string.no_track), ui.text(R.id.track_title));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(0);
        // Here the share entry starts an ACTION_SEND activity whose text names the playing track.
        ui.choose(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The action bar's provider holds the same text.
        assertEquals("Listening to Track 1", ui.sharedText());

        // The context entry shares the row, a remote one with its address.
        ui.contextItem(2, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        // Row 2 is remote, so its share text carries REMOTE after the title.
        assertEquals("Listening to Track 3 " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // The test expects the no_current_track toast even with row 0 playing.
        ui.tap(0);
        ui.choose(R.id.goto_current_track);
        assertEquals(ui.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every asset the screen opens reads as one source with these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        // Dialog 3 shows as soon as the entry is chosen, before ui.run lets the info be gathered.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        ui.run();

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        // Dialog 2 shows the tags: the title and artist are set, and the album field, for which no
        // metadata was added, is GONE.
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Track 1", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Artist", ui.text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("First track of playlist 71044", ui.text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationStatus() throws Exception {
        // The stream row needs the station running to report its status.
        startStation();
        ui.contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        ui.run();

        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        // The title's lines are joined with the platform separator: Track 4, an empty line, then
        // the station's song.
        String nl = System.getProperty("line.separator");
        assertEquals("Track 4" + nl + nl + "Test Song", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        String status = ui.text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(ui.app.getString(R.string.metadata_status_online)));
        // The bitrate line is the metadata_bitrate string formatted with 128.
        assertTrue(status, status.endsWith(ui.app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        // Row 1 is set in turn as ringtone, notification and alarm; each default must be set after
        // its entry runs.
        ScreenDriver.mediaStore();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            ui.contextItem(1, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        // The info dialog for row 0 is left open, then the list is scrolled to selection 2; first
        // > 0 shows it really moved.
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        ui.run();
        activity.getListView().setSelection(2);
        ScreenDriver.idle();
        int first = activity.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);

        ui.rotate();
        activity = ui.screen;
        // The recreated list returns to the row that was first visible before rotation.
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
        // Robolectric's showDialog keeps no managed dialogs, so the test re-shows dialog 2 as the
        // framework does after recreation; it shows what was open.
        activity.showDialog(2);
        Dialog info = shadowOf(activity).getDialogById(2);
        // Dialog 2 rebuilt on the new screen still shows row 0's title and description.
        assertEquals("Track 1", ui.text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First track of playlist 71044", ui.text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectUnbindsThem() {
        // The list is copied, so the snapshot of bound connections stays as it was before the
        // second screen exists.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(ui.app).getBoundServiceConnections());
        // Created and started only, with the main looper not run, so its service connections have
        // not arrived.
        ActivityController<Audio71044> second = Robolectric.buildActivity(Audio71044.class).create().start();
        // Stopped before the main looper delivers the connections.
        second.stop();
        // Equal to the snapshot means stopping the second screen released every binding it made.
        assertEquals(bound, shadowOf(ui.app).getBoundServiceConnections());
    }

    @Test
    public void playlistIsExpandedSavedThenLoadedAndRefreshed() {
        // The first launch expands once and writes Audio71044_playlist.json in the files
        // directory.
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertTrue(new File(ui.app.getFilesDir(), "Audio71044_playlist.json").exists());

        restart();
        // After the restart the playlist is loaded from the file; the expanded count stays at 1,
        // so no second expansion took place.
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_LOADED"));
        assertEquals(1, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListView().getCount());

        ui.choose(R.id.refresh);
        // Refresh expands again, raising the count to 2, and the list still has four rows.
        assertEquals(2, broadcasts(PM_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, activity.getListView().getCount());
    }

    @Test
    public void downloadToTheCacheAndDeleteAgain() throws Exception {
        // The station must run for the remote track to download.
        startStation();
        AudioCacheService cacheService = ui.cache();
        // Group 12 on row 2 must leave the track cached as the screen sees it and downloaded as
        // the service sees it.
        contextGroup(2, 12);
        assertTrue(activity.isCached(REMOTE));
        assertTrue(cacheService.isDownloaded(REMOTE));

        contextGroup(2, 19);
        assertFalse(activity.isCached(REMOTE));
        // Passes when the service has dropped the item or still holds it without a download.
        assertFalse(cacheService.containsItem(REMOTE) && cacheService.isDownloaded(REMOTE));
    }
}
