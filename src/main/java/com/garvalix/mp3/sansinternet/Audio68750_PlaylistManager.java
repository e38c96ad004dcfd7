/*
 * Runs playlist loading, saving and expansion as queued background work on the IntentService
 * worker thread, and reports each outcome by broadcast. onHandleIntent handles LOAD, EXPAND and
 * SAVE intents one at a time: LOAD reads a playlist through PlaylistStorage and checks its age,
 * EXPAND builds a larger playlist from the current one plus four string-array resources through
 * PlaylistExpander, and SAVE writes the current playlist to a named file. Each step records its
 * status through setStatus, which keeps it both in a field and in SharedPreferences, so the static
 * status helpers can query it from other components. The loaded or expanded playlist lives in a
 * static field that receivers read through getCurrentPlaylist, and it is set before the success
 * broadcast goes out. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * sets volatile state that the worker thread checks after each long step.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for managing Playlists
 */
public class Audio68750_PlaylistManager extends IntentService
{
    public static final String TAG = "Audio68750_PlaylistManager";

    /**
     * Static, so it outlives any one service instance and is shared with other classes; LOAD and a
     * successful EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null; // Gives access to the currently-loaded playlist

    /**
     * Written only through setStatus. broadcastError and the not-loaded broadcast send its name,
     * so it must be set before those calls. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to mark it cancelled.
     */
    private volatile PlaylistStorage storage; // for loading and saving
    private volatile PlaylistExpander expander; // for expanding the playlist
    /**
     * Set only in onStartCommand when a CANCEL intent arrives; the LOAD and EXPAND paths check it
     * before or after their long steps.
     */
    private volatile boolean cancelled;

    // This file saves the last known status across destroys, creates etc.
    public static final String fileName = "com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager";

    // Keys for key-value pairs that can be passed into the Intent
    public static final String EXTRA_KEY_FILENAME = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                               EXTRA_KEY_MAX_AGE_MILLISECS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                               EXTRA_KEY_STATUS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS",
                               // Used for expansion of the playlist:
                               EXTRA_KEY_PLAYLIST_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID",
                               EXTRA_KEY_FILES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                               EXTRA_KEY_TITLES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                               EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               EXTRA_KEY_TRACK_TYPES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Actions for use with Intents
    public static final String ACTION_LOAD = fileName + ".action.LOAD",
                               ACTION_SAVE = fileName + ".action.SAVE",
                               ACTION_EXPAND = fileName + ".action.EXPAND",
                               ACTION_CANCEL = fileName + ".action.CANCEL";

    // Broadcast actions - for use in other classes:
    public static final String BROADCAST_PLAYLIST_LOADED = fileName + ".broadcast.PLAYLIST_LOADED",
                               BROADCAST_PLAYLIST_NOT_LOADED = fileName + ".broadcast.PLAYLIST_NOT_LOADED",
                               BROADCAST_PLAYLIST_SAVED = fileName + ".broadcast.PLAYLIST_SAVED",
                               BROADCAST_PLAYLIST_EXPANDED = fileName + ".broadcast.PLAYLIST_EXPANDED",
                               BROADCAST_ERROR = fileName + ".broadcast.ERROR";


    public Audio68750_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    static Playlist getCurrentPlaylist()
    {
        // Returns null until a LOAD or EXPAND has succeeded, or until setCurrentPlaylist has been
        // called.
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loads and is fresh. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If storage is cancelled, status stays as the caller left it; a failure
     * without an exception gives ERROR_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeInMillisecs )
    {
        Playlist playlist = null;
        // Each load gets a new storage object, kept in the field so a cancel request from
        // onStartCommand reaches the one in progress.
        storage = new PlaylistStorage();
        if(null != storage)
        {
            try
            {
                // The time is taken before the read, so age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if( !storage.isCancelled() && !storage.isFailed() )
                {
                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now has an age over the limit and is STALE. A stamp later than now
                    // gives a negative age, which is also STALE.
                    long age = ( now - storage.timestamp );
                    // A limit of 0 or less turns the age check off, so any file that reads without
                    // failure counts as FRESH.
                    if( ( maxAgeInMillisecs > 0 ) && ( ( age < 0) || ( age > maxAgeInMillisecs ) ) )
                    {
                        // A stale file yields null, so the caller sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // This is the only branch that returns a playlist.
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if( !storage.isCancelled() )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to tell a
                // missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component and
     * after the service has stopped; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, the same file and mode that setStatus writes to.
        SharedPreferences prefs = contextWrapper.getSharedPreferences( fileName, 0 );
        if( prefs != null && prefs.contains("STATUS") )
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; setStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return  status;
    }

    /**
     * Lets other classes install a playlist for a later EXPAND or SAVE to work on.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        boolean success = false;
        // A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING
        // without ever entering SAVING.
        if( null != playlist && null != filename && !"".equals(filename) )
        {
            // SAVING also protects the write from onDestroy, which only cancels storage when the
            // status is not SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the storage field means that a later cancel request targets this save.
            storage = new PlaylistStorage( playlist );
            if( null == storage )
                return;
            try
            {
                storage.save(this, filename);
                // Reached only if save returns without throwing. An IOException leaves success
                // false and falls through to the error path below.
                setStatus(PlaylistStatus.SAVED);
                success = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if( success )
            {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_KEY_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the error path below for rejected input and failed writes
                // only.
                return;
            }
        }
        // Example: ACTION_SAVE with no filename extra passes null here, which gives ERROR_SAVING
        // and an error broadcast without a filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so the status survives the service being
     * destroyed and the static helpers can read it.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(fileName, MODE_PRIVATE);
        if( null != sharedPrefs )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if( editor != null )
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new value is stored before any broadcast
                // that follows, and a receiver that calls loadStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if( null != filename )
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        if( null != playlistId )
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers go through loadStatus, so they reflect the last status stored by any instance,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels any running or pending load and any expansion when the service is destroyed, but
     * leaves storage alone while the status is SAVING, so a write in progress is not interrupted.
     */
    @Override
    public void onDestroy()
    {
        // Stop the file load or save:
        if( status != PlaylistStatus.SAVING && storage != null && ( storage.isRunning() || storage.isPending() ) )
            storage.state = TaskState.CANCELLED;
        if( null != expander && ( expander.isRunning() || expander.isPending() ) )
            expander.cancel();

        // IntentService's own onDestroy then quits its worker looper.
        super.onDestroy();
   }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to
                // long.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default is 24 hours

                if( null == filename || "".equals(filename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist( filename, maxAgeInMillisecs );

                    // Three sources count as cancellation: the flag set by onStartCommand, the
                    // storage marked cancelled, or an expander left cancelled by an earlier
                    // EXPAND.
                    if( cancelled || ( storage != null && storage.isCancelled() ) || ( expander != null && expander.isCancelled()) )
                    { // Cancelled
                        // Overwrites whatever status loadPlaylist left behind.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if( null == playlist )
                        { // PLAYLIST_NOT_LOADED
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist set, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing loaded.
                            playlistNotLoadedIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                        else if(null != playlist)
                        { // PLAYLIST_LOADED
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is not put into the broadcast. It is published in the
                            // static field before sending, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                // EXPANDING is stored up front, so isExpanding and the combined helpers report
                // true until a final status replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                boolean noError = true;
                // Copied to a local so the source stays fixed even if setCurrentPlaylist runs on
                // another thread during expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if( null == sourcePlaylist )
                {
                    // With no current playlist nothing is expanded, and the !noError block below
                    // reports ERROR_EXPANDING with neither a filename nor an id.
                    noError = false;
                }
                else
                {
                    String playlistId = sourcePlaylist.getId();
                    // A missing id extra defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int resId_Files = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int resId_Titles = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int resId_Descriptions = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int resId_TrackTypes = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Example: an empty filename disables saving whatever the extra says. A
                    // missing filename gives null, which passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));
                    // Checked before any work, so a cancel that arrived while this intent was
                    // queued skips the expansion.
                    if( cancelled )
                    { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                    }
                    else if( null != sourcePlaylist )
                    {
                        Resources res = getResources();
                        if( null != res )
                        {
                            // Each request gets a new expander, kept in the field so
                            // onStartCommand can cancel it while the build runs.
                            expander = new PlaylistExpander( sourcePlaylist.getId(), sourcePlaylist.getName() );
                            if(null != expander)
                            {
                                final String[] files = res.getStringArray(resId_Files);
                                final String[] titles = res.getStringArray(resId_Titles);
                                final String[] descriptions = res.getStringArray(resId_Descriptions);
                                final String[] trackTypes = res.getStringArray(resId_TrackTypes);
                                // The chain carries over the source's base URL, local directory,
                                // file extension and existing tracks, then adds the four resource
                                // arrays before build produces the new playlist.
                                playlist = expander.withBaseUrl( sourcePlaylist.getBaseUrl() ).withLocalDirectory( sourcePlaylist.getLocalDirectory() ).
                                         withFileExtension( sourcePlaylist.getFileExtension() ).withTracks( sourcePlaylist.getTracks() )
                                        .withResources(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that came during build. playlistId was read from the source
                    // earlier, so the error broadcast still names it.
                    if( ( expander != null ) && expander.isCancelled() )
                    { // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if( !cancelled )
                    {
                        // A null result from build is reported as ERROR_EXPANDING in the else
                        // branch.
                        if( noError && ( null != playlist ) )
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if( null != playlist )
                            {
                                final Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers read the expanded
                                // playlist through getCurrentPlaylist; the broadcast carries only
                                // its id.
                                currentPlaylist = playlist;
                                intentPlaylistExpanded.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(intentPlaylistExpanded);
                            }
                            if( saveAfterExpanding )
                            {
                                // Saving moves the status on from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                // True only when there was no current playlist at the start of this request.
                if( !noError )
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Stored before the call, so even rejected input passes through SAVING before it
                // becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // The cancellation is in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker. A cancel therefore takes effect while a long load or expansion is still running,
     * instead of waiting its turn.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if(intent != null)
        {
            if( ACTION_CANCEL.equals(intent.getAction()) )
            {
                // The worker thread may be inside storage or expander calls, so both are marked
                // directly. The fields are volatile so the worker sees the change.
                cancelled = true;
                if( storage != null )
                    storage.state = TaskState.CANCELLED;
                if( expander != null )
                    expander.cancel();
                // stopSelf asks the platform to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return  super.onStartCommand(intent, flags, startId);
    }
}
