/*
 * Drives the Audio68725 screen under Robolectric through a ScreenDriver: each test gets a fresh
 * screen and the AudioService it uses in setUp, acts with taps, clicks, option-menu and
 * context-menu choices, and checks both the service's state and the views, toasts, dialogs and
 * started intents. The screen's three-track playlist is the common fixture; tests that need other
 * answers register them first, as tags for MediaMetadataRetriever, a share target in the package
 * manager, or another screen playing. Restart and rotation tests take the recreated screen from
 * the driver again.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Audio68725 started from its launcher entry, driven as a user drives it, the services answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio68725Test {

    /**
     * Asset folder of this screen's playlist; openTrackInfo opens track1.mp3 from it to register
     * tags for the same asset the screen reads.
     */
    private static final String FOLDER = "Audio68725/playlist_488280_503402_68725";

    private ScreenDriver<Audio68725> ui;
    private Audio68725 activity;
    private AudioService audio;

    @Before
    public void setUp() {
        ui = new ScreenDriver<>(Audio68725.class);
        activity = ui.screen;
        audio = ui.audio();
    }

    @After
    public void tearDown() {
        // Closes the driver after every test, so each test starts with its own screen and service.
        ui.close();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = activity.getListView();
        String[] titles = activity.getResources().getStringArray(R.array.Audio68725_track_titles);
        // The playlist has three tracks, one row each, with titles in the order of
        // R.array.Audio68725_track_titles.
        assertEquals(3, list.getAdapter().getCount());
        // By the end of setUp the screen has bound the cache service.
        assertTrue(activity.cacheServiceBound);
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ScreenDriver.text(row, android.R.id.text1));
        }
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        // The track's duration is expected to be 60000 ms, which TimeFormatter shows as 0 hours, 1
        // minute, 0 seconds: "1:00".
        assertEquals("1:00", ui.text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() {
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 1", ui.text(R.id.track_title));
        // While playing, the play button is hidden so the pause button takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Advancing by ProgressIndicator.BLINK_INTERVAL_MILLIS (500 ms) lets the blinker toggle
        // the current time once more while paused.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown != time.getVisibility());

        // From Track 1, next gives Track 2, next again Track 3, and prev comes back to Track 2;
        // playback keeps running throughout.
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.next);
        ui.click(R.id.prev);
        assertEquals("Track 2", ui.text(R.id.track_title));
        assertEquals(PlayerState.Playing, audio.getState());
    }

    /** Which rows of the list carry the current-track mark. */
    private String markedRows() {
        // Lets pending main-thread work run so the rows show the latest mark.
        ScreenDriver.idle();
        ListView list = activity.getListView();
        String marked = "";
        // Concatenates the adapter positions of the visible rows that have a background: only row
        // 1 marked gives "1", rows 0 and 2 would give "02".
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getBackground() != null)
                marked += list.getFirstVisiblePosition() + i;
        return marked;
    }

    @Test
    public void listMarksTheCurrentTrack() {
        // Another screen plays first: next here only moves this list's current track.
        Audio71203 other = Robolectric.buildActivity(Audio71203.class).setup().get();
        // Audio71203 plays its first track, so the service holds that other playlist when this
        // screen runs.
        shadowOf(other.getListView()).performItemClick(0);
        ui.run();
        // This list still marks its own current track, row 0, although the service plays the other
        // playlist.
        assertEquals("0", markedRows());
        ui.click(R.id.next);
        assertEquals("1", markedRows());
        // The next click moved only this list's mark: the service still plays the other playlist's
        // first track.
        assertEquals("First track of playlist 71203", audio.getCurrentItem().getDescription());
        ui.click(R.id.play);
        // Play hands this screen's playlist to the service and starts the marked track, the second
        // one.
        assertEquals("Second track of playlist 68725", audio.getCurrentItem().getDescription());

        ui.tap(2);
        assertEquals("2", markedRows());
    }

    @Test
    public void seekBarMovesThePosition() {
        ui.click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 30000 ms, as a drag would do;
        // TimeFormatter shows that as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenDriver.idle();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndSurviveARestart() {
        // The shuffle box toggles: the first click turns shuffle on, the second turns it off
        // again, each with its toast.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        ui.click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        // The menu item sets SHUFFLE directly; it stays on for the restart check below.
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));

        // Starting from OFF, each click on the repeat box moves one step along ONE_TRACK,
        // ALL_TRACKS, OFF, showing the matching toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        // The menu items set a mode directly, in an order that changes it at each pick and leaves
        // ALL_TRACKS for the restart to keep.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.repeat_mode_all};
        modes = new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < items.length; i++) {
            ui.choose(items[i]);
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }

        ui.restart();
        // The old instance is gone after the restart, so the field must point at the new screen.
        activity = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheOptionsMenu() {
        ui.click(R.id.play);
        // Stop from the options menu leaves the service Stopped and shows the play button again.
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(1);
        String expected = activity.getString(R.string.listening_to, "Track 2");
        ui.choose(R.id.share);
        // The plain share item starts an activity whose text names the track tapped above.
        assertEquals(expected, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A share target, offered by the provider's submenu.
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        Menu menu = ui.optionsMenu();
        menu.performIdentifierAction(R.id.share, 0);
        SubMenu targets = menu.findItem(R.id.share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Picking that entry sends the same text straight to the registered component.
        assertEquals(target, sent.getComponent());
        assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));

        ui.contextItem(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from a row's context menu uses that row's title, Track 1, not the playing Track
        // 2.
        assertEquals(activity.getString(R.string.listening_to, "Track 1"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() {
        ui.choose(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to and the screen only
        // toasts.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Opens track info of the first track, whose tags are those of the shipped file. */
    private Dialog openTrackInfo() throws Exception {
        // Keys an asset's file descriptor by its offset, so the descriptor opened here and the one
        // the screen opens for the same asset map to the same DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = activity.getAssets().openFd(FOLDER + "/track1.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Only artist and year are registered, which leaves the album tag null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ui.contextItem(0, R.string.audio_context_menu_track_info);
        ui.run();
        // The context item starts reading the tags; the dialog exists only after ui.run() lets
        // that finish.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        Dialog dialog = openTrackInfo();
        View info = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.track_info_dialog_title), shadowOf(dialog).getTitle());
        assertEquals("Track 1", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Artist", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("1999", ScreenDriver.text(info, R.id.year_text));
        // The album row is hidden because the file gives no album tag.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("First track of playlist 68725", ScreenDriver.text(info, R.id.description_text));
        // The screen has cleared pendingItem once the dialog is showing.
        assertEquals(null, activity.pendingItem);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        ScreenDriver.mediaStore();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row i's context item asks for the type at index i; each pass expects a default URI of
        // that type to have been set.
        for (int i = 0; i < types.length; i++) {
            ui.contextItem(i, titles[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    /** On a small screen, where the list scrolls. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        // On this 320 by 320 dp screen the three rows do not fit, so the list can scroll.
        openTrackInfo();
        activity.getListView().setSelectionFromTop(2, 0);
        // Lets the list lay out after the selection before its first visible position is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int first = activity.getListView().getFirstVisiblePosition();
        // A first visible position above 0 proves the list really scrolled before rotating.
        assertTrue(first > 0);

        Dialog before = ShadowDialog.getLatestDialog();
        ui.rotate();
        // Rotation recreates the screen, so the field must point at the new instance.
        activity = ui.screen;
        // Robolectric's Activity keeps no managed dialogs across a recreation: show dialog 2 again
        // as Activity.restoreManagedDialogs does, with the state the screen restored.
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A different dialog instance must be showing, built on the recreated screen.
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals("Artist", ScreenDriver.text(dialog.getWindow().getDecorView(), R.id.artist_text));
        // The recreated list comes back at the same scroll position.
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }
}
