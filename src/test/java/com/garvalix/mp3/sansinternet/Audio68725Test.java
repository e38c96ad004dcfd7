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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Audio68725 started from its launcher entry, driven as a user drives it, the services answering. */
@RunWith(RobolectricTestRunner.class)
public class Audio68725Test {

    private static final String FOLDER = "Audio68725/playlist_488280_503402_68725";

    private ActivityController<Audio68725> controller;
    private Audio68725 activity;

    @Before
    public void setUp() throws Exception {
        // Every track plays for a minute; the info tasks run inside execute().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        System.setProperty("robolectric.bindRealServices", "true");
        start();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio68725.class).setup();
        activity = controller.get();
        Start.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Start.runServices();
    }

    /** Builds the options menu as the action bar does and chooses one of its items. */
    private MenuItem option(int id) throws Exception {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        Start.runServices();
        return item;
    }

    /** Long-presses a row and chooses the context menu item of that group. */
    private void contextItem(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ListView list = activity.getListView();
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                activity.onContextItemSelected(menu.getItem(i));
        Start.runServices();
    }

    private int shownDrawable(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheTracksWithTheirTitles() {
        ListView list = activity.getListView();
        String[] titles = activity.getResources().getStringArray(R.array.Audio68725_track_titles);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(activity.cacheServiceBound);
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void tapOnARowPlaysThatTrack() throws Exception {
        shadowOf(activity.getListView()).performItemClick(1);
        Start.runServices();
        assertEquals(PlayerState.Playing, activity.audioService.getState());
        assertEquals("Track 2", activity.audioService.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void playPausePreviousAndNextButtons() throws Exception {
        click(R.id.play);
        assertEquals(PlayerState.Playing, activity.audioService.getState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(PlayerState.Paused, activity.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown != time.getVisibility());

        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals(PlayerState.Playing, activity.audioService.getState());
    }

    @Test
    public void seekBarMovesThePosition() throws Exception {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, activity.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndSurviveARestart() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, activity.playlist.getPlaylistMode());
        option(R.id.shuffle_mode_on);
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownDrawable(R.id.indicator_shuffle));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.repeat_mode_all};
        modes = new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.OFF, RepeatMode.ALL_TRACKS};
        for (int i = 0; i < items.length; i++) {
            option(items[i]);
            assertEquals(modes[i], activity.playlist.getRepeatMode());
        }

        controller.pause().stop().destroy();
        start();
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shownDrawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, shownDrawable(R.id.indicator_repeat));
    }

    @Test
    public void stopFromTheOptionsMenu() throws Exception {
        click(R.id.play);
        option(R.id.stop);
        assertEquals(PlayerState.Stopped, activity.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareCarriesTheNowPlayingText() throws Exception {
        shadowOf(activity.getListView()).performItemClick(1);
        Start.runServices();
        String expected = activity.getString(R.string.listening_to, "Track 2");
        option(R.id.share);
        assertEquals(expected, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A share target, offered by the provider's submenu.
        ComponentName target = new ComponentName(activity, "com.garvalix.mp3.sansinternet.ShareTarget");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        menu.performItemAction(share, 0);
        menu.performItemAction(share.getSubMenu().getItem(0), 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(0, 4);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Track 1"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToastsThatThereIsNone() throws Exception {
        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Opens track info of the first track, whose tags are those of the shipped file. */
    private Dialog openTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor track = activity.getAssets().openFd(FOLDER + "/track1.mp3");
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        track.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(0, 6);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        Dialog dialog = openTrackInfo();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.track_info_dialog_title), shadowOf(dialog).getTitle());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("First track of playlist 68725", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(null, activity.pendingItem);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            contextItem(i, groups[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    /** On a small screen, where the list scrolls. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void rotationKeepsTheTrackInfoDialogAndTheListPosition() throws Exception {
        openTrackInfo();
        activity.getListView().setSelectionFromTop(2, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        int first = activity.getListView().getFirstVisiblePosition();
        assertTrue(first > 0);

        activity = controller.recreate().get();
        Start.runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(first, activity.getListView().getFirstVisiblePosition());
    }
}
