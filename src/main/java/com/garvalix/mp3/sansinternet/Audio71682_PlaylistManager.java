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
     * Static, so the playlist outlives any one service instance. Only a successful load or expand,
     * or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStorage playlistFile;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelRequested;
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
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, str);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    // Age in milliseconds. For example, a file written two hours ago gives
                    // 7200000, which is within the 86400000 default.
                    long j2 = currentTimeMillis - playlistFile.timestamp;
                    // A positive max age rejects files that are older than it (or dated in the future)
                    if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException unused) {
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
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager", 0);
        // The stored string must name a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every path except a successful save ends in ERROR_SAVING and an error broadcast, including a
     * null playlist and a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, str);
                // SAVED is stored before the broadcast so receivers that read the status see it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", str);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * Committed synchronously to shared preferences so readStatus and the is* helpers can see it
     * from other components. broadcastError reads the field, so set the status before
     * broadcasting.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (str != null) {
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, since an expand can end with a save.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage task is left running while the status is SAVING, so only a load is marked
        // cancelled here.
        if (!(status == PlaylistStatus.SAVING || playlistFile == null)) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, which is 24 hours. Zero or less accepts a
                // file of any age.
                long longExtra = intent.getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                } else {
                    Playlist playlist2 = loadPlaylist(stringExtra, longExtra);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(stringExtra, null);
                    } else if (playlist2 == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(intent2);
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        intent2.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", stringExtra);
                        sendBroadcast(intent2);
                    }
                }
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String str3 = playlist2.getId();
                    // A missing resource id defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str2 = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(str2) && intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.getId());
                        playlist = null;
                    } else if (playlist2 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist2.getId(), playlist2.getTitle());
                            if (expander != null) {
                                String[] stringArray = resources.getStringArray(filesResId);
                                String[] stringArray2 = resources.getStringArray(titlesResId);
                                String[] stringArray3 = resources.getStringArray(descriptionsResId);
                                String[] stringArray4 = resources.getStringArray(trackTypesResId);
                                playlist = expander.withBaseUrl(playlist2.getBaseUrl()).setAuthor(playlist2.getAuthor()).setDescription(playlist2.getDescription()).withCoverImage(playlist2.getCoverImage()).withResources(stringArray, stringArray2, stringArray3, stringArray4).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build, so a cancel that arrives from onStartCommand during the
                    // build takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str3);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent3.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intent3);
                        }
                        if (saveAfterExpanding) {
                            // The save runs only after currentPlaylist is updated and EXPANDED is
                            // broadcast.
                            savePlaylist(playlist, str2);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str3);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME"));
            } else if ("com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time on a worker thread, so a queued cancel would only run after the work it should
        // stop.
        if (!(intent == null || !"com.garvalix.mp3.sansinternet.Audio71682.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Never cleared in this class, so it stays true for the rest of this instance's life
            // and later intents in the same instance are reported as cancelled.
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, i, i2);
    }
}
