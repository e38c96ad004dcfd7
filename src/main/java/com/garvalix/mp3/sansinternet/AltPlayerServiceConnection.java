package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
    final Audio71044 activity;

    AltPlayerServiceConnection(Audio71044 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag drops. audioService keeps its last reference.
        activity.serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Runs on the main thread once binding completes. The binder must be a ServiceBinder
        // wrapping an AudioService.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.pauseProgressIndicator();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // If the service has no tracks, it takes this activity's playlist. The
            // resume flag is applied after syncPlaylist().
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio71044.isFirstRun);
            } else {
                // If the service holds a playlist with the same tracks, the service's list wins
                // and the adapter is repointed. Another playlist is left alone.
                if (activity.playlist.hasSameItems(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(Audio71044.isFirstRun);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }
            // Track 0 starts only when a start was requested, as in onResume.
            if (activity.pendingSelectionRestore) {
                activity.playTrack(0);
                activity.pendingSelectionRestore = false;
            }
        }
        // Runs even without a playlist, so the controls match the new binding.
        activity.refreshModeIndicators();
    }
}
