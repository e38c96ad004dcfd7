/*
 * Runs playlist work on a background worker thread: it loads a stored playlist, expands the
 * current playlist from string-array resources, and saves it. Each task is started by a LOAD,
 * EXPAND, SAVE or CANCEL intent, and its outcome is reported by broadcast. The static
 * currentPlaylist links the actions: a successful LOAD or EXPAND stores a playlist there, and
 * EXPAND and SAVE read it, so a playlist must be loaded or set before either can succeed. Every
 * status change is written to SharedPreferences, so other components can query progress through
 * the static helpers. CANCEL is handled in onStartCommand on the main thread, so it can interrupt
 * a task that is already running.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71682_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is written by a successful LOAD, a
     * successful EXPAND and setCurrentPlaylist, and read as the EXPAND template and as the SAVE
     * source.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the storage task of the current load or save. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile PlaylistStorage playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only in onStartCommand on CANCEL. It is checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast send this field, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71682_PlaylistManager() {
        super("Audio71682_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. When it is
     * cancelled, the status is left unchanged; when it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so age is measured from when loading began.
                // Example: if maxAgeMillis is 86400000 (one day) and the stored timestamp is
                // 90000000 ms earlier, the age exceeds the limit, the status becomes STALE and
                // null is returned.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    // A positive max age rejects files that are older than it (or dated in the future)
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and "STATUS" key that setStatus writes. The stored value
        // is an enum name, and valueOf throws IllegalArgumentException if the string matches no
        // PlaylistStatus constant.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The success broadcast carries only the file name. Receivers read the playlist
                // itself through getCurrentPlaylist.
                Intent intent = new Intent();
                intent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid input and after an IOException during the save. Either way, the
        // error broadcast carries the file name, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field; the file name and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it, because an expansion may end
     * in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled. A load that is still pending or running is
        // set to CANCELLED, the same way onStartCommand does it.
        if (!(status == PlaylistStatus.SAVING || playlistFile == null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // A running expansion is cancelled through its own cancel method, which build can observe.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Used only by the EXPAND branch to chain a save onto a successful expansion.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                // Defaults to one day in milliseconds. A value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes priority over whatever the load returned. The expander
                    // check also catches an expander left cancelled by an earlier EXPAND in this
                    // instance.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast goes out, so any
                        // receiver that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    String playlistId = playlistTemplate.getId();
                    // The four resource ids default to 0 when the extras are absent, and each is
                    // passed straight to getStringArray.
                    int filesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check. In that case savePlaylist later rejects
                    // it and reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before the expander is created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.getId());
                        playlist = null;
                    } else if (playlistTemplate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlistTemplate.getId(), playlistTemplate.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the template's base URL, author, description and cover
                                // image into the builder, then adds the track arrays and builds
                                // the playlist.
                                playlist = expander.withBaseUrl(playlistTemplate.getBaseUrl()).setAuthor(playlistTemplate.getAuthor()).setDescription(playlistTemplate.getDescription()).withCoverImage(playlistTemplate.getCoverImage()).withResources(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled while build was running wins over any playlist it
                    // still returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no template to expand, so the error
                    // broadcast carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again for valid input and handles a null
                // currentPlaylist as a save error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME"));
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL. onStartCommand runs on the main
        // thread before the intent is queued, so it can flag the worker's current task while that
        // task is still running.
        if (!(intent == null || !"com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running work
            // again.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
