/*
 * Runs Audio71350 under Robolectric through ScreenDriver and checks its three-row list and the
 * cache index it opens. It covers the playback buttons and the blinking paused time, seeking, and
 * shuffle and repeat modes surviving a restart. It covers stop, sharing from the options and
 * context menus, ringtone settings and rotation. It also checks a track info dialog whose artist
 * comes from the asset's tags. setUp builds the screen, keeps its AudioService and makes every
 * track report five seconds. openTrackInfo and assertTrackInfoShown work as a pair: the first
 * registers the artist and opens the dialog, and the second checks the latest dialog once the
 * queued work has run.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Audio71350 started from its launcher entry and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio71350Test {

    /**
     * Asset folder of this screen's tracks; openTrackInfo opens track1.mp3 inside it to key the
     * artist metadata.
     */
    private static final String FOLDER = "Audio71350/playlist_488280_503402_71350";

    private ScreenDriver<Audio71350> ui;
    private Audio71350 activity;
    private AudioService audio;

    @Before
    public void setUp() {
        ui = new ScreenDriver<>(Audio71350.class);
        activity = ui.screen;
        audio = ui.audio();
        // Every track lasts five seconds here, not the driver's minute; no track plays before the first tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        ui.close();
    }

    /** The text of the share intent the screen started. */
    private String sentText() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share,
        // and that share must be an ACTION_SEND.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksAndTheCacheIsOpened() {
        ListView list = activity.getListView();
        // getChildCount counts laid-out rows, so all three rows must be on screen.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Track " + (i + 1), ScreenDriver.text(list.getChildAt(i), android.R.id.text1));
        }
        // The cache service is bound and opens this screen's cache index.
        assertEquals("Audio71350_cache.dat", ui.cache().loadedFile);
    }

    @Test
    public void anotherScreensPlaylistInTheServiceLeavesThisListAlone() {
        ui.anotherScreenPlaysWhileStopped();
        // After another screen's playlist has played in the service, row 0 still holds this
        // playlist's first track.
        assertEquals("First track of playlist 71350", ui.screen.playlist.getItem(0).getDescription());
    }

    @Test
    public void tapOnARowPlaysIt() {
        ui.tap(1);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 2", audio.getCurrentItem().getTitle());
        assertEquals("Track 2", ui.text(R.id.track_title));
        // The 5000 ms duration set in setUp reads 0:05.
        assertEquals("0:05", ui.text(R.id.time_total));
    }

    @Test
    public void buttonsPlayPauseAndSkip() {
        // Play with no row tapped starts the first track.
        ui.click(R.id.play);
        assertEquals(PlayerState.Playing, audio.getState());
        assertEquals("Track 1", ui.text(R.id.track_title));
        ui.click(R.id.next);
        assertEquals("Track 2", ui.text(R.id.track_title));
        ui.click(R.id.prev);
        assertEquals("Track 1", ui.text(R.id.track_title));

        // Pausing hides the time at once and shows it again 500 ms later, the first beat of its
        // blink.
        ui.click(R.id.pause);
        assertEquals(PlayerState.Paused, audio.getState());
        View time = activity.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void seekBarMovesThePosition() {
        ui.click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user's drag does, with fromUser true and 2000 ms, which reads
        // 0:02 once the queued work has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ui.run();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", ui.text(R.id.time_current));
    }

    @Test
    public void shuffleIsToggledSetAndKept() {
        // The box toggles with toasts, then the menu items set SHUFFLE and SEQUENTIAL outright,
        // ending on SHUFFLE for the restart to keep.
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
        ui.click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        ui.choose(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        ui.choose(R.id.shuffle_mode_on);

        // The restart builds a new screen, so it is read again before the mode and icon are
        // checked.
        ui.restart();
        activity = ui.screen;
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, ui.image(R.id.indicator_shuffle));
    }

    @Test
    public void repeatIsCycledSetAndKept() {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        // Each of three clicks moves on through ONE_TRACK, ALL_TRACKS and OFF, with a toast and a
        // matching icon.
        for (int i = 0; i < 3; i++) {
            ui.click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], ui.image(R.id.indicator_repeat));
        }
        ui.choose(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
        ui.choose(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());
        // ALL_TRACKS is the last choice, so the restarted screen must show it and its icon.
        ui.choose(R.id.repeat_mode_all);

        ui.restart();
        activity = ui.screen;
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, ui.image(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheMenu() {
        ui.click(R.id.play);
        ui.choose(R.id.stop);
        assertEquals(PlayerState.Stopped, audio.getState());
        // After a stop there is no current track, so the title reads No track.
        assertEquals("No track", ui.text(R.id.track_title));
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        ui.tap(1);
        // The options menu's share item holds a share provider.
        assertTrue(((ActionProviderWrapper) ui.optionsMenu().findItem(R.id.share).getActionProvider()).unwrap()
                instanceof ShareActionProvider);
        assertEquals("Listening to Track 2", ui.sharedText());
        // The options item, and the context menu of another row.
        ui.choose(R.id.share);
        assertEquals("Listening to Track 2", sentText());
        // Row 0 is an asset, so no address follows its text.
        ui.contextItem(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", sentText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        ui.click(R.id.play);
        // Even while Track 1 plays, the screen gives the toast that there is no current track.
        ui.choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the info dialog of the first track, whose tags give its artist. */
    private void openTrackInfo() throws Exception {
        // The transform ignores the descriptor and names a data source by its offset alone, so the
        // screen's own open of the same asset, at the same start offset, finds the metadata
        // registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = ui.app.getAssets().openFd(FOLDER + "/track1.mp3");
        // The artist is registered before the context item runs, so the retriever returns it when
        // the info is gathered.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track.getFileDescriptor(),
                track.getStartOffset(), track.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        track.close();
        ui.contextItem(0, R.string.audio_context_menu_track_info);
    }

    private void assertTrackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View shown = dialog.getWindow().getDecorView();
        assertEquals("Track 1", ScreenDriver.text(shown, R.id.title_text));
        assertEquals("Artist", ScreenDriver.text(shown, R.id.artist_text));
        assertEquals("First track of playlist 71350", ScreenDriver.text(shown, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        openTrackInfo();
        // Before the queued work runs, the latest dialog is a progress dialog and it is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ui.run();
        assertTrackInfoShown();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ScreenDriver.mediaStore();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Row 1 is used each time, and each type must have a default after its own item is
            // chosen.
            ui.contextItem(1, entries[i]);
            ui.run();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ui.app, types[i]));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rotationKeepsTrackInfoAndListPosition() throws Exception {
        openTrackInfo();
        ui.run();
        activity.getListView().setSelection(2);
        ScreenDriver.idle();
        // first is read back after the selection rather than assumed to be 2, so the check holds
        // for whatever row this 320 by 300 dp screen puts first.
        int first = activity.getListView().getFirstVisiblePosition();
        ui.rotate();
        activity = ui.screen;
        // Robolectric's Activity keeps no managed dialogs across a recreation: show dialog 2 (track
        // info) again as Activity.restoreManagedDialogs does, with the state the screen restored.
        activity.showDialog(2);
        // The restored dialog must show the artist and description of row 0 again, not just its
        // title.
        assertTrackInfoShown();
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }
}
