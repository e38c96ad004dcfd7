/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, picking the job
 * from the intent's action and reporting each outcome as a broadcast. A successful load or
 * expansion replaces the static currentPlaylist, which EXPAND then uses as its template and SAVE
 * writes out, so those two need an earlier LOAD or setCurrentPlaylist. Each step records a
 * PlaylistStatus in the status field and in private shared preferences, where the static
 * readStatus helpers look it up. CANCEL is handled in onStartCommand by flagging the service and
 * the current storage or expander task, which the load and expand paths check when their work
 * returns.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71350_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of this service and by callers of the static
     * accessors, and it keeps its value between intents for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The task fields are volatile because onHandleIntent creates them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread to cancel them.
     */
    private volatile PlaylistStorage playlistStorage = null;
    private volatile PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * and EXPAND handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status has to be set before those broadcasts
     * are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio71350_PlaylistManager() {
		super("Audio71350_PlaylistManager");
	}

	/**
	 * Retrieves the currently loaded playlist.
	 *
	 * <p>This method only looks at the {@link #currentPlaylist} field and does
	 * NOT actually load the playlist.</p>
     * @return The currently loaded playlist (if one is loaded) or NULL (if no loaded playlist).
	 */
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Returns the stored playlist only when it is fresh. Otherwise it returns null and leaves the
	 * reason in the status. If storage reports cancelled, the status stays as the caller set it; if
	 * it reports failed, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistStorageFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStorage = new PlaylistStorage();
        if (playlistStorage != null) {
            try {
                // Taken before the load starts, so the time spent loading does not count toward
                // the playlist's age.
                long currentTimeMilliseconds = System.currentTimeMillis();
                playlistStorage.load(this, playlistStorageFilename);
                if (!playlistStorage.isCancelled() && playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistStorage.isCancelled()
                    && !playlistStorage.isFailed()) {
                    //First, make sure the playlist loaded was created recently.
                    long millisecondsElapsed = currentTimeMilliseconds - playlistStorage.timestamp;
                    // With the default one-day limit of 86,400,000 ms, a file saved 2 hours ago is
                    // FRESH and one saved 25 hours ago is STALE; a timestamp later than now gives
                    // a negative elapsed time and is STALE too, and a limit of zero or less turns
                    // the age check off.
                    if (maxAgeMilliseconds > 0
                        && (millisecondsElapsed < 0 || millisecondsElapsed > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only the fresh path asks storage for the Playlist object, so a stale
                        // file yields null even though it was read.
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist;
    }

    /**
     * Static and given a ContextWrapper, so any component can query the status without a service
     * instance; it opens the same private preferences file that setStatus writes and gives UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs
            = contextWrapper.getSharedPreferences(
                    "com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null
            && sharedPrefs.contains("STATUS")){
            String statusString
                    = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string is the enum name() written by setStatus, which valueOf turns back
            // into the constant.
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }

        return playlistStatus;
    }

    /**
     * Sets {@link #currentPlaylist} field to the specified playlist.
     * @param playlist	The new playlist (or NULL if no playlist to set)
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException from save all fall through to
     * ERROR_SAVING and an ERROR broadcast carrying the name when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String sanitizedPlaylistName) {
        if (playlist != null
            && sanitizedPlaylistName != null
            && !"".equals(sanitizedPlaylistName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any storage object left by a load, so a CANCEL arriving now acts on this
            // save task instead.
            playlistStorage = new PlaylistStorage(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, sanitizedPlaylistName);

                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", sanitizedPlaylistName);
                sendBroadcast(savedIntent);
                // Returning here keeps the success path from reaching the error reporting at the
                // end of the method.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sanitizedPlaylistName, null);
    }

    /**
     * The field is updated first, then the name is persisted with commit(), which writes
     * synchronously, so readStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs
                = getSharedPreferences(
                        "com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The reason sent is whatever the status field holds now; the FILENAME and PLAYLIST_ID extras
     * are added only when non-null, so a receiver has to treat them as possibly absent.
     */
    private void broadcastError(String sanitizedPlaylistStorageFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (sanitizedPlaylistStorageFilename != null) {
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", sanitizedPlaylistStorageFilename);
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
	 * Counts EXPANDING as loading as well, so it is true for either LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING; SAVED and ERROR_SAVING count as not saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels only tasks that are still pending or running, and leaves the storage task alone
     * while the status is SAVING, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (status != PlaylistStatus.SAVING
            && playlistStorage != null
            && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE do not overlap within one service instance; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so readStatus reports a load
                // in progress even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename
                        = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                // Defaults to one day, DateUtils.DAY_IN_MILLIS; a caller may pass zero or less to
                // accept a playlist of any age.
                final long maxAgeMilliseconds
                    = intent.getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null
                    && !"".equals(playlistFilename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so even a playlist that loaded
                    // fully is dropped and currentPlaylist kept once a CANCEL arrived;
                    // playlistExpander may be one left by an earlier EXPAND in this instance, and
                    // its cancelled state counts too.
                    if (cancelled
                        || (playlistStorage != null && playlistStorage.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast is sent, so a receiver calling getCurrentPlaylist gets it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING, also set when storage reported failure.
                        intentNotLoaded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(intentNotLoaded);
                    }
                }
                else {
                    // Reached for a null or empty filename; an empty name is still sent in the
                    // error, while a null one is left out by broadcastError.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist from an earlier LOAD, EXPAND or setCurrentPlaylist,
                // this request ends in the last branch with ERROR_EXPANDING and no ids.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    final String playlistId = playlistTemplate.getId();
                    //In this case, the specifications of the contents of the playlist come
                    //FROM THE INTENT rather than from Playlist objects defined in the code.
                    int filesId
                            = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId
                            = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId
                            = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId
                            = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename
                            = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
                    // missing FILENAME extra passes this test as null, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean bSavePlaylistAfterExpansion
                            = !"".equals(filename)
                            && intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // Records that the early cancel branch already broadcast, so the checks after
                    // the build send neither a second cancellation nor an expansion error.
                    boolean cancelReported = false;
                    if (cancelled) {
                        //The user requested cancellation of PlaylistExpander instance.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.getId());
                        cancelReported = true;
                    } else if (playlistTemplate != null) {
                        //Build the expanded playlist from the string array resources named in the intent.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build starts, so a CANCEL arriving
                            // meanwhile in onStartCommand can call cancel() on it.
                            playlistExpander
                                    = new PlaylistExpander(playlistTemplate.getId(),
                                        playlistTemplate.getTitle());
                            // Each of the four ids read from the intent has to name a string-array
                            // resource; the default 0 names none, so getStringArray would throw
                            // Resources.NotFoundException when an extra is missing.
                            if (playlistExpander != null) {
                                //Retrieve String arrays from resources
                                String[]
                                        files = resources.getStringArray(filesId),
                                        titles = resources.getStringArray(titlesId),
                                        descriptions = resources.getStringArray(descriptionsId),
                                        trackTypes = resources.getStringArray(trackTypesId);

                                playlist
                                        = playlistExpander.setDescription(playlistTemplate.getDescription())
                                        .setCategory(playlistTemplate.getCategory())
                                        .setLanguage(playlistTemplate.getLanguage())
                                        .setFormat(playlistTemplate.getFormat())
                                        .withResources(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    //The user may have cancelled the expansion process before it was completed.
                    if (!cancelReported && (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Reached when onStartCommand or onDestroy cancelled the expander during
                        // the build; any playlist it returned is discarded and currentPlaylist is
                        // kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        //Success: the playlist was expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as the shared current
                            // playlist, so a later SAVE or EXPAND works on it.
                            currentPlaylist = playlist;

                            intentExpanded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intentExpanded);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion first and then either PLAYLIST_SAVED or an ERROR with
                        // ERROR_SAVING.
                        if (bSavePlaylistAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelReported) {
                        // Reached when no playlist was built and no cancellation was reported, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no template, so the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this moment; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String sanitizedPlaylistName
                        = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, sanitizedPlaylistName);
            }
            else if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, which lets CANCEL
     * reach a job the worker thread is still running; the intent is still passed to super, which
     * queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio71350.PlaylistManager.action.CANCEL".equals(action)) {
                // Set before the tasks are cancelled, so a job that returns between these steps
                // still sees the flag when it checks afterwards.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests that the service stop; onDestroy then cancels again any task it finds
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
