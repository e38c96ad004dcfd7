/*
 * Accepts load, save, expand and cancel intents and works through them one after another on a
 * background thread, announcing each result by broadcast. Loading keeps a stored playlist only
 * when its timestamp is recent enough. Expanding combines the current playlist with four
 * string-array resources and can save the result. Both loading and expanding swap in a new shared
 * static playlist, which saving writes to a file. Every status change goes to a field and to a
 * private preferences file, which the static helpers read. Cancel intents act in onStartCommand,
 * before queuing, by flagging the job in progress.
 */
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
 * Its actions, broadcasts and preferences file use this class's own prefix, but its extra keys
 * match those of Audio71203_PlaylistManager, so their extras read the same way.
 */
public class Audio71343_PlaylistManager extends IntentService {

	
	// Actions that this intent service can handle:
	public static final String ACTION_LOAD = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.CANCEL";
    
    // Extras for ACTION_LOAD and/or ACTION_SAVE:
    public static final String EXTRA_FILENAME = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME";
    
    // Extra for ACTION_LOAD
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras for ACTION_EXPAND:
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Extra for error BROADCASTs:
    public static final String EXTRA_STATUS = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS";
    
    // Extra for BROADCAST_PLAYLIST_EXPANDED and error BROADCASTs:
    public static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    
    // Broadcasts that this intent service can send:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when a load that was not cancelled yields no playlist; EXTRA_STATUS carries the
     * reason, for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.ERROR";
    
    /**
     * A separate preferences file per manager class keeps this class's stored status apart from
     * the other's.
     */
    private static final String SHARED_PREFERENCES = "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";


	/**
	 * Being static, this playlist survives from one service instance to the next. It is filled by
	 * a fresh load, a finished expand or setCurrentPlaylist, and it is the input to expand and
	 * save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile, since the worker thread in onHandleIntent assigns these while the main thread in
	 * onStartCommand and onDestroy reads and cancels them; each refers to the most recent job's
	 * task.
	 */
	private volatile PlaylistStorage playlistFile = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel sets this flag, nothing resets it, so every later load or expand on this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	
	public Audio71343_PlaylistManager() {
		super("Audio71343_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Only a fresh read yields a playlist. It returns null when cancelled, failed, stale, missing
	 * or unreadable. The status names the reason, ERROR_LOADING on a failed read, except on the
	 * cancelled early return, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;
		long timestamp;
		long currentTimestamp;
		long age;
		playlistFile = new PlaylistStorage();
		if (playlistFile != null) {
			try {
				// Age is counted from this moment, which comes before the read starts.
				currentTimestamp = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancel is checked ahead of failure, so a cancelled read returns null without
				// changing the status; onHandleIntent detects it through
				// playlistFile.isCancelled().
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				timestamp = playlistFile.timestamp;
				age = currentTimestamp - timestamp;
				// A limit of zero or below disables staleness. A negative age, from a timestamp
				// later than now, is treated as stale. Example: with a limit of 3,600,000 ms and a
				// file stamped 1,000 ms after loading began, age is -1,000, so the status is STALE
				// and no playlist is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Because FileNotFoundException is caught before the IOException it extends, a
				// missing file is reported as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}
	

	/**
	 * Gives the last status committed to preferences, or UNKNOWN if none exists. Enum.valueOf
	 * throws IllegalArgumentException for text that is not a constant name, which is why only
	 * setStatus writes this entry.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
		
	}
	

	/**
	 * Sets the shared playlist that later save and expand requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * On success, the status becomes SAVED and PLAYLIST_SAVED carries the file name. A null
	 * playlist, a missing or empty name, or an IOException all fall to ERROR_SAVING and an error
	 * broadcast. This parameter shadows the static field, so callers pass the playlist to write.
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		
		if (currentPlaylist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistStorage(currentPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
					// The return keeps success away from the failure handling that follows.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
		
	}
	
	
	/**
	 * The field is updated for broadcastError, the NOT_LOADED broadcast and onDestroy. commit()
	 * stores the value synchronously, so readers through getStoredStatus see it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	

	/**
	 * The status sent is whatever was set just before, which is why callers call setStatus first.
	 * A null file name or playlist id is simply left out.
	 */
	private void broadcastError(final String fileName, final String playlistID) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcastIntent);
		
	}

	
	/**
	 * Like the next two helpers, this reads the persisted status, not the field, so any component
	 * can call it. The value remains as last committed, across restarts too, until setStatus
	 * replaces it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * While the status is SAVING, the storage task is left to run. Otherwise a pending or running
	 * storage task gets its state set to CANCELLED, and a pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	
	/**
	 * IntentService hands intents to this method one at a time on a worker thread, so jobs never
	 * run at once. Every branch begins by storing its in-progress status for the static helpers.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName  = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default = max age of 1 day
				// With no usable file name, nothing is read and the job ends as ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					// Once the read returns, any of these overrides the result with
					// CANCELLED_LOADING, even if a playlist came back: the cancel flag, a
					// cancelled storage task, or a cancelled expander from an earlier expand on
					// this instance.
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Don't broadcast in case of cancellation:
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on a fresh load. Receivers get
								// only the file name and reach the playlist through
								// getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the reason loadPlaylist recorded when it returned null.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Whatever currentPlaylist holds at this moment is the base. If it is null, the
				// job reports ERROR_EXPANDING with no file name or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylistWithAllMediaFiles = currentPlaylist;
				if (basePlaylistWithAllMediaFiles != null) {
					String playlistID = basePlaylistWithAllMediaFiles.getId();
					// A missing extra yields 0 here. getStringArray throws
					// Resources.NotFoundException when an id names no resource, so each of the
					// four ids has to be supplied.
					int stringArrayResId_Files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int stringArrayResId_Titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int stringArrayResId_Descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int stringArrayResId_TrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the save flag and a name other than the empty string. A null name
					// passes, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterLoading = (!"".equals(expandedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// If cancellation arrived before this job, nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistWithAllMediaFiles.getId());
					}
					else if (basePlaylistWithAllMediaFiles != null) {
						Resources myResources = getResources();
						if (myResources != null) {
							expander = new PlaylistExpander(basePlaylistWithAllMediaFiles.getId(), basePlaylistWithAllMediaFiles.getName());
							if (expander != null) {
								String[] expandedPlaylistMediaFiles = myResources.getStringArray(stringArrayResId_Files);
								String[] expandedPlaylistMediaTitles = myResources.getStringArray(stringArrayResId_Titles);
								String[] expandedPlaylistMediaDescriptions = myResources.getStringArray(stringArrayResId_Descriptions);
								String[] expandedPlaylistMediaTrackTypes = myResources.getStringArray(stringArrayResId_TrackTypes);
								// The expander is given the base playlist's tracks, title,
								// description and creation time, followed by the four resource
								// arrays; build yields the expanded playlist.
								expandedPlaylist = expander
										.withTracks(basePlaylistWithAllMediaFiles.getTracks())
										.with(basePlaylistWithAllMediaFiles.getTitle())
										.setDescription(basePlaylistWithAllMediaFiles.getDescription())
										.with(basePlaylistWithAllMediaFiles.getCreationTime())
										.withResources(expandedPlaylistMediaFiles, expandedPlaylistMediaTitles, expandedPlaylistMediaDescriptions, expandedPlaylistMediaTrackTypes)
										.build();
							}
						}
					}
					// Don't broadcast in case of cancellation:
					if (expander != null && expander.isCancelled()) {
						// If the expander was cancelled while building, that takes precedence over
						// its result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (!cancelled) {
						// A set cancel flag with an uncancelled expander skips this block, so no
						// further broadcast is sent.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Broadcast expanded playlist:
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist is stored as the shared one first; the
								// broadcast then announces only its id.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
								sendBroadcast(broadcastIntent);
							}
							// Optionally, store the expanded playlist to a file:
							if (saveAfterLoading) {
								// From here the status runs on through SAVING to SAVED or
								// ERROR_SAVING, each with its own broadcast.
								savePlaylist(expandedPlaylist, expandedPlaylistFileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Even so, savePlaylist sets SAVING again, but only after it has checked the
				// playlist and the name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Each start request arrives here on the main thread before super queues it, so a cancel can
	 * reach a job that onHandleIntent is still running. It sets the flag, cancels the storage task
	 * and the expander, and calls stopSelf. super still queues the cancel intent, which
	 * onHandleIntent then ignores.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
