/*
 * Handles playlist intents one after another on the IntentService worker thread. LOAD reads a file
 * with PlaylistStorage and accepts it only when its timestamp is within the allowed age. EXPAND
 * rebuilds the last known playlist with tracks from four string-array resources through
 * PlaylistExpander, and SAVE writes the last known playlist to a file. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which the static status
 * helpers query, and each result goes out as a broadcast. Successful loads and expansions replace
 * a static playlist shared across the process, and CANCEL is handled early in onStartCommand.
 */
package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads or saves a playlist to or from a local
 * file, or expands a playlist into separate tracks.
 * 
 */
public class Audio68725_PlaylistManager extends IntentService
{
	// Last known playlist object, static so it can be accessed from anywhere.
	private static com.garvalix.mp3.sansinternet.Playlist playlist = null;
	/**
	 * Kept as a field so the main-thread callbacks onStartCommand and onDestroy can set a running
	 * load or save to CANCELLED; volatile publishes each new instance to them.
	 */
	private volatile com.garvalix.mp3.sansinternet.PlaylistStorage storage;
	/**
	 * Reassigned by each EXPAND and never cleared, so a CANCEL or onDestroy can reach it, and
	 * later checks may see an earlier expander.
	 */
	private volatile com.garvalix.mp3.sansinternet.PlaylistExpander expander;
	/**
	 * Only a CANCEL sets it and nothing clears it, so all later intents in this instance take
	 * their cancelled paths.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last value passed to setStatus; broadcasts and onDestroy read this copy rather than the
	 * preferences.
	 */
	private volatile com.garvalix.mp3.sansinternet.PlaylistStatus status = com.garvalix.mp3.sansinternet.PlaylistStatus.UNKNOWN;
	
	public Audio68725_PlaylistManager()
	{
		super("Audio68725_PlaylistManager");
	}
	
	/**
	 * Return the last known playlist object.
	 */
	static com.garvalix.mp3.sansinternet.Playlist getPlaylist()
	{
		// Being static, it survives service instances; null until LOAD or EXPAND succeeds or
		// setPlaylist stores one.
		return playlist;
	}
	
	/**
	 * Load playlist from local file.
	 */
	private com.garvalix.mp3.sansinternet.Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		// Shadows the static field, so the shared playlist changes only when onHandleIntent
		// publishes this result.
		com.garvalix.mp3.sansinternet.Playlist playlist = null;

		storage = new com.garvalix.mp3.sansinternet.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Try to load playlist from the local filesystem.
				long now = System.currentTimeMillis();
				// Runs on the worker thread until done; if CANCEL sets storage.state meanwhile,
				// the isCancelled test below catches it after load returns.
				storage.load(this, fileName);
				
				// Stop if loading was cancelled or failed.
				if (storage.isCancelled() || storage.isFailed())
				{
					// A failure that is not a cancel sets ERROR_LOADING; the caller picks the
					// cancelled or not-loaded broadcast from the flags.
					if (!storage.isCancelled())	setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_LOADING);
					// On a cancel, status stays LOADING here, and onHandleIntent then records
					// CANCELLED_LOADING.
					return null;
				}
				
				// Check age of playlist.
				long age = now - storage.timestamp;
				// The clock was read before load, so loading time does not add to the age. With
				// the default one-day limit of 86,400,000 ms, a stamp 7,200,000 ms old passes and
				// one 100,000,000 ms old is STALE. A stamp ahead of now yields a negative age,
				// also STALE; a limit of 0 or less disables the test.
				if ((maxAgeMilliSecs > 0) && ((age < 0L) || (age > maxAgeMilliSecs)))
				{
					// Consider playlist to be 'stale' because it is too old or has a date in the future.
					setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.STALE);
					return null; // Playlist is loaded, but no need to keep it.
				}
				// Extract playlist object.
				playlist = storage.getPlaylist(this);
				setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
			{
				// No stack trace for a missing file; NOT_FOUND reaches listeners in the not-loaded
				// broadcast.
				setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the FRESH path ran; status then distinguishes NOT_FOUND, STALE,
		// ERROR_LOADING, or LOADING left by a cancel.
		return playlist;
	}
	
	/**
	 * Read the current status of a playlist manager from the shared preferences.
	 */
	static com.garvalix.mp3.sansinternet.PlaylistStatus getStatus(android.content.ContextWrapper context)
	{
		// Returns the status setStatus last persisted, readable from any context without the
		// service; UNKNOWN if nothing is stored.
		com.garvalix.mp3.sansinternet.PlaylistStatus status = com.garvalix.mp3.sansinternet.PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences settings = context.getSharedPreferences("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (settings != null)
        {
        	String statusStr = settings.contains("STATUS") ? settings.getString("STATUS", com.garvalix.mp3.sansinternet.PlaylistStatus.UNKNOWN.name()) : null;
        	// A stored string that is not a PlaylistStatus name makes valueOf throw
        	// IllegalArgumentException.
        	if (statusStr != null)	status = com.garvalix.mp3.sansinternet.PlaylistStatus.valueOf(statusStr);
        }
        return status;
	}

	/**
	 * Set the playlist object.
	 */
	static void setPlaylist(com.garvalix.mp3.sansinternet.Playlist playlist)
	{
		// Sets the playlist that EXPAND and SAVE start from; with null, EXPAND reports
		// ERROR_EXPANDING and SAVE reports ERROR_SAVING.
		Audio68725_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Save a playlist to a file. 
	 */
	private void savePlaylist(com.garvalix.mp3.sansinternet.Playlist playlist, String fileName)
	{
		// A null playlist, a null file name or an empty file name skips saving and ends in
		// ERROR_SAVING with an error broadcast.
		if ( (playlist != null)
		   && (fileName != null)
		   && (!"".equals(fileName))
		   )
		{
			setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.SAVING);
			// Placed in the shared field; onDestroy skips cancelling storage while status is
			// SAVING, as it is here.
			storage = new com.garvalix.mp3.sansinternet.PlaylistStorage(playlist);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.save(this, fileName);
				setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.SAVED);
				
		        // Notify UI listeners.
		        Intent onPlaylistSaved = new Intent();
		        onPlaylistSaved.setAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        onPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		        onPlaylistSaved.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		        sendBroadcast(onPlaylistSaved);
				// Returning avoids the error report below, which only a failed guard or an
				// IOException from save reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Set the current status of the playlist manager.
	 */
	private void setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus status)
	{
        // Updates the field, then stores the enum name under STATUS with a synchronous commit(),
        // so the persisted value is in place before any following broadcast.
        this.status = status;
        android.content.SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (settings != null)
        {
        	android.content.SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
	}

	/**
     * Broadcasts the current status to indicate something has gone wrong.
     * 
     * @param fileName the playlist file involved, or null
     * @param playlistId the id of the playlist involved, or null
	 */
	private void broadcastError(String fileName, String playlistId)
	{
        Intent onPlaylistError = new Intent();
        onPlaylistError.setAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.ERROR");
        onPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the only cause receivers get, which is why each caller sets status
        // before calling; the other two extras are included only when non-null.
        onPlaylistError.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)	onPlaylistError.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)	onPlaylistError.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(onPlaylistError);
    }

	/**
	 * Return true if host application is currently expanding a playlist.
	 */
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		// Uses the persisted value, so callers outside the service can ask.
		return (getStatus(context) == com.garvalix.mp3.sansinternet.PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return true if host application is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		com.garvalix.mp3.sansinternet.PlaylistStatus status = getStatus(context);
		return ( (status == com.garvalix.mp3.sansinternet.PlaylistStatus.LOADING)
		       || (status == com.garvalix.mp3.sansinternet.PlaylistStatus.EXPANDING)
		       );
	}

	/**
	 * Return true if host application is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		com.garvalix.mp3.sansinternet.PlaylistStatus status = getStatus(context);
		return ( (status == com.garvalix.mp3.sansinternet.PlaylistStatus.SAVING)
		       || (status == com.garvalix.mp3.sansinternet.PlaylistStatus.EXPANDING)
		       );
	}
	
	@Override
    public void onCreate()
	{
		super.onCreate();
	}
	
    /**
     * Load cancellation is skipped while status is SAVING, so tearing down the service does not
     * abort a save; an expander that is pending or running is cancelled regardless.
     */
    @Override
    public void onDestroy()
    {
    	// On destruction, make sure that running background tasks also get stopped.
    	if (status != com.garvalix.mp3.sansinternet.PlaylistStatus.SAVING)
    	{
    		// If this service is being destroyed, we no longer want to keep loading a playlist from the local filesystem.
    		if ( (storage != null)
    		   && (storage.isPending() || storage.isRunning())
	           )
            {
            	storage.state = com.garvalix.mp3.sansinternet.TaskState.CANCELLED;
            }
    	}
    	if ( (expander != null)
    	   && (expander.isPending() || expander.isRunning())
           )
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Invoked on the worker thread for each queued intent in order; a null intent or an
     * unrecognised action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.LOAD".equals(action))
            {
            	// Stored before the extras are read, so isLoadingOrExpanding is true throughout
            	// the load.
            	setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.LOADING);
            	
            	// Get which file to load.
                String fileName = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
            	// 1000*60*60*24 gives 86,400,000 ms, one day, computed in int without overflow;
            	// callers can pass 0 or less to skip the age test.
            	long maxAgeMilliSecs = intent.getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (1000 * 60 * 60 * 24));
	            if ( (fileName != null)
	               && (!"".equals(fileName))
	               )
	            {
	            	// Load the playlist from file.
	            	Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
	            	// Re-checks every cancel signal after loading because CANCEL can set any of
	            	// them from the main thread during the load; any one of them overrides a
	            	// successfully read playlist with CANCELLED_LOADING.
	            	if ( (!cancelled)
	            	   && ((storage == null) || (!storage.isCancelled()))
	            	   && ((expander == null) || (!expander.isCancelled()))
	            	   )
            		{
	            		if (pl != null)
			            {
			                // Notify UI listeners.
	                		if (pl != null)
	                		{
				                Intent onPlaylistLoaded = new Intent();
				                onPlaylistLoaded.setAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_LOADED");
				                onPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				                // Only an accepted, uncancelled load replaces the shared playlist.
				                playlist = pl;
				                onPlaylistLoaded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
				                sendBroadcast(onPlaylistLoaded);
	                		}
			            }
			            else
	            		{
	                        Intent onPlaylistNotLoaded = new Intent();
	                        onPlaylistNotLoaded.setAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        onPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Carries the status loadPlaylist left, for example NOT_FOUND or
	                        // STALE, so receivers know why nothing loaded.
	                        onPlaylistNotLoaded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
	                        onPlaylistNotLoaded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", fileName);
	                        sendBroadcast(onPlaylistNotLoaded);
	            		}
            		}
            		else
            		{
            			setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(fileName, null);
            		}
	            }
	            else
	            {
	            	// A null or empty file name is an immediate load error; no storage is created.
	            	setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
	            }
            }
            else if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.EXPAND".equals(action))
            {
            	String playlistId = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descnResId = 0;
            	int typesResId = 0;
            	String fileName = null;
            	boolean saveIt = false;
            	setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.EXPANDING);
            	// Begins from the shared playlist; without one, the branch ends in ERROR_EXPANDING
            	// with no file name or id.
            	com.garvalix.mp3.sansinternet.Playlist pl = playlist;
            	if (pl != null)
            	{
	        		playlistId = pl.getId();
	            	// Missing extras leave the id at 0; these must be string-array resource ids,
	            	// as getStringArray throws Resources.NotFoundException for an id it cannot
	            	// resolve.
	            	filesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
	            	titlesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	descnResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	typesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                fileName = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
	                // An empty file name means no save; a null one keeps the extra's value and
	                // later ends in ERROR_SAVING inside savePlaylist.
	                saveIt = ("".equals(fileName)) ? false : intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	            	// Expand a playlist and save it to file.
	            	if (cancelled)
	            	{
	            		// A cancel already seen is reported now with the id, and pl is cleared so
	            		// no expansion or success follows.
	            		setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, pl.getId());
	    				pl = null;
	            	}
	            	else if (pl != null)
	            	{
	            		android.content.res.Resources resources = getResources();
	            		if (resources != null)
	            		{
		                	expander = new PlaylistExpander(pl.getId(), pl.getTitle());
		                	if (expander != null)
		                	{
			            		// The arrays are passed in the order files, titles, descriptions,
			            		// track types.
			            		String[] audioFiles = resources.getStringArray(filesResId);
			            		String[] audioTitles = resources.getStringArray(titlesResId);
			            		String[] audioDescriptions = resources.getStringArray(descnResId);
			            		String[] audioTrackTypes = resources.getStringArray(typesResId);
			        			// The expander receives the source playlist's description,
			        			// creation time, author and cover image plus the four arrays, and
			        			// pl is replaced by what build() returns.
			        			pl = expander.setDescription(pl.getDescription()).with(pl.getCreationTime()).setAuthor(pl.getAuthor()).withCoverImage(pl.getCoverImage()).withResources(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
		                	}
		                	else // Otherwise PlaylistExpander could not be instantiated.
		                	{
		                		pl = null;
		                	}
			        	}
	            		else // Otherwise resources are unavailable.
	            		{
	            			pl = null;
	            		}
	            	}
        		
	            	// Testing status here detects the early cancel report, so neither the expander
	            	// test nor the error branch broadcasts a second time for it.
	            	if (status == com.garvalix.mp3.sansinternet.PlaylistStatus.CANCELLED_EXPANDING)
	            	{
	            		// Already reported as cancelled above.
	            	}
	            	else if ( (expander != null)
	            	   && (expander.isCancelled())
	                   )
	            	{
	            		// A CANCEL during the build reaches expander.cancel() from the main
	            		// thread; this takes precedence even when build() returned a playlist.
	            		setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	            	}
	            	else if (pl != null)
	            	{
	        			setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.EXPANDED);
	            		if (pl != null)
	            		{
			                Intent onPlaylistExpanded = new Intent();
			                onPlaylistExpanded.setAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                onPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			                // Updated before the broadcast, so a receiver calling getPlaylist gets
			                // the expanded playlist.
			                playlist = pl;
			                onPlaylistExpanded.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
			                sendBroadcast(onPlaylistExpanded);
	            		}
	            		// The save runs after the EXPANDED broadcast and advances status through
	            		// SAVING to SAVED or ERROR_SAVING.
	            		if (saveIt)
	            		{
	            			savePlaylist(pl, fileName);
	            		}
	            	}
	        		else
	        		{
	    				// Reached when expansion produced nothing and no cancel was reported, such
	    				// as with unavailable resources or a null result from build().
	    				setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	        		}
            	}
            	else
            	{
            		setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.SAVE".equals(action))
            {
	            // savePlaylist repeats SAVING for valid input; for invalid input, ERROR_SAVING
	            // replaces it.
	            setStatus(com.garvalix.mp3.sansinternet.PlaylistStatus.SAVING);
            	
	            // Save the last known playlist object.
	            savePlaylist(playlist, intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }
    
    /**
     * Runs on the main thread for each start before IntentService queues the intent, so CANCEL
     * reaches work the worker thread is still doing.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.CANCEL".equals(action))
            {
            	cancelled = true;
            	if (storage != null)
            	{
            		storage.state = com.garvalix.mp3.sansinternet.TaskState.CANCELLED;
            	}
            	if (expander != null)
            	{
            		expander.cancel();
            	}
            	// Without a start id this stops the service even if intents remain queued;
            	// onDestroy then applies its own cancellation.
            	stopSelf(); // This stops the currently running service once the operation is cancelled.
            }
        }
    	// super still queues CANCEL for onHandleIntent, where its branch is empty because the work
    	// happened here.
    	return super.onStartCommand(intent, flags, startId);
    }

}
