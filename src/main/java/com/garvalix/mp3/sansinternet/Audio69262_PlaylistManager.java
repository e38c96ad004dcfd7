/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome two ways: as a status saved in private shared preferences and as broadcasts. LOAD
 * reads a stored playlist and accepts it only if it is young enough. EXPAND builds a new playlist
 * from the current one plus four string-array resources, and can then save it. SAVE writes the
 * current playlist to a file. The current playlist lives in a static field, so a LOAD, an EXPAND
 * or setCurrentPlaylist must come first for EXPAND or SAVE to have input. CANCEL is acted on in
 * onStartCommand, outside the queue, by flagging the service and the running storage or expander
 * task.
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

public class Audio69262_PlaylistManager extends IntentService {
	/**
	 * Shared with other components through the static accessors; LOAD and EXPAND replace it just
	 * before their success broadcast, and EXPAND and SAVE read it as input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Task of the latest load or save; volatile because onStartCommand and onDestroy, on the main
	 * thread, mark it cancelled while the worker thread uses it.
	 */
	private volatile PlaylistStorage store;
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets it, to true; LOAD and EXPAND read it on the worker thread.
	 */
	private volatile boolean cancelled; //cancel any remaining load/load after that
	/**
	 * In-memory copy of the last status written, used for the STATUS extra of error and NOT_LOADED
	 * broadcasts and by onDestroy.
	 */
	private volatile PlaylistStatus status;


	public Audio69262_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio69262_PlaylistManager");


		status = PlaylistStatus.UNKNOWN;
	}
	
	
	/**
	 * Returns what LOAD, EXPAND or setCurrentPlaylist stored last, or null before any of them.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * Returns the stored playlist only when it was read and is young enough. Otherwise it returns
	 * null and leaves the reason in the status. A cancelled read leaves the status at
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs){
		Playlist playlist = null;
		
		this.store = new PlaylistStorage();
		if(store != null) { 

			try {
				// The clock is read before the read, so time spent reading does not add to the
				// playlist's age.
				long now_millisecs = System.currentTimeMillis();

				this.store.load(this, filename);

				
				// Nothing is written here; onHandleIntent then sees the cancelled store and
				// reports CANCELLED_LOADING.
				if(this.store.isCancelled()) {

				}
				else if(this.store.isFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);

				}
				else {
					// Age of the stored playlist
					long age_millisecs = now_millisecs - this.store.timestamp;

					// A max age of zero or less accepts any age. With the default 86400000 and a
					// timestamp two hours old, the age is 7200000, inside the limit, so FRESH. A
					// timestamp later than now gives a negative age and is treated as STALE.
					if(max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
						
						playlist = this.store.getPlaylist(this);
						
						writeStatus(PlaylistStatus.FRESH);
						
					}
					else { 						
						writeStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
						
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads what writeStatus committed, so any component with a context can poll the status
	 * without binding to the service. It is UNKNOWN when nothing is stored yet, and valueOf throws
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(
				"com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager",
				Context.MODE_PRIVATE);

        
		if(settings != null) {
			if(settings.contains("STATUS")) {
			
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * Reports SAVED with a PLAYLIST_SAVED broadcast carrying the filename. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR
	 * broadcast, which is why success starts false.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
	
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is written again here because EXPAND reaches this method with the status at
			// EXPANDED.
			writeStatus(PlaylistStatus.SAVING);
			
			this.store = new PlaylistStorage(playlist);
			if(this.store == null) {
				return;
			}
			
			try {
				this.store.save(this, filename);
				
				success = true;
				
				// Written before the broadcast so a receiver calling readStatus already sees
				// SAVED.
				writeStatus(PlaylistStatus.SAVED);
				

				Intent i = new Intent();
	
				i.setAction("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);
			
				sendBroadcast(i);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(!success) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Updates the field, then commits synchronously, so the value is stored before the caller
	 * broadcasts; readStatus reads the same file and key.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager",
				Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null) {
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra comes from the field, so callers write the failing status first; FILENAME
	 * and PLAYLIST_ID are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();

		i.setAction("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", this.status.name());

		if(filename != null)
			i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(i);
	}
	
	
	/**
	 * These checks rely only on the stored status, so they are as current as the last writeStatus,
	 * which may come from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio69262_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio69262_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio69262_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
    public void onCreate() {
        // The service is being created
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		
		if(this.status != PlaylistStatus.SAVING) {
			// During a save the store is left alone, so the write is not marked cancelled;
			// otherwise the store, and in any case the expander, is cancelled only while pending
			// or running.
			if(this.store != null && (this.store.isPending() || this.store.isRunning()))
				this.store.state = TaskState.CANCELLED;
		}
		
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time on the worker thread, so at most one LOAD, EXPAND or
		// SAVE runs at once.
		if(intent != null) {
			final String action = intent.getAction();
			
			if("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding is true for the whole read.
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is one day; callers pass zero or less to
				// accept any age.
				final long max_age_millisecs = intent.
						getLongExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					
					// Any of three signals counts as a cancel: the CANCEL flag, the store marked
					// cancelled during the read, or a cancelled expander. Any of them gives
					// CANCELLED_LOADING even if a playlist was read.
					if(!this.cancelled && !(this.store != null && this.store.isCancelled()) && !(this.expander != null && this.expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent i = new Intent();
							
								i.setAction("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced before the broadcast so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								Audio69262_PlaylistManager.currentPlaylist = playlist;
								
								i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							
							i.setAction("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status loadPlaylist wrote, telling receivers why nothing
							// loaded, for example NOT_FOUND or STALE.
							i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
							i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(i);
						}
					}
					else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
	
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is rejected without touching storage.
					writeStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				// Without an input playlist, EXPAND ends in ERROR_EXPANDING with neither filename
				// nor id in the broadcast.
				final Playlist playlist_in = Audio69262_PlaylistManager.currentPlaylist;
				
				if(playlist_in != null) {
					String input_playlist_id = playlist_in.getId();
					
					// Each resource id defaults to 0, which names no resource, so callers must
					// pass all four for getStringArray to succeed.
					final int files_res_id = intent.
							getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.
							getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.
							getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.
							getIntExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String expanded_playlist_filename = intent.
							getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes this check, so a save request
					// without a filename ends in savePlaylist as ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(expanded_playlist_filename)
							&& intent.getBooleanExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist playlist = null;
					
					// Copied once so the last branch below can tell a cancel seen here from a
					// failed expansion and not overwrite CANCELLED_EXPANDING with ERROR_EXPANDING.
					final boolean cancelled_before_expanding = this.cancelled;
					if(cancelled_before_expanding) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist_in.getId());
					}
					else if(playlist_in != null) {
						Resources res = getResources();  // needed to read the resources
						if(res != null) {
							this.expander = new PlaylistExpander(playlist_in.getId(), playlist_in.getTitle());
							if (this.expander != null) {
								// Expander processes method calls and can be used fluently
							
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descriptions = res.getStringArray(descriptions_res_id);
								final String[] trackTypes = res.getStringArray(track_types_res_id);
							
								// The expander gets the input's selection and its repeat, order
								// and pause modes plus the four resource arrays; build then
								// returns the expanded playlist.
								playlist = this.expander.withSelection(playlist_in.getSelection())
									.withSetting(playlist_in.getRepeatMode())
									.withSetting(playlist_in.getOrderMode())
									.withSetting(playlist_in.getPauseMode())
									.withResources(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				
					// Checked before the null test, so a playlist built while the expander was
					// being cancelled is dropped rather than published.
					if(this.expander != null && this.expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, input_playlist_id);
					}
					else if(playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
					
						if(playlist != null) {
							Intent i = new Intent();
								
							i.setAction("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
					
						
							// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED
							// read the expanded playlist.
							Audio69262_PlaylistManager.currentPlaylist = playlist;
							
						
							i.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						
								
							sendBroadcast(i);
						}
					
						// Saving follows the EXPANDED broadcast on the same worker thread, and
						// savePlaylist then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						if(save_after_expanding) {
							savePlaylist(playlist, expanded_playlist_filename);
						}
					}
					else if(!cancelled_before_expanding) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, input_playlist_id);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.action.SAVE".equals(action)) {
				// If the current playlist is null or the filename is empty, savePlaylist skips its
				// own SAVING and this goes straight to ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audio69262_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
      
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {			
			// This runs on the main thread while the worker may still be busy with an earlier
			// intent, so CANCEL takes effect here instead of waiting its turn in the queue.
			if("com.garvalix.mp3.sansinternet.Audio69262.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
			
				if(this.store != null) {
					// The store is cancelled by setting its state field directly, the expander
					// through its cancel method.
					this.store.state = TaskState.CANCELLED;
				}
				
				if(this.expander != null)
					this.expander.cancel();
				
				// The CANCEL intent is still handed to super.onStartCommand below, and
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
