package com.garvalix.mp3.sansinternet;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache: URI to CacheItem, with the directory the files are downloaded into. It travels
 * between AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable; the listener
 * stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** A cache with no entries; no listener is ever attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private String cacheDir;
    private HashMap<String, CacheItem> items;
    private CacheChangeListener listener;

    /** An empty cache whose files go to the app's directory on external storage. */
    public AudioCacheMap() {
        this(Environment.getExternalStorageDirectory() + "/Android/data/com.garvalix.mp3.sansinternet/cache",
                new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(String cacheDir, HashMap<String, CacheItem> items) {
        this.cacheDir = cacheDir;
        this.items = items;
    }

    /** The entry for this URI, added in state NONE when there is none yet. */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public boolean containsItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(String url) {
        return getItem(url).isCached();
    }

    @Override
    public CacheState getStatus(String url) {
        return getItem(url).getState();
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(String url) {
        return getItem(url).fileName;
    }

    /** The time of the call and the last segment of the URI, in the cache directory. */
    @Override
    public String generateFilePath(String uri) {
        String name = System.currentTimeMillis() + "_" + uri.substring(uri.lastIndexOf('/') + 1);
        return new File(cacheDir, name).getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(CacheChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressState(String url, int progress, CacheState state) {
        setProgress(url, progress);
        setStatus(url, state);
    }

    /** The listener hears of the change only when the state differs from the one held. */
    @Override
    public void setStatus(String url, CacheState state) {
        CacheItem item = entry(url);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStatusChange(url, state);
            }
        }
    }

    @Override
    public void setFilePath(String url, String path) {
        CacheItem item = entry(url);
        item.filePath = path;
        item.fileName = new File(path).getName();
    }

    @Override
    public void setPlayable(String url, boolean playable) {
        entry(url).playable = playable;
    }

    /** Writes the directory and the entries as AudioCacheSaver stores them. */
    void writeTo(ObjectOutputStream out) throws IOException {
        out.writeUTF(cacheDir);
        out.writeObject(items);
    }

    /** Reads back what writeTo wrote. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String cacheDir = in.readUTF();
        return new AudioCacheMap(cacheDir, (HashMap<String, CacheItem>) in.readObject());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDir);
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            String cacheDir = source.readString();
            return new AudioCacheMap(cacheDir, (HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
