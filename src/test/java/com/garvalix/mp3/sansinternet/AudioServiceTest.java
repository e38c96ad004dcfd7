/*
 * Tests AudioService playback the way a screen drives it: bound, handed a Playlist, then started
 * with its play, pause, next, previous and stop actions. setUp gives every ShadowMediaPlayer a
 * 1000 ms track and records each player created. It also registers a receiver for the five actions
 * screens listen to, which collects every broadcast. Time moves only when a test idles the paused
 * main looper, so idling 1000 ms plays a track to its end and triggers the service's completion
 * handling. players.size() counts the MediaPlayers created, which shows whether a track was
 * resumed or loaded again.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as a screen drives it: bound, handed a playlist, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The asset folder the service resolves ASSET items against. The item URI is a file name
     * inside it.
     */
    private static final String FOLDER = "Audio68725/playlist_488280_503402_68725";
    /**
     * Nothing listens on this loopback address. The media info provider also gives it a
     * preparation delay of -1, so its preparation never completes by itself.
     */
    private static final String BAD_URL = "http://127.0.0.1:8765/unreachable.mp3";

    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Gathers every broadcast of a test in arrival order. aTrackThatCannotBePlayedGivesError
     * clears it between its two cases.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        // Every track lasts one second; the bad URL never gets prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000,
                source.equals(DataSource.toDataSource(BAD_URL)) ? -1 : 0));
        // Called once per MediaPlayer constructed, so each track load adds one entry.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The filter every screen registers for its AudioServiceReceiver.
        IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
        filter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
        filter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
        filter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // RECEIVER_NOT_EXPORTED matches how the screens register, receiving only the app's own
        // broadcasts.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The start action with PLAYER_TYPE 0 is the intent the service is built and bound with.
        // Later commands replace it through withIntent.
        Intent bind = new Intent("com.garvalix.mp3.sansinternet.audio.action.START");
        bind.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        service = controller.get();
    }

    /**
     * Returns the same Playlist object the service now holds, so tests can read its current index
     * and player state as the service changes them.
     */
    private Playlist handOver(AudioItem... items) {
        Playlist playlist = new Playlist(FOLDER, "Test", Arrays.asList(items));
        service.setPlaylist(playlist);
        service.syncPlaylist();
        return playlist;
    }

    private static AudioItem asset(String file) {
        // The title is "Title " plus the file name. broadcastsCarryWhatTheReceiversRead expects
        // exactly "Title track1.mp3".
        return new AudioItem(file, "Title " + file, "", TrackType.ASSET);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", index);
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        // withIntent swaps the controller's intent before onStartCommand runs. The 100 ms idle
        // that follows also counts toward track position and completion.
        controller.withIntent(intent).startCommand(0, 1);
        idle(100);
    }

    private static void idle(long ms) {
        // idleFor advances the looper clock and runs everything that falls due, including
        // ShadowMediaPlayer's prepare, progress and completion events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * PlayerState.valueOf throws on a missing or unknown name, so a malformed STATE extra fails
     * the test here.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(PlayerState.valueOf(intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE")).name());
        return states;
    }

    @Test
    public void playThenPauseThenPlayResumes_aPickedTrackStartsOver() {
        Playlist playlist = handOver(asset("track1.mp3"), asset("track2.mp3"));
        play(0);
        assertTrue(service.isPlaying());
        // 100 ms already passed inside play, and 400 more here, so the paused position should be
        // at least 400.
        idle(400);
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        assertEquals(PlayerState.Paused, playlist.getPlayerState());
        int position = service.getPosition();
        assertTrue(position >= 400);

        play(0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);
        // A single player shows that play on a paused track resumed it instead of loading it
        // again.
        assertEquals(1, players.size());

        // A row tap clears auto-resume first: the paused track starts again from the beginning.
        send(new Intent(service.getPauseAction()));
        service.setAutoResume(false);
        play(0);
        // A second player was created, and the position dropped below the paused one, so the track
        // restarted.
        assertEquals(2, players.size());
        assertTrue(service.getPosition() < position);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = handOver(asset("track1.mp3"), asset("track2.mp3"));
        play(0);
        idle(1000);
        // 100 ms from play plus 1000 here takes track1 past its 1000 ms end, so the service
        // advanced to index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Track2 started at about 1000 ms. By about 2100 ms it has ended too, and with no next
        // track playback stops.
        idle(1000);
        // OFF: the end of the list stops.
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Starting from the last index, completion under ALL_TRACKS wraps around to index 0.
        play(1);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        int loaded = players.size();
        idle(1000);
        // ONE_TRACK loads the same track once more: one new player, and the index stays 0.
        assertEquals(loaded + 1, players.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.isSame(playlist.getItem(0), service.getCurrentItem()));
    }

    @Test
    public void shuffledCompletionFollowsThePlaylistOrderToItsEnd() {
        Playlist playlist = handOver(asset("track1.mp3"), asset("track2.mp3"), asset("track3.mp3"));
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        int first;
        // Steps back until moveToPrevious leaves the index unchanged. The test takes that index as
        // the head of the shuffled order.
        do {
            first = playlist.getCurrentIndex();
            playlist.moveToPrevious();
        } while (playlist.getCurrentIndex() != first);
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            order.add(playlist.getCurrentIndex());
            // Records the order by moving through it with MANUAL advances. play(first) below sets
            // the current index again.
            playlist.moveToNext(AdvanceReason.MANUAL);
        }
        play(first);
        // Each further second should complete one track and move to the next recorded index. After
        // the third track, playback stops.
        for (int i = 1; i < 3; i++) {
            idle(1000);
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
        idle(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = handOver(asset("track1.mp3"), asset("track2.mp3"));
        play(0);
        send(new Intent(service.getNextAction()));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, players.size());
        // The player count stays at 2, so no new track was loaded.
        send(new Intent(service.getNextAction()));
        // OFF: next on the last track leaves it playing.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2, players.size());
        assertTrue(service.isPlaying());
        send(new Intent(service.getPreviousAction()));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // From index 0, ALL_TRACKS makes previous wrap to the last index, 1.
        send(new Intent(service.getPreviousAction()));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
    }

    @Test
    public void broadcastsCarryWhatTheReceiversRead() {
        handOver(asset("track1.mp3"));
        play(0);
        service.seekTo(300);
        // The 10 ms idle delivers the POSITION_CHANGED broadcast that follows the seek.
        idle(10);
        // Exactly two state broadcasts are expected, so any extra state change between them would
        // fail here.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        boolean text = false, track = false, position = false;
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
                text = "Title track1.mp3".equals(intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT"));
            // |= keeps the flag true once any TRACK_CHANGED has been seen.
            track |= action.endsWith("TRACK_CHANGED");
            if (action.endsWith("POSITION_CHANGED"))
                position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0) == 300;
            if (action.endsWith("STATE_CHANGED"))
                assertTrue(intent.hasExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE"));
        }
        assertTrue(text && track && position);
        // 1000 is the duration the media info provider gives every source.
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesError() {
        // missing.mp3 does not exist in FOLDER.
        handOver(asset("missing.mp3"), new AudioItem(BAD_URL, "Bad", "", TrackType.REMOTE));
        // An asset that does not exist.
        play(0);
        assertTrue(service.isStopped());
        assertTrue(errorMessage() != null);

        // A stream whose preparation fails.
        broadcasts.clear();
        play(1);
        // Preparation of BAD_URL never finishes, so the service stays in Preparing until the test
        // fires the error.
        assertEquals(PlayerState.Preparing, service.getState());
        // Fires the newest player's error listener, as a failed stream would.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(10);
        assertTrue(service.isStopped());
        assertTrue(errorMessage() != null);
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    /**
     * Returns the message of the first ERROR broadcast, or null if there was none.
     */
    private String errorMessage() {
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".ERROR"))
                return intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
        return null;
    }
}
