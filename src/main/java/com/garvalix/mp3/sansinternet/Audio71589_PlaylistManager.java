package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * PlaylistManager service loads the playlist from the storage cache on the device.
 * Playlists can also be saved to storage cache, and expanded to add content descriptions.
 */
public class Audio71589_PlaylistManager
extends
IntentService {


    /* Actions sent by the calling activity to the service */
    private static final String INTENT_ACTION_LOAD = "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_SAVE = "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_EXPAND = "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_CANCEL = "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.action.CANCEL";


    /* Playlist Status intent parameters used to send status to the calling activity */
    /**
     * Extra INTENT_EXTRA_STATUS is sent by the service to the calling activity in the error and
     * not-loaded broadcasts and contains the status of the service.
     */
    private static final String INTENT_EXTRA_STATUS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS";


    /* Intent parameters used in sending intents between calling activity and broadcast receivers and the PlaylistManager service */
    /**
     * Extra INTENT_EXTRA_FILENAME is used by the calling activity to communicate to the service
     * the name of the cached file to load or save, and returns to the calling activity the name of
     * a playlist file cached on storage.
     */
    private static final String INTENT_EXTRA_FILENAME = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID";


    /* Intent parameters used only between the calling activity and the PlaylistManager service */
    private static final String INTENT_EXTRA_EXPAND_FILES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_EXPAND_TITLES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /* Optional Intent parameters used only between the calling activity and the PlaylistManager service */
    /**
     * Extra INTENT_EXTRA_MAX_AGE_MILLISECS is used by the calling activity to communicate to the
     * service the maximum age of the cached file to load. Playlists older than this value are
     * reported as STALE and not loaded.
     */
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /* Persistent Shared Preferences variables */
    private static final String MY_PREFS_NAME = "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * This field is static, so the playlist is shared with activities in the same process and
     * outlives each service instance.
     */
    private static Playlist currentPlaylist = null;


    // Private class instances and variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStorage playlistFile = null;
    private volatile PlaylistExpander expander = null;
    private volatile boolean cancelled = false;


    /**
     * Constructor
     */
    public Audio71589_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio71589_PlaylistManager");
    }


    /**
     * Return a reference to the current playlist to the calling activity.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Loads the playlist from storage
     *
     * @param playlistBasename the name of the playlist stored in cache
     * @param maxAgeMillis     how old the file should be -- if it's too old, then nothing is loaded
     *                         (and the status is set to STALE)
     * @return the desired Playlist, or null if not found, or if too old
     */
    private Playlist loadPlaylist(String playlistBasename, long maxAgeMillis) {
        // declare and initialize variables
        Playlist playlist = null;
        // Each load replaces the stored reference, so a later CANCEL or onDestroy acts only on the
        // newest storage object.
        playlistFile = new PlaylistStorage();

        // try and load the file
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent inside load() does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(Audio71589_PlaylistManager.this, playlistBasename);
                // On cancel no status is set here. The status stays LOADING and null is
                // returned, and the caller checks for cancellation next.
                if (playlistFile.isCancelled()) {
                    // do nothing
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = now - playlistFile.timestamp;
                    // A max age of zero or less turns the age check off. A timestamp in the
                    // future, which gives a negative age, counts as stale. With the 24-hour
                    // default, a file written 25 hours ago is 90000000 ms old, which is over
                    // 86400000, so it is STALE and nothing is read.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(Audio71589_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException. It must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }


    /**
     * Return the status of the PlaylistManager service
     *
     * @return The PlaylistStatus enum status value of the previous action
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // declare and initialize variables
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences rather than the instance field because
        // callers hold no reference to the service instance.
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME,
                Context.MODE_PRIVATE);

        // get the persistent status from shared preferences
        if ((prefs != null) && (prefs.contains(SHARED_PREFS_STATUS))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }


    /**
     * Set the current playlist manually
     *
     * @param playlist the Playlist to use as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves the playlist to storage cache
     * @param playlist the Playlist object to be saved
     * @param playlistBasename the name under which this file should be saved
     */
    private void savePlaylist(Playlist playlist, String playlistBasename) {
        // declare and initialize variables
        Intent intent = null;

        // A null playlist or a null or empty name skips saving and falls through to ERROR_SAVING.
        if ((playlist != null) && (playlistBasename != null) && !("".equals(playlistBasename))) {
            setStatus(PlaylistStatus.SAVING);
 
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audio71589_PlaylistManager.this, playlistBasename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send broadcast of successfully saved Playlist
                    intent = new Intent();
                    intent.setAction(
                            "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(INTENT_EXTRA_FILENAME, playlistBasename);
                    Audio71589_PlaylistManager.this.sendBroadcast(intent);

                    // Returning here skips the error path below. That path is reached only on
                    // invalid input or an IOException.
                    return;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistBasename, null);
    }


    /**
     * Set the status of the PlaylistManager service. This is useful for the calling activity to
     * poll the status of the previous action.
     *
     * @param status The PlaylistStatus value that corresponds to the status of the previous action
     */
    private void setStatus(PlaylistStatus status) {
        // set the instance variable and the persistent preference
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_STATUS, status.name());
                // commit() writes synchronously, so a static getStatus call from another component
                // sees the new value as soon as this returns.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Broadcast an error with the current status of the service.
     *
     * @param playlistBasename the Playlist file being acted upon by the service
     * @param playlistID       ID of the the Playlist being acted upon by the service
     */
    private void broadcastError(String playlistBasename, String playlistID) {
        // declare and initialize variables
        Intent intent = new Intent();

        // Send broadcast of the current status of the PlaylistManager service
        intent.setAction("com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so callers set the status before
        // calling this.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (playlistBasename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, playlistBasename);
        }
        if (playlistID != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistID);
        }
        Audio71589_PlaylistManager.this.sendBroadcast(intent);
    }


    /**
     * Check if the PlaylistManager is currently expanding the playlist.
     *
     * @return true if expanding, false if not expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Check if the PlaylistManager is currently loading or expanding the playlist.
     *
     * @return true if loading or expanding, false if not loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }


    /**
     * Check if the PlaylistManager is currently saving or expanding the playlist.
     *
     * @return true if saving or expanding, false if not saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING));
    }


    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Called when the service is destroyed; cancels work still in progress.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the storage object is not marked cancelled, so a save in
        // progress is left to run. Loading and expansion work is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Service method that handles the LOAD, SAVE, EXPAND and CANCEL Intents sent by the
     * calling activity.
     *
     * @param intent the intent received by the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                String playlistBasename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // 86400000 ms is 24 hours, and it is used when the caller sends no max age.
                long playlistExpiryMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((playlistBasename == null) || ("".equals(playlistBasename))) {
                    // No load is attempted without a file name. The error broadcast carries the
                    // name only when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistBasename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistBasename, playlistExpiryMillisecs);
                // An expander kept from an earlier EXPAND on this instance also counts here. If it
                // was cancelled, this load reports CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistBasename, null);
                    return;
                }
                if (playlist != null) {
                    // Send broadcast of successfully loaded Playlist
                    if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(
                                "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the one just loaded.
                        currentPlaylist = playlist;
                        sendIntent.putExtra(INTENT_EXTRA_FILENAME, playlistBasename);
                        Audio71589_PlaylistManager.this.sendBroadcast(sendIntent);
                    }
                } else {
                    // Send broadcast of Playlist Not Loaded
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(
                            "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    sendIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    sendIntent.putExtra(INTENT_EXTRA_FILENAME, playlistBasename);
                    Audio71589_PlaylistManager.this.sendBroadcast(sendIntent);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist, newPlaylist = null;
                if (playlist != null) {
                    String playlistID = playlist.getId();
                    // Each id must name a string-array resource. A missing extra gives 0.
                    int stringResIdFiles =
                            intent.getIntExtra(INTENT_EXTRA_EXPAND_FILES_RES_ID, 0),
                            stringResIdTitles =
                                    intent.getIntExtra(INTENT_EXTRA_EXPAND_TITLES_RES_ID, 0),
                            stringResIdDescriptions =
                                    intent.getIntExtra(INTENT_EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0),
                            stringResIdTrackTypes =
                                    intent.getIntExtra(INTENT_EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    String playlistBasename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // An empty file name turns off saving after expansion. A null name does not,
                    // and with the flag set savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (("".equals(playlistBasename)) ? false : intent.getBooleanExtra(
                                    INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                                    new PlaylistExpander(playlist.getId(),
                                            playlist.getName());
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(stringResIdFiles),
                                        titles =
                                                resources.getStringArray(stringResIdTitles),
                                        descs =
                                                resources.getStringArray(stringResIdDescriptions),
                                        trackTypes =
                                                resources.getStringArray(stringResIdTrackTypes);
                                // The new playlist keeps the current tracks, title, description
                                // and author, and takes descriptions from the four resource
                                // arrays.
                                newPlaylist =
                                        expander.withTracks(playlist.getTracks())
                                                .with(playlist.getTitle()).setDescription(playlist.getDescription())
                                                .setAuthor(playlist.getAuthor())
                                                .withResources(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result. A playlist built while a CANCEL
                    // arrived is dropped, and currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Send broadcast of successfully expanded Playlist
                        if (newPlaylist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(
                                    "com.garvalix.mp3.sansinternet.Audio71589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success. It is replaced before
                            // the broadcast so receivers read the expanded playlist.
                            currentPlaylist = newPlaylist;
                            sendIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            Audio71589_PlaylistManager.this.sendBroadcast(sendIntent);
                        }
                        // Saving runs after the expanded broadcast and overwrites the EXPANDED
                        // status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistBasename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // file name or playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * Receives the LOAD, SAVE, EXPAND and CANCEL intents; a CANCEL intent stops the work
     * in progress at once.
     *
     * @param intent  the intent sent by the calling activity
     * @param flags   flags
     * @param startId id
     * @return the value returned by IntentService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // declare and initialize variables
        String action = null;

        if (intent != null) {
            action = intent.getAction();
            // This runs on the main thread while onHandleIntent handles one intent at a time on
            // the worker thread. A CANCEL seen here therefore reaches the work already in progress
            // instead of waiting behind it in the queue.
            if (INTENT_ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag. Once it is set, any later LOAD or EXPAND handled by
                // this same service instance reports a cancelled status.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Calling stopSelf() without a start id stops the service, so intents still
                // waiting in the queue are not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued here. When onHandleIntent reaches it, it
        // does nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }

}
