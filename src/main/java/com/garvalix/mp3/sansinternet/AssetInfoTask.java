package com.garvalix.mp3.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, opened by the screen, for the track info
 * dialog. The descriptor is closed when done.
 */
public class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener2 listener;

    public AssetInfoTask(TrackInfoListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Not a readable media file.
            return null;
        } finally {
            LocalInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
