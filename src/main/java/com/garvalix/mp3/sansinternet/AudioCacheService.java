/*
 * Android service that owns the in-memory audio cache map and coordinates separate loader, saver
 * and downloader services through intents and broadcasts. Requests arrive through onStartCommand
 * actions or direct calls from a client bound through ServiceBinder. Each request starts a worker
 * service and records what is in flight in loadingFile, savingFile and pendingFile. The three
 * receivers registered in onCreate update those fields and the cache when workers report back, and
 * the service re-broadcasts each result under its own AudioCache actions. Query and setter methods
 * delegate to the cache and return empty values once onDestroy has set it to null.
 */
package com.garvalix.mp3.sansinternet;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	
	private final Handler handler = new Handler();
	/**
	 * Name of the file whose contents are in cache; empty until the first load succeeds, and saved
	 * under this name in onDestroy.
	 */
	String loadedFile = "";
	/**
	 * Set when a worker is started and cleared by the matching receiver when the worker reports
	 * back.
	 */
	boolean saving, loading;
	/**
	 * Name of the file in flight. It blocks a second start for the same name and is matched
	 * against incoming broadcasts. onCreate sets both to "" when it registers the receivers.
	 */
	String  savingFile, loadingFile;

	// Cache file to load once the current one has been saved
	String pendingFile = "";
	
	/**
	 * Replaced by the map from each successful load and set to null in onDestroy; every value
	 * assigned here is an AudioCacheMap, which startSave's cast relies on.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * Kept only on the service; it is not passed to the cache, which keeps its own listener.
	 */
	CacheChangeListener listener;
	
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

	/**
	 * From API 33 a receiver registered at run time must declare whether it is exported;
	 * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void startSave(String filename) { 		
		// Example: a second save of "a.dat" while savingFile is "a.dat" returns here, so only one
		// save per name is in flight.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile) ) return;
		
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		saveIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename);
		// State is recorded before the worker starts so the saver receiver can match the worker's
		// broadcast.
		saving = true;
		savingFile = filename;
		startService(saveIntent);
	}
	
	/**
	 * Package-visible so the saver receiver can start the load of a pending file.
	 */
	final void startLoad(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile) ) return;
		
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(loadIntent);
		// A started load consumes the pending request, so the saver receiver will not load the
		// same file again.
		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {	
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when clients bind
		// again.
		return true;
	}
	
	@Override
	public void onCreate() {
		// Swaps the shared EMPTY placeholder for a new map of this service's own.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		NetworkStatus.setContext(this);
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.sansinternet.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) 
				registerInternalReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.sansinternet.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this); 
			if (saverReceiver != null) {
				registerInternalReceiver(saverReceiver, filter);
				// Saving state is reset only when the receiver is newly registered, not on every
				// call.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garvalix.mp3.sansinternet.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerInternalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}		
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		String action = intent.getAction();
		// START only brings the service up so that onCreate registers the receivers.
		if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.START") ) {
			// Nothing to do beyond starting the service
		}
		else
			if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.SAVE_CACHE") ) {
				String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
				// Example: a SAVE_CACHE with no filename writes to
				// "com.garvalix.mp3.sansinternet_cache.dat".
				if (filename == null || filename.length() == 0) filename = "com.garvalix.mp3.sansinternet_cache.dat";
				startSave(filename);
			} 
			else 
			if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.LOAD_CACHE") ) {
				String filename = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FILENAME");
				if (filename == null || filename.length() == 0) filename = "com.garvalix.mp3.sansinternet_cache.dat";
				startLoad(filename);
			} else
			if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.SET_ITEM") )	{
			} else
			if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD") ) {
				String fromUri = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.sansinternet.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
				// The boolean result of startDownload is dropped here; callers of the intent get
				// broadcasts instead.
				startDownload(fromUri, overwrite, autoplay);
			} else
			if ( action.equals("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE") ) {
				String url = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI");
				deleteItem(url);
			}
				
		// START_NOT_STICKY means the system will not restart the service after killing it just to
		// redeliver commands.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// savingFile was just reset, so the same-name check cannot block this save. An empty
		// loadedFile makes startSave return without saving. With the receivers gone, the save's
		// result is not tracked.
		startSave(loadedFile);
		if (cache != null) {
			cache.setListener((CacheChangeListener) null);
		}
		// From here on the delegating methods return their empty defaults.
		cache = null;
	}
	
	/**
	 * Three cases: nothing loaded, so load at once; the same file is requested, so only a pending
	 * request is dropped; a different file is requested, so it is queued in pendingFile and the
	 * saver receiver loads it after the current file is saved.
	 */
	public final void selectCache(String filename) {	
		if ( filename == null || filename.length() <= 0 ) return;
		
		if (loadedFile == null || loadedFile.length() == 0) {
			startLoad(filename);
			return;
		}
		
		if (filename.equals(loadedFile)) {
			pendingFile = "";
			return;
		}
		
		pendingFile = filename;
		startSave(loadedFile);
	}	
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename );
		sendBroadcast(intent);		
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends an empty FILE extra on the same ERROR action used by broadcastErrorMessage and
		// broadcastFileError.
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILE", "");
		sendBroadcast(intent);		
	}
	
	final void broadcastErrorMessage(String from, String message) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILE", from);
		sendBroadcast(intent);		
	}
	
	final void broadcastFileError(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILE", filename);
		sendBroadcast(intent);		
	}
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename );
		sendBroadcast(intent);		
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILENAME", filename );
		sendBroadcast(intent);		
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", toPath);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String from, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", from);
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(String from, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string.
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.STATUS", status.name());
		intent.putExtra("com.garvalix.mp3.sansinternet.extra.FILE", from);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns true if the item is already on disk or a download was started. Returns false for a
	 * null cache, an empty URI, or when no network is available.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		if ( cache == null || fromUri == null || fromUri.length() <= 0 )  {
			return false;
		}
		// Reuse needs both a downloaded entry and an existing file; a missing file, or overwrite
		// set to true, leads to a new download.
		if ( !overwrite && cache.isDownloaded(fromUri) ) {
				String toPath = cache.getFilePath(fromUri);
				if ( new File(toPath).exists() ) {
					cache.setStatus(fromUri, CacheState.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.garvalix.mp3.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", fromUri);
					alreadyInCacheIntent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", toPath);
					alreadyInCacheIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", autoplay);
					sendBroadcast(alreadyInCacheIntent);
					return true;
				}
		}
		
		// Checked after the cache lookup so cached items are still served offline.
		if ( !NetworkStatus.isNetworkAvailable() ) {
			return false;
		}
		
		cache.setStatus(fromUri, CacheState.QUEUED);
		// Makes sure the cache directory exists before the downloader writes into it.
		new File(cache.getCacheDirPath()).mkdirs();
		// Each download gets a newly generated path, stored on the entry before the worker starts.
		String toPath = cache.generateFilePath(fromUri);
		cache.setFilePath(fromUri, toPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);		
		downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.TO_PATH", cache.getFilePath(fromUri));
		downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", autoplay);
		downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.OVERWRITE", false);
		// Reject HTML responses
		ArrayList<String> forbidden = new ArrayList<String>();
		forbidden.add("text/html");
		downloadIntent.putStringArrayListExtra("com.garvalix.mp3.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
		startService(downloadIntent);
		
		return true;
	}
	
	/**
	 * Returns true for any downloaded entry, even when its path is empty or the file is already
	 * gone. Returns false when the URL is empty, the item is not downloaded, or NetworkStatus
	 * reports no network.
	 */
	public final boolean deleteItem(String url) {
		if ( cache == null || url == null || url.length() <= 0 || !NetworkStatus.isNetworkAvailable() ) return false;
			
		if (cache.isDownloaded(url)) {
			String filename = cache.getFilePath(url);
			if (filename != null && filename.length() > 0) {
			  	if (new File(filename).exists()) {
			  		DeleteCallback callback = new DeleteCallback(this, url, filename);
			  		FileDeleteTask task = new FileDeleteTask(callback);
			  		// The delete runs as a FileDeleteTask; DeleteCallback receives the URL and
			  		// path once it finishes.
			  		task.execute(filename);
			  	}
			  	else {
			  		// The file is already gone, so the entry is marked unplayable and READY
			  		// without starting a task.
			  		cache.setPlayable(url, false);
					cache.setStatus(url, CacheState.READY);
		  		}
			}
			return true;
	  	}
	  	return false;
	}
	
	@Override
	public final boolean containsItem(String url) {
		// Returns false once onDestroy has cleared the cache.
		return cache != null ? cache.containsItem(url) : false;	
	}
	
	@Override
	public final boolean isDownloaded(String url) {
	    return cache != null ? cache.isDownloaded(url) : false;			
	}
	
	@Override
	public final CacheState getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";	    
	}

	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}
	
	@Override
	public final String generateFilePath(String uri) {
		return cache != null ? cache.generateFilePath(uri) : "";
	}

	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}


	/**
	 * @return the cacheDir
	 */
	@Override
	public final String getCacheDirPath() {
		return  cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setListener(CacheChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String url, int p) {
		if (cache != null) cache.setProgress(url, p);
	}

	@Override
	public final void setProgressState(String url, int p, CacheState state) {
		if (cache != null) cache.setProgressState(url, p, state);
	}

	@Override
	public final void setStatus(String url, CacheState state) {
		if (cache != null) cache.setStatus(url, state);
	}

	@Override
	public final void setFilePath(String url, String path) {
		if (cache != null) cache.setFilePath(url, path);
	}

	@Override
	public final void setPlayable(String url, boolean playable) {
		if (cache != null) cache.setPlayable(url, playable);
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a cancel intent sent to FileDownloader; for
	 * any other status nothing is sent.
	 */
	public final void cancelDownload(String item) {
		if ( this.cache != null && item != null && item.length() > 0 ) {
			CacheState status = this.cache.getStatus(item);
			if ( status == CacheState.QUEUED ) {
			}
			else 
			if ( status == CacheState.DOWNLOADING ) {
				Intent cancelIntent = new Intent("com.garvalix.mp3.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item);
				startService(cancelIntent);
			} 
		}		
	}

}
