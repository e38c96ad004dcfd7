package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of Audio68894 to the {@link AudioService}. On connect it hands the service the
 * screen's playlist, or adopts the service's one when they differ, and syncs the controls.
 */
final class SimpleAudioServiceConnection implements ServiceConnection {
    final Audio68894 activity;

    SimpleAudioServiceConnection(Audio68894 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag drops. audioService keeps its last reference.
        activity.serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.loadingIndicator.startBlinking();
        }
        if (activity.playlist != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // If the service has no tracks, it takes this activity's playlist
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio68894.initialized);
            } else if (activity.playlist.hasSameItems(playlist)) {
                // A service list with the same tracks wins and the adapter is pointed at it
                activity.playlist = playlist;
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio68894.initialized);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Start the first track only when a sync was requested
            if (activity.needsSelectionSync) {
                activity.playTrack(0);
                activity.needsSelectionSync = false;
            }
        }
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
}
