/*
 * Handles playlist work on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a full playlist from the current one plus four string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field
 * and in a private SharedPreferences file, so other components can poll it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. Each outcome is also announced by a
 * broadcast. The result is kept in a static field, so EXPAND and SAVE act on whatever LOAD, EXPAND
 * or setCurrentPlaylist stored last. CANCEL is caught in onStartCommand on the main thread and
 * sets flags that the worker checks.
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

public class Audio68894_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and the static accessors; LOAD and EXPAND set it before broadcasting
	 * success, so receivers already see the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStorage storage = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast read it, so a
	 * status must be set before either sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
	 * afterwards also reports cancellation.
	 */
	private volatile boolean cancelled = false;

	public Audio68894_PlaylistManager() {
		super("Audio68894_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the read succeeds and the playlist is young enough. The status then says
	 * why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		// Kept in the field so CANCEL and onDestroy can reach the running read.
		storage = new PlaylistStorage();

		if (storage != null) {

			try {
				
				// Taken before the read, so the time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				storage.load(this, filename);
				
				if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!storage.isCancelled() && !storage.isFailed()) {
					
					final long ageOfPlaylist = now - storage.timestamp;

					// Example: maxAge 0 or less accepts any age; with maxAge 86400000 (24 hours) a
					// playlist saved 2 hours ago has age 7200000 and is FRESH, one saved 25 hours
					// ago is STALE, and a timestamp in the future gives a negative age and is
					// STALE too.
					if (maxAge <= 0L || (ageOfPlaylist >= 0L && ageOfPlaylist <= maxAge)) {
					
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
													
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}							

			} catch (FileNotFoundException fnfe) {
				// A missing file is kept apart from other read errors so PLAYLIST_NOT_LOADED
				// receivers can see NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns the status setStatus persisted, or UNKNOWN if none was ever stored; callable with
	 * any context, not only this service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string was written with name(), so valueOf maps it back to the same
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	} 
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * On success announces PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast, whose filename extra is left out
	 * when the filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean ok = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy can see it; onDestroy leaves storage running while
			// status is SAVING.
			storage = new PlaylistStorage(playlist);

			if (storage != null) {

				try {

					storage.save(this, filename);
					ok = true;

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					
					intent.setAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(intent);

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made by a broadcast receiver already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status; 

		SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}				
	}

	/**
	 * The STATUS extra is the current status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving too, since an EXPAND may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	/**
	 * Cancels a pending or running read or expansion, but lets an ongoing save finish.
	 */
	@Override
	public void onDestroy() {

		// Cancel storage if it exists and if not already saving.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = TaskState.CANCELLED;
		}

		// Cancel expander if it exists and if still working.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();		
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; null intents and unknown
	 * actions do nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");

				// Default maximum age is 24 hours; 0 or less turns the age check off in
				// loadPlaylist.
				long maxAge = intent.getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over a result: a returned playlist is dropped if the flag,
					// the storage, or an expander left from an earlier EXPAND reports
					// cancellation.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						if (playlist != null) {

							Intent broadcast = new Intent();

							broadcast.setAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							
							broadcast.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}

					} else {

						// Covers stale, missing and unreadable files and a read that stopped
						// without a flag; the STATUS extra tells them apart.
						Intent broadcast = new Intent();

						broadcast.setAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcast);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read once so a setCurrentPlaylist call during expansion does not change what is
				// expanded; its id is kept for the error broadcasts.
				final Playlist skeldPlaylist = currentPlaylist;

				if (skeldPlaylist != null) {

					final String skeldPlaylistId = skeldPlaylist.getId();
					
					// Each id defaults to 0 when absent and is passed as it is to getStringArray
					// below.
					int titlesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					int filesResId = intent.getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;

					// A CANCEL that arrived before this point ends the intent without building
					// anything.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeldPlaylist.getId());
						return;

					} else if (skeldPlaylist != null) {

						final Resources resources = getResources();

						if (resources != null) {

							expander = new PlaylistExpander(skeldPlaylist.getId(), skeldPlaylist.getName());

							if (expander != null) {

								final String[] trackFiles = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descrResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = expander
										.setDescription(skeldPlaylist.getDescription())
										.setAuthor(skeldPlaylist.getAuthor())
										.setLanguage(skeldPlaylist.getLanguage())										
										.withCoverImage(skeldPlaylist.getCoverImage())
										.withResources(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}									
						}
					}

					// Checked before the result, so an interrupted build reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeldPlaylistId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {

							Intent broadcast = new Intent();

							broadcast.setAction("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the skeleton here means a later SAVE writes the expanded
							// form.
							currentPlaylist = expandedPlaylist;
														
							broadcast.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

							sendBroadcast(broadcast);
						}

						// Status is EXPANDED until savePlaylist moves it to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, skeldPlaylistId);
					}

				} else {
					// EXPAND needs LOAD or setCurrentPlaylist to have supplied a playlist first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.SAVE".equals(action)) {

				// For a null playlist or filename savePlaylist replaces this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME"));

			} else if ("com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP: do nothing, work is done in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a long
	 * intent is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 

		if (intent != null && "com.garvalix.mp3.sansinternet.Audio68894.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still handed to the superclass; if it reaches onHandleIntent it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);	                     
	}	
}
