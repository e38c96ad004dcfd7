package com.garvalix.mp3.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four track arrays of a screen. The screens use it as a builder
 * (path, arrays, modes); the PlaylistManagers use it to expand the stub playlist a screen hands
 * them (id, title and metadata) on their worker thread, where it can be cancelled.
 */
public class PlaylistExpander {

    private String id;
    private String title;
    private String description;
    private String author;
    private String language;
    private String category;
    private String format;
    private String coverImage;
    private String baseUrl;
    private String localDirectory;
    private String fileExtension;
    private long creationTime;
    private int selection = -1;
    private RepeatMode repeatMode;
    private PlaylistMode playlistMode;
    private PlayerState playerState;
    private PlaylistOrder order;
    private String owner;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private volatile TaskState state = TaskState.PENDING;

    /** Builder for a screen; the tracks come through setResources. */
    public PlaylistExpander(Context context) {
    }

    /** Expander for a PlaylistManager: the stub playlist's id and title. */
    public PlaylistExpander(String id, String nameOrTitle) {
        this.id = id;
        this.title = nameOrTitle;
    }

    /** The playlist id: the asset folder of the tracks. */
    public PlaylistExpander setPath(String path) {
        this.id = path;
        return this;
    }

    /** The four parallel arrays: files, titles, descriptions and track types. */
    public PlaylistExpander setResources(Context context, int files, int titles, int descriptions, int types) {
        Resources resources = context.getResources();
        return withResources(resources.getStringArray(files), resources.getStringArray(titles),
                resources.getStringArray(descriptions), resources.getStringArray(types));
    }

    public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /** Tracks placed before those of the arrays. */
    public PlaylistExpander withTracks(List<AudioItem> tracks) {
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistExpander setOrder(PlaylistOrder order) {
        this.order = order;
        return this;
    }

    public PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** Class name of the screen the playlist belongs to. */
    public PlaylistExpander setOwner(String className) {
        this.owner = className;
        return this;
    }

    /** The title. */
    public PlaylistExpander with(String title) {
        this.title = title;
        return this;
    }

    /** The creation time. */
    public PlaylistExpander with(long creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        this.author = author;
        return this;
    }

    public PlaylistExpander setLanguage(String language) {
        this.language = language;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander setFormat(String format) {
        this.format = format;
        return this;
    }

    public PlaylistExpander withCoverImage(String coverImage) {
        this.coverImage = coverImage;
        return this;
    }

    public PlaylistExpander withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public PlaylistExpander withLocalDirectory(String localDirectory) {
        this.localDirectory = localDirectory;
        return this;
    }

    public PlaylistExpander withFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
        return this;
    }

    /** The current index. */
    public PlaylistExpander withSelection(int selection) {
        this.selection = selection;
        return this;
    }

    public PlaylistExpander withSetting(RepeatMode repeatMode) {
        return setRepeatMode(repeatMode);
    }

    public PlaylistExpander withSetting(PlaylistMode playlistMode) {
        return setPlaylistMode(playlistMode);
    }

    public PlaylistExpander withSetting(PlayerState playerState) {
        this.playerState = playerState;
        return this;
    }

    /**
     * Builds the playlist: the given tracks, then one track per entry of the arrays. Returns null
     * when cancelled.
     */
    public Playlist build() {
        if (!advance(TaskState.RUNNING)) {
            return null;
        }
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        for (int i = 0; i < files.length; i++) {
            if (isCancelled()) {
                return null;
            }
            items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
        }
        Playlist playlist = new Playlist(id, title, items);
        playlist.description = description;
        playlist.author = author;
        playlist.language = language;
        playlist.category = category;
        playlist.format = format;
        playlist.coverImage = coverImage;
        playlist.baseUrl = baseUrl;
        playlist.localDirectory = localDirectory;
        playlist.fileExtension = fileExtension;
        playlist.creationTime = creationTime;
        if (playlist.isValidIndex(selection)) {
            playlist.setCurrentIndex(selection);
        }
        if (repeatMode != null) {
            playlist.setRepeatMode(repeatMode);
        }
        if (playlistMode != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        if (playerState != null) {
            playlist.setPlayerState(playerState);
        }
        if (!advance(TaskState.FINISHED)) {
            return null;
        }
        return playlist;
    }

    /** Stops a build in progress; build() then returns null. */
    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    private synchronized boolean advance(TaskState next) {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }
}
