/*
 * Serializes a Playlist to a JSON object holding its fields, tracks, modes, current index and a
 * save-time "timestamp", writes it as UTF-8 to a private app file, and parses such a file back
 * into a new Playlist. One instance serves one direction: the one-argument constructor supplies
 * the playlist that save writes, while load fills playlist and timestamp. Another thread cancels a
 * load by setting the volatile state to CANCELLED; load then returns early, or at least never
 * overwrites CANCELLED with FINISHED. Malformed JSON sets isFailed() instead of throwing, while
 * file errors propagate as IOException.
 */
package com.garvalix.mp3.sansinternet;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as a JSON file in the app's private files, with the time it was saved, and
 * loads it back. A PlaylistManager runs it on its worker thread and may cancel it through
 * {@link #state}.
 */
public class PlaylistStorage {

    /** Set to CANCELLED by a PlaylistManager to cancel a load. */
    public volatile TaskState state = TaskState.PENDING;
    /** When the loaded file was saved, in milliseconds since the epoch. */
    public long timestamp;
    /**
     * Given to the save constructor, or set by a load that parsed; for an instance built with no
     * playlist it stays null when the load failed.
     */
    private Playlist playlist;
    /**
     * Set on any JSONException in load or save and never reset, so one instance keeps reporting
     * the failure.
     */
    private boolean failed;

    /** Storage to load a playlist. */
    public PlaylistStorage() {
    }

    /** Storage to save this playlist. */
    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException; a file that is not a playlist
     * leaves isFailed() true.
     */
    public void load(Context context, String fileName) throws IOException {
        // A load cancelled before it starts never opens the file and leaves state CANCELLED.
        if (isCancelled()) {
            return;
        }
        state = TaskState.RUNNING;
        String text;
        InputStream in = context.openFileInput(fileName);
        try {
            // JSONObject parses from a String, so the whole file is gathered in memory in 8 KB
            // reads and only then decoded as UTF-8.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(text);
            // A missing or non-numeric timestamp throws JSONException here, so the file counts as
            // failed; timestamp is assigned before the playlist is parsed and keeps its value if
            // fromJson then fails.
            timestamp = json.getLong("timestamp");
            playlist = fromJson(json);
        } catch (JSONException e) {
            // Reporting through isFailed() lets callers tell a file that is not a playlist apart
            // from a missing one, which openFileInput reports with FileNotFoundException.
            failed = true;
        }
        // A cancel that arrived during the read is kept, since FINISHED would hide it from
        // isCancelled().
        if (!isCancelled()) {
            state = TaskState.FINISHED;
        }
    }

    /** Writes the playlist with the current time as its timestamp. */
    public void save(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        String text;
        try {
            // The timestamp field is updated even if building the JSON then fails.
            timestamp = System.currentTimeMillis();
            JSONObject json = toJson(playlist);
            json.put("timestamp", timestamp);
            text = json.toString();
        } catch (JSONException e) {
            failed = true;
            // The file has not been opened yet, so an existing file of this name is left as it
            // was.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of this name instead of appending to it.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        state = TaskState.FINISHED;
    }

    /** The loaded playlist. */
    public Playlist getPlaylist(Context context) {
        // context is not used here.
        return playlist;
    }

    public boolean isFailed() {
        return failed;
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

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a null text field is absent from the file
        // and reads back as null through optString with a null fallback.
        json.put("id", playlist.getId());
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("author", playlist.author);
        json.put("language", playlist.language);
        json.put("category", playlist.category);
        json.put("format", playlist.format);
        json.put("coverImage", playlist.coverImage);
        json.put("baseUrl", playlist.baseUrl);
        json.put("localDirectory", playlist.localDirectory);
        json.put("fileExtension", playlist.fileExtension);
        json.put("creationTime", playlist.creationTime);
        json.put("currentIndex", playlist.getCurrentIndex());
        // Enums are stored by name() and read back with valueOf in fromJson, so renaming a
        // constant breaks reading files saved under the old name.
        json.put("repeatMode", playlist.getRepeatMode().name());
        json.put("playlistMode", playlist.getPlaylistMode().name());
        JSONArray tracks = new JSONArray();
        // Tracks are written in list order, so a three-track playlist gives a three-element array
        // whose indexes match currentIndex.
        for (AudioItem item : playlist.getTracks()) {
            JSONObject track = new JSONObject();
            track.put("uri", item.getUri());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("type", item.getType().name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // uri and type are required and throw JSONException when absent; title and description
            // fall back to null.
            items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("type"))));
        }
        // id is required; the tracks go into the constructor before the other fields are set.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.language = json.optString("language", null);
        playlist.category = json.optString("category", null);
        playlist.format = json.optString("format", null);
        playlist.coverImage = json.optString("coverImage", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        playlist.localDirectory = json.optString("localDirectory", null);
        playlist.fileExtension = json.optString("fileExtension", null);
        // optLong yields 0 when creationTime is absent.
        playlist.creationTime = json.optLong("creationTime");
        // currentIndex and both modes are required; the index is set only after the playlist holds
        // its tracks.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        playlist.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        return playlist;
    }
}
