/*
 * Robolectric tests that start Audio68750 through a ScreenDriver and drive it as a user would,
 * then check the list rows, the transport buttons, the seek bar, the shuffle and repeat modes,
 * sharing, the track-info dialogs, ringtone setting, rotation, playlist-manager broadcasts and the
 * download cache. setUp clears the playlist manager's static current playlist before the driver
 * creates the screen, so each test starts without one left by an earlier test. The screen,
 * AudioService and AudioCacheService handles come from that driver. Tests that call restart,
 * rotate or recreate must read the screen again, because the old instance is gone. A test that
 * needs the stream first starts a StationServer and keeps it in a field, so tearDown stops it even
 * when an assertion fails.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.garvalix.mp3.sansinternet.stubs.StationServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio68750 started from its launcher entry and driven as a user drives it, the services answering for real. */
@RunWith(RobolectricTestRunner.class)
public class Audio68750Test {

    /**
     * The row at position 2 carries this URL: sharing that row ends with it, and the cache test
     * keys its download and deletion by it.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    /**
     * count() appends an event name such as PLAYLIST_EXPANDED to this prefix and matches whole
     * action strings.
     */
    private static final String MANAGER_BROADCAST = "com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.";

    /**
     * Owns the launched screen and the app; tests swap in ui.screen again after each restart or
     * rotation.
     */
    private ScreenDriver<Audio68750> ui;
    private Audio68750 screen;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Stays null unless a test starts a station; tearDown checks it.
     */
    private StationServer station;

    @Before
    public void setUp() {
        // The current playlist is static, so without this reset a playlist made by an earlier test
        // in the same run could be reused by this test's screen.
        Audio68750_PlaylistManager.setCurrentPlaylist(null);
        ui = new ScreenDriver<>(Audio68750.class);
        screen = ui.screen;
        audio = ui.audio();
        cache = ui.cache();
    }

    @After
    public void tearDown() {
        // Only the stream and cache tests set station; the other tests leave it null.
        if (station != null)
            station.stop();
        ui.close();
    }

    /** Chooses a context-menu group the row's menu does not offer (download, delete), as onContextItemSelected reads it. */
    private void unlistedContextItem(int group, int position) {
        // The item is built directly, with group as its group id and position as its item id,
        // because the row's real context menu never lists these choices; ui.run() follows so the
        // effect is in place before the caller asserts.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, "item"));
        ui.run();
    }

    /** The user picks the first target the action bar's share provider offers. */
    private void shareThroughTheProvider() {
        // The options menu is read first because the share provider is attached to its share item.
        Menu menu = ui.optionsMenu();
        ActionProvider provider = menu.findItem(R.id.share).getActionProvider();
        // onPrepareSubMenu fills a submenu with the provider's targets, so a submenu is added to
        // hold them; invoking item 0 then starts the first target.
        SubMenu targets = menu.addSubMenu("share");
        provider.onPrepareSubMenu(targets);
        ((MenuItemImpl) targets.getItem(0)).invoke();
    }

    /**
     * Counts every broadcast the app has sent whose action equals the given string exactly; for
     * example, after one expansion, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED") returns 1.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(ui.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                count++;
        }
        return count;
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        // The playlist has four tracks, so position 3 is the fourth row.
        assertEquals(4, screen.getListAdapter().getCount());
        // Passing null as the convertView makes the adapter build a fresh row to read.
        View row = screen.getListAdapter().getView(3, null, screen.getListView());
        assertEquals("Track 4", ui.text(row, android.R.id.text1));
        assertEquals("Fourth track of playlist 68750", ui.text(row, android.R.id.text2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void everyControlShowsWholeOnAPhoneWideScreen() {
        // On a device the buttons' nine-patch backgrounds pad each image by 12dp a side; here they don't.
        int pad = Math.round(12 * screen.getResources().getDisplayMetrics().density);
        for (int id : new int[] {R.id.prev, R.id.play, R.id.next}) {
            View button = screen.findViewById(id);
            // Only the left and right padding change; the top and bottom padding are kept as laid
            // out.
            button.setPadding(pad, button.getPaddingTop(), pad, button.getPaddingBottom());
        }
        // Idling for 100 ms lets a layout pass run with the new padding before any position is
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View shuffle = screen.findViewById(R.id.indicator_shuffle_box);
        View repeat = screen.findViewById(R.id.indicator_repeat_box);
        int[] at = new int[2];
        repeat.getLocationInWindow(at);
        // The repeat box must start inside the window and end within the decor view's width, so no
        // part of it is clipped.
        assertTrue(at[0] >= 0 && at[0] + repeat.getWidth() <= screen.getWindow().getDecorView().getWidth());
        assertTrue(repeat.getWidth() >= shuffle.getWidth());
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        // Position 1 is the second row, so Track 2 plays; its one-minute length is shown as 1:00.
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.tap(0);
        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Once paused, the current time blinks: hidden at once, shown after 500 ms and hidden
        // again after another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Resuming stops the blinking and leaves the time shown.
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next moves from Track 1 to Track 2, and previous moves back; playback stays in the
        // Playing state throughout.
        ui.click(R.id.next);
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", audio.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, audio.getState());
    }

    @Test
    public void seekBarMovesThePosition() {
        ui.tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag to 30000 ms would
        // call it; 30000 ms is shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        ui.run();
        assertEquals(30000, audio.getPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleBoxAndMenuSetTheModeWhichSurvivesARestart() {
        // Each click on the shuffle box flips the mode and toasts the new state.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, ui.image(R.id.indicator_shuffle));

        // The menu items set the mode directly; after the restart the new screen still reads
        // SHUFFLE, so the mode is kept across instances.
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        ui.restart();
        screen = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());
    }

    @Test
    public void repeatBoxCyclesAndMenuSetsEachModeWhichSurvivesARestart() {
        // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
        // toast and an icon for each step.
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, ui.image(R.id.indicator_repeat));
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
        ui.click(R.id.indicator_repeat_box);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());

        ui.choose(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        // ONE_TRACK is the last mode set before the restart, so it is the one expected afterwards.
        ui.choose(R.id.repeat_mode_single);
        ui.restart();
        screen = ui.screen;
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, ui.image(R.id.indicator_repeat));
        ui.choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
    }

    @Test
    public void stopMenuItemStopsPlayback() {
        ui.tap(0);
        // Stopping also resets the title to "No track" and brings back the play button.
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals("No track", ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() {
        // One fake target is registered for ACTION_SEND with text/plain, so the provider has
        // exactly this target to offer at index 0.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        target.activityInfo.name = "com.example.share.Send";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.share";
        target.nonLocalizedLabel = "Send";
        shadowOf(ui.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        ui.tap(1);

        // The action bar's share provider: the user picks the one target it offers.
        shareThroughTheProvider();
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.example.share.Send", shared.getComponent().getClassName());
        // The provider's text names only the title, while sharing row 2 from its context menu
        // below also appends the REMOTE URL.
        assertEquals("Listening to Track 2", shared.getStringExtra(Intent.EXTRA_TEXT));

        ui.contextItem(2, R.string.audio_context_menu_share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 3 " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ui.tap(1);
        ui.choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        // Row 0 is an asset track, so the info dialog (id 2) hides the stream status text.
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Track 1", ui.text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("First track of playlist 68750", ui.text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheStreamShowsTheStationStatus() throws Exception {
        // Row 3 is the stream; the station must be running before the info is fetched.
        station = ScreenDriver.startStation("Test song");
        ui.contextItem(3, R.string.audio_context_menu_track_info);
        ui.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog joins its lines with the platform line separator, so the expected strings are
        // built with it: the title, a blank line, then the station's current song.
        String newline = System.getProperty("line.separator");
        assertEquals("Track 4" + newline + newline + "Test song", ui.text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The stream is online." + newline + "Listeners: 0 (0 unique)" + newline + "Peak listeners: 0"
                + newline + "Maximum listeners: 32" + newline + "Bitrate: 128 kbps",
                ui.text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        // The three arrays are paired by index: each pass sets row 0 as one sound type and checks
        // that the system default for that type is now set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            ui.contextItem(0, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() {
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        ui.run();
        // Row 2 is selected and the looper idled, so the scroll position recorded before the
        // rotation is a settled one.
        screen.getListView().setSelection(2);
        ScreenDriver.idle();
        int first = screen.getListView().getFirstVisiblePosition();
        ui.rotate();
        screen = ui.screen;
        // The recreated screen still knows that the track-info dialog was open.
        assertTrue(screen.showingTrackInfo);
        // Robolectric keeps shown dialogs out of the framework's saved state, so dialog 2 is shown
        // again here as the framework does on a device.
        screen.showDialog(2);
        assertEquals("Track 2", ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void rotationWhileTrackInfoIsFetchedShowsItOnTheRecreatedScreen() {
        // The fetch is still on its way when the screen is rotated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ui.contextItem(1, R.string.audio_context_menu_track_info);
        RuntimeEnvironment.setQualifiers("+land");
        ui.controller.recreate();
        screen = ui.controller.get();
        // Tasks run at once again from here, so any fetch the recreated screen starts completes
        // within ui.run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The framework shows the saved dialog 3 again before the playlist manager has answered.
        screen.showDialog(3);
        ui.run();
        // The screen ends by showing dialog 2 with Track 2, so the recreated instance obtained the
        // info itself.
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Track 2", ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedThenExpandedOnRefresh() {
        // The first start expands the playlist once and writes it to Audio68750_playlist.json in
        // the files directory.
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertTrue(new File(ui.app.getFilesDir(), "Audio68750_playlist.json").exists());
        ui.restart();
        screen = ui.screen;
        // After the restart the playlist is loaded from that file, so the count of expansions
        // stays at 1.
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_LOADED"));
        assertEquals(1, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, screen.getListAdapter().getCount());
        // Refresh expands the playlist again, so the count of expansions becomes 2 while the list
        // keeps its four rows.
        ui.choose(R.id.refresh);
        assertEquals(2, count(MANAGER_BROADCAST + "PLAYLIST_EXPANDED"));
        assertEquals(4, screen.getListAdapter().getCount());
    }

    @Test
    public void remoteTrackDownloadsToTheCacheAndIsDeletedAgain() throws Exception {
        station = ScreenDriver.startStation("Test song");
        unlistedContextItem(12, 2);
        assertTrue(cache.isDownloaded(REMOTE));
        assertTrue(Audio68750.isCached(screen, REMOTE));
        // The path is read while the track is cached, so the check after deletion looks at the
        // very file that was written.
        File file = new File(cache.getFilePath(REMOTE));
        unlistedContextItem(19, 2);
        assertFalse(file.exists());
        assertFalse(Audio68750.isCached(screen, REMOTE));
    }
}
