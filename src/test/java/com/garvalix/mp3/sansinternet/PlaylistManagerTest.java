/*
 * Tests Audio68725_PlaylistManager's EXPAND and LOAD intents by calling onHandleIntent directly on
 * the test thread. It then reads the broadcasts sent and the static playlist the manager holds.
 * That playlist persists across tests, so setUp clears it, and tests clear it again before a load
 * so that any loaded playlist must come from the saved file. The saved file is
 * Audio68725_playlist.json in the app's private files. LOAD compares its saved timestamp with
 * MAX_AGE_MILLISECS, and each case is told apart by the STATUS extra.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/** Audio68725_PlaylistManager driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * ACTION and BROADCAST carry the Audio68725 segment, but EXTRA does not.
     */
    private static final String ACTION = "com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.";
    private static final String BROADCAST = "com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.";
    private static final String FILE = "Audio68725_playlist.json";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio68725_PlaylistManager.setPlaylist(null);
    }

    private void handle(Intent intent) {
        // Building and creating the service without starting it, then calling onHandleIntent, runs
        // the job synchronously.
        Audio68725_PlaylistManager manager = Robolectric.buildService(Audio68725_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
    }

    private void expand() {
        // EXPAND needs a playlist already built from the asset path. It then fills that playlist
        // from the four string-array resources.
        Audio68725_PlaylistManager.setPlaylist(new PlaylistExpander(app)
                .setPath("Audio68725/playlist_488280_503402_68725").setOrder(PlaylistOrder.AUTOMATIC).build());
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Audio68725_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio68725_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio68725_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio68725_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio68725_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag set, PLAYLIST_SAVED is sent right after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    private void load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio68725_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Age limit in milliseconds: 86400000 is one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        handle(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast. This throws if nothing was sent.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandSavesAFileThatLoadsFresh() {
        expand();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = Audio68725_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("track3.mp3", expanded.getItem(2).getUri());
        assertEquals("Track 3", expanded.getItem(2).getTitle());

        Audio68725_PlaylistManager.setPlaylist(null);
        // The file was just saved, so it is well within one day and loads as FRESH.
        load(86400000L);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio68725_PlaylistManager.getStatus(app));
        Playlist loaded = Audio68725_PlaylistManager.getPlaylist();
        assertEquals("Audio68725/playlist_488280_503402_68725", loaded.getFolder());
        assertEquals(3, loaded.size());
        assertEquals("First track of playlist 68725", loaded.getItem(0).getDescription());
        assertEquals(TrackType.ASSET, loaded.getItem(0).getType());
    }

    @Test
    public void oldMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // No file saved yet, so the status is NOT_FOUND.
        load(86400000L);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        expand();
        // Stamp the saved file two days back.
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.openFileInput(FILE), "UTF-8"));
        // Reads only the first line, as the saved JSON is expected on a single line.
        JSONObject json = new JSONObject(reader.readLine());
        reader.close();
        // Two days old against a one-day limit gives STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        Audio68725_PlaylistManager.setPlaylist(null);
        load(86400000L);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A stale file does not replace the cleared playlist.
        assertNull(Audio68725_PlaylistManager.getPlaylist());

        out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // Text that does not parse as a playlist gives ERROR_LOADING, and getStatus reports the
        // same value.
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        load(86400000L);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio68725_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        // setUp left no playlist and the intent names no resource arrays, so expansion fails with
        // ERROR_EXPANDING.
        Intent intent = new Intent(ACTION + "EXPAND", null, app, Audio68725_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        handle(intent);
        assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
