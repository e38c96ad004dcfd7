/*
 * Tests AssetInfoTask and LocalInfoTask, which read tags with MediaMetadataRetriever and pass a
 * TrackInfo, or null, to a TrackInfoListener2. ShadowMediaMetadataRetriever is seeded per
 * DataSource, so the source a test builds must equal the one the task builds from its argument.
 * Only then does the seeded data or exception apply. calls records every listener call, so tests
 * check both the number of callbacks and what each one received.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    /**
     * Gives each test a fresh directory. The file named under it is never created.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the listeners were called with, in order. */
    final List<Object> calls = new ArrayList<>();

    /**
     * Records the argument as it is, null included, which unreadableFileGivesNullInfo relies on.
     */
    final TrackInfoListener2 localListener = info -> calls.add(info);

    @Before
    public void runTasksInTurn() {
        // doInBackground runs inside execute(); onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A shipped track, opened as the screens open it: playlist folder + "/" + item URI. */
    private AssetFileDescriptor openTrack() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio68725/playlist_488280_503402_68725/track1.mp3");
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor descriptor = openTrack();
        // The seed is keyed on the descriptor's file descriptor, start offset and length, the same
        // three values the task is expected to give the retriever.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new AssetInfoTask(localListener).execute(descriptor);
        // No call yet: the background step ran inline, but onPostExecute waits on the main looper.
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Artist", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals("1999", info.getYear());
    }

    /** The listeners show the dialog with blank tags for a null info. */
    @Test
    public void unreadableFileGivesNullInfo() {
        String path = new File(folder.getRoot(), "missing.mp3").getPath();
        // setDataSource on this path will throw IllegalArgumentException. The task is expected to
        // report that as a null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        new LocalInfoTask(localListener).execute(path);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback, and its argument is null.
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }
}
