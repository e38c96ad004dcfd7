package com.garvalix.mp3.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the repeat and shuffle modes and the state of
 * the player. The id is the asset folder of the tracks.
 */
public class Playlist {

    private final String id;
    private final List<AudioItem> items;
    /** Index of the current item, or -1. */
    private int currentIndex;
    /** Play order in SHUFFLE mode: item indexes; null until shuffle() first runs. */
    private int[] order;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private PlayerState playerState = PlayerState.Stopped;

    // Metadata: set by PlaylistExpander and PlaylistStorage, carried through the saved file.
    String title;
    String description;
    String author;
    String language;
    String category;
    String format;
    String coverImage;
    String baseUrl;
    String localDirectory;
    String fileExtension;
    long creationTime;

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** True when any track of the arrays is not an asset, so a PlaylistManager builds the list. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) != TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its playlist with the service's; nothing to prepare. */
    public static void prepare() {
    }

    public String getId() {
        return id;
    }

    /** The asset folder of the tracks: the id. */
    public String getFolder() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    public String getFormat() {
        return format;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The current index, forwarded by the managers as the selection. */
    public int getSelection() {
        return currentIndex;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    /** The player state, forwarded by the managers as the pause mode. */
    public PlayerState getPauseMode() {
        return playerState;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /** The playlist mode, forwarded by the managers as the order mode. */
    public PlaylistMode getOrderMode() {
        return playlistMode;
    }

    /** Sets the mode; the first switch to SHUFFLE also makes a shuffled order. */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        if (playlistMode == PlaylistMode.SHUFFLE && order == null) {
            shuffle();
        }
    }

    /**
     * Makes a new shuffled order. The current item stays current and keeps its place in the
     * order, so only the tracks played after and before it change.
     */
    public void shuffle() {
        int size = items.size();
        int place = Math.max(placeOf(currentIndex), 0);
        List<Integer> shuffled = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            Collections.swap(shuffled, shuffled.indexOf(currentIndex), place);
        }
        order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A track that completed under ONE_TRACK stays
     * current; at the end ALL_TRACKS goes back to the first track and the other modes stay on the
     * last one. With no current item the first track becomes current.
     */
    public void moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int place = placeOf(currentIndex);
        if (place < 0) {
            currentIndex = itemAt(0);
        } else if (place + 1 < items.size()) {
            currentIndex = itemAt(place + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
        }
    }

    /**
     * Moves to the previous track in play order. At the start ALL_TRACKS goes to the last track
     * and the other modes stay on the first one.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        int place = placeOf(currentIndex);
        if (place < 0) {
            currentIndex = itemAt(0);
        } else if (place > 0) {
            currentIndex = itemAt(place - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
        }
    }

    /** The item index at this place of the play order. */
    private int itemAt(int place) {
        return playlistMode == PlaylistMode.SHUFFLE && order != null ? order[place] : place;
    }

    /** The place of this item index in the play order, or -1. */
    private int placeOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playlistMode == PlaylistMode.SHUFFLE && order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Same playlist: same id, whatever the order or current track. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same places. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (!hasSameItems(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i) != other.itemAt(i)) {
                return false;
            }
        }
        return true;
    }
}
