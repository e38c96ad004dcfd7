/*
 * Checks two rules of the playlist under Robolectric. Shuffling a ten-track list keeps the current
 * index, and with repeat over all tracks ten manual advances visit every index once. An AudioItem
 * written to a Parcel and read back is the same item and is still a live stream.
 */
package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist rules playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds asset items named track0.mp3, track1.mp3 and so on, titled "Track 0" and up, each
     * with an empty third field, all under one playlist folder.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", TrackType.ASSET));
        }
        return new Playlist("Audio1/playlist_1", "Title", items);
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEveryTrackOnce() {
        Playlist playlist = playlist(10);
        playlist.setCurrentIndex(4);
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        // Shuffle runs after SHUFFLE mode is set, and the index set before it must survive, so 4
        // still names the same slot.
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        Set<Integer> played = new HashSet<Integer>();
        // With ALL_TRACKS the order wraps, so ten advances over ten tracks give ten distinct
        // indices only if each is visited once, and the tenth lands back on 4.
        for (int i = 0; i < 10; i++) {
            playlist.moveToNext(AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(10, played.size());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream", "Live", "A stream", TrackType.STREAM);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.isSame(item, copy));
        assertTrue(copy.getType().isLiveStream());
    }
}
