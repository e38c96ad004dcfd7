package com.garvalix.mp3.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. It
 * records progress as a PlaylistStatus in private shared preferences and reports each outcome by
 * broadcast. Cancel requests are acted on from onStartCommand instead.
 */
public class Audio70977_PlaylistManager extends IntentService {

	// ================
	// Public constants
	// ================
	
	public static final String ACTION_CANCEL =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_LOAD =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.action.LOAD";
	
	public static final String BROADCAST_ERROR =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * The extra keys have no Audio70977 part, unlike the action and broadcast names, so they are
	 * the same strings as the other manager's keys.
	 */
	public static final String EXTRA_FILENAME =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS";
	

	// =================
	// Private constants
	// =================
	
	private static final String ACTION_EXPAND =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILES_RES_ID =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TITLES_RES_ID =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The status file name is specific to this manager, so each manager keeps its own status.
	 */
	private static final String PREFS_FILE =
			"com.garvalix.mp3.sansinternet.Audio70977.PlaylistManager";

	private static final String PREFKEY_STATUS =
			"STATUS";

	private static final int DEF_EXTRA_VAL =
			0;
	

	// ======             
	// Fields
	// ======
	
	private static Playlist currentPlaylist;
	
	// Volatile: PlaylistManager uses multiple threads to handle its task
	
	private volatile PlaylistStorage store;

	private volatile PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status;
	
	
	// ===============            
	// Accessor methods
	// ===============
	
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance. It changes only on a successful
		// load or expansion, or through setCurrentPlaylist.
		return currentPlaylist;
	}

	/**
	 * Returns null for a stale, missing or unreadable file, and also when openFile reports
	 * cancellation or failure. After a cancellation the status stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist loadedPlaylist = null;

		store = new PlaylistStorage();
		
		if (store != null)
			try {

				long age;
				long now;
				long lastModTime;
				
				// The clock is read before opening the file, so time spent opening does not add to
				// the file's age.
				now = System.currentTimeMillis();
				
				store.openFile(this, filename);
				
				if (!store.isCancelled() && store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.hasFailed()) 
					return(null);
				
				lastModTime = store.lastModified;

				// A maxAgeMillis of zero or less turns the age check off. Example: with the
				// default 86400000 (24 hours), a file modified 25 hours ago has age 90000000 and
				// is stale. A modification time in the future gives a negative age and is also
				// stale.
				if (maxAgeMillis > 0) {
					age = now - lastModTime;
					if ((age < 0) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return(null);
					}
				}

				loadedPlaylist = store.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				// The file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// The file could not be read
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return(loadedPlaylist);
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. The stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREFKEY_STATUS))) {
			statusName = 
					prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}

		return(currentStatus);
	}

	
	// ==============
	// Mutator methods
	// ==============

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	// ==============
	// Constructor
	// ==============
	
	public Audio70977_PlaylistManager() {
		// Starting from UNKNOWN keeps status non-null, which broadcastError and the not-loaded
		// broadcast rely on when calling status.name().
		super("Audio70977_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	

	// ==============
	// IntentService methods
	// ==============
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A store that is writing is left to finish; only a pending or running load is cancelled here,
	 * together with any unfinished expansion.
	 */
	@Override
	public void onDestroy() {

		// If the task is running, cancel it
		
		if ((status != PlaylistStatus.SAVING) &&
			(store != null) &&
			(store.isPending() ||
			 store.isRunning()))
			store.state = TaskState.CANCELLED;
		
		
		if ((expander != null) &&
			(expander.isPending() ||
			 expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();
		 
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				loadFromIntent(intent);
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				expandFromIntent(intent);
	
			} else if (ACTION_SAVE.equals(action)) {
					
				setStatus(PlaylistStatus.SAVING);
			    saveFromIntent(intent);
	
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, since only onStartCommand() is interested in
				// this action.
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so a
	 * cancel takes effect during the current task rather than waiting behind it in the queue. The
	 * fields touched here are volatile for that reason.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
		// Cancel the current task if the action is ACTION_CANCEL, otherwise
		// handle the intent normally
		
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        // Once set, cancelled stays set for this service instance, so a later load or
		        // expansion in the same instance reports a cancellation.
		        cancelled = true;
		        if (store != null)
					store.state = TaskState.CANCELLED;
		        if (expander != null)
		        	expander.cancel();
		        stopSelf();
			}
		}
	    
	    // The cancel intent is still passed on, so it also reaches onHandleIntent, which ignores
	    // it.
	    return(super.onStartCommand(intent, flags, startId)); 
	}

	
	// =============
	// Task methods
	// =============
	
	// Load a playlist from a given intent. The intent must have
	// extras with keys EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
	// EXTRA_FILENAME's value should be a String with the name of the
	// file to read the playlist from. The value of
	// EXTRA_MAX_AGE_MILLISECS is a long (one day by default).
	// If it is positive, it represents the maximum allowed age of the
	// playlist file, in milliseconds. If the file was last modified
	// more than this many milliseconds ago, the playlist is not loaded
	// in memory (it is treated as stale).
	// There is always a broadcast indicating if the playlist
	// was loaded successfully. If it was, then that broadcast's
	// extras (with EXTRA_FILENAME key) include the loaded 
	// playlist's file name. If the playlist was not loaded for any
	// reason, then the broadcast contains the PlaylistStatus
	// status of the playlist loading progress (i. e., last known 
	// status).

	private void loadFromIntent(Intent intent) {

		String filename;
		Playlist loadedPlaylist;
		long maxAge;

		filename = 
				intent.getStringExtra(EXTRA_FILENAME);
		// The max age defaults to one day, 86400000 ms, when the extra is absent.
		maxAge = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		if ((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		loadedPlaylist = loadPlaylist(filename, maxAge);
		
		// If the task is cancelled, broadcast an error
		
		if (cancelled ||
				(store != null) && store.isCancelled()
				|| (expander != null) && expander.isCancelled()) {
			// Cancellation is checked before success, so a playlist read just before a cancel is
			// discarded and currentPlaylist keeps its previous value.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);

		} else if (loadedPlaylist != null) {
			
			// Broadcast a successful loading
			
			if (loadedPlaylist != null) {
				
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = loadedPlaylist;
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistIntent);
			}	
						
		} else {
			
			// Playlist was not loaded for some reason. Broadcast
			// the last known status
			
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// After a stale, missing or unreadable file this holds STALE, NOT_FOUND or
			// ERROR_LOADING, which a failure reported by openFile also sets.
			playlistIntent.putExtra(EXTRA_STATUS, status.name());
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(playlistIntent);
		}
	}

	// Expand the current playlist from a given intent. The intent
	// must contain extras with keys EXTRA_DESCRIPTIONS_RES_ID, 
	// EXTRA_FILES_RES_ID, EXTRA_FILENAME, EXTRA_TITLES_RES_ID,  
	// EXTRA_TRACK_TYPES_RES_ID, and EXTRA_SAVE_AFTER_EXPANDING.
	//
	// EXTRA_DESCRIPTIONS_RES_ID, EXTRA_FILES_RES_ID, 
	// EXTRA_TITLES_RES_ID, and EXTRA_TRACK_TYPES_RES_ID identify string
	// array resources, which are handed to PlaylistExpander.
	// 
	// The EXTRA_SAVE_AFTER_EXPANDING value should be a boolean.
	// If it is "true", the playlist is saved into a file, after expansion,
	// using EXTRA_FILENAME to determine the file name to use. 
	// 
	// In any case, a successfully expanded playlist becomes the
	// current playlist.

	private void expandFromIntent(Intent intent) {
		
		int filesResId;
		int titlesResId;
		int descrResId;
		int trkTypesResId;
		Playlist expandedPlaylist;
		String plId;
		Resources resources;
		Playlist stubPlaylist;
		String filename;
		boolean saveAfterExpansion;
		
		// Read the current playlist stub and its ID. Without a stub,
		// there is nothing to expand.

		stubPlaylist = currentPlaylist;
		// Expansion works on whatever currentPlaylist holds, so a load or setCurrentPlaylist has
		// to come first; otherwise this fails with ERROR_EXPANDING.
		if (stubPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		plId = stubPlaylist.getId();
			
		// Read intent extras
		
		filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, DEF_EXTRA_VAL);
		titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, DEF_EXTRA_VAL);
		descrResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEF_EXTRA_VAL);
		trkTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEF_EXTRA_VAL);
		filename =
				intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename turns saving off. A missing filename does not, so a requested save
		// then ends in ERROR_SAVING after a successful expansion.
		if ("".equals(filename))
			saveAfterExpansion = false;
		else
			saveAfterExpansion =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		expandedPlaylist = null;
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plId);
			return;
			
		} else if (stubPlaylist != null)
		
		// Build a playlist from the stub by expanding its contents,
		// using the string array resources as templates
		
			if ((resources = getResources()) != null){
				
				expander = new PlaylistExpander(stubPlaylist.getId(), stubPlaylist.getName());
				
				if (expander != null) {
					
					// Every resource id extra is needed. The default 0 is not a valid resource id,
					// so getStringArray throws Resources.NotFoundException for a missing one.
					String[] filesTemplate =
							resources.getStringArray(filesResId);
					String[] titlesTemplate =
							resources.getStringArray(titlesResId);
					String[] descriptionsTemplate =
							resources.getStringArray(descrResId);
					String[] trackTypesTemplate =
							resources.getStringArray(trkTypesResId);
					
					expandedPlaylist =
							expander
							.setDescription(stubPlaylist.getDescription())
							.setAuthor(stubPlaylist.getAuthor())
							.setCategory(stubPlaylist.getCategory())
							.setLanguage(stubPlaylist.getLanguage())
							.setTemplates(filesTemplate, 
									titlesTemplate,
									descriptionsTemplate,
									trackTypesTemplate)
							.build();

				}
			}
			
		// If the task is cancelled, broadcast an error
		
		if ((expander != null) && expander.isCancelled()) {
			// A cancel during build() overrides any result, so the stub remains the current
			// playlist.
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plId);

		} else if (expandedPlaylist != null) {
		
			// EXPANDED is set before any save, and savePlaylist then moves the status on to SAVING
			// and then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			
			// Broadcast a successful expansion
			
			if (expandedPlaylist != null) {
				
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist =
						expandedPlaylist;
				playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.getId());
				sendBroadcast(playlistIntent);
			}	
			
			// If requested, start saving the expanded playlist

			if (saveAfterExpansion)
				savePlaylist(expandedPlaylist, filename);
			
		} else {
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, plId);
			
		}
	}

	private void savePlaylist(Playlist pl, String fn) {
		
		if ((pl == null) ||
		    (fn == null) ||
		    "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		} else {
			
			// Set again because this is also reached after an expansion, whose status would
			// otherwise still read EXPANDED during the write.
			setStatus(PlaylistStatus.SAVING);
			
			// From here a cancel request marks this writer cancelled, but onDestroy does not while
			// the status is SAVING.
			store = new PlaylistStorage(pl);
			
			if (store != null)
				try {
					
					store.writePlaylist(this, fn);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast a successful playlist saving
					
					Intent savePlIntent = new Intent();
					savePlIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savePlIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savePlIntent.putExtra(EXTRA_FILENAME, fn);
					sendBroadcast(savePlIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fn, null);
				}
		}
	}

	private void saveFromIntent(Intent intent) {

		Playlist originalPlaylist = currentPlaylist;
		String filename;

		// Load the filename from the intent extras and save to it
		
		filename =
				intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(originalPlaylist, filename);
		
	}
	
	// ================
	// Auxiliary methods
	// ================
	
	private void setStatus(PlaylistStatus text) {

		status = text;
		
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, text.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the stored status, so they work without a running instance. A task that never
	 * finished leaves its in-progress status stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Callers set the status first, since the status sent is the one held at this moment. A null
	 * filename or plId is left out of the extras.
	 */
	private void broadcastError(String filename, String plId) {

		// Broadcast an error through a broadcast intent. Also, send
		// along the last known loading/expanding/editing status 
		// and the given filename and/or plId (playlist ID)

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, 
				status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (plId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
		sendBroadcast(errorIntent);
	}

	
}
