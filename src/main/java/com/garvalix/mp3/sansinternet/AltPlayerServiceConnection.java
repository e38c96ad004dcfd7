package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
    final AltPlayerActivity activity;

    AltPlayerServiceConnection(AltPlayerActivity activity) {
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
        AltPlayerActivity.refreshState();
        if (activity.audioService.getState() == PlayerState.Paused) {
            AltPlayerActivity.resumePlaybackUi(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // If the service has no tracks, it takes this activity's playlist. The saved index is
            // applied after prepare().
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.prepare();
                activity.audioService.setCurrentIndex(AltPlayerActivity.getSavedIndex());
            } else {
                // If the service holds a different playlist, the service's list wins and the
                // adapter is repointed.
                if (activity.playlist.differsFrom(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.prepare();
                    activity.audioService.setCurrentIndex(AltPlayerActivity.getSavedIndex());
                    AltPlayerActivity.getSavedIndex();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.updatePlaylist(playlist);
                    }
                }
            }
            AltPlayerActivity.getSavedIndex();
            // Selection and scroll are restored only when a restore was requested.
            if (activity.pendingSelectionRestore) {
                AltPlayerActivity.restoreSelection(activity);
                AltPlayerActivity.restoreScrollPosition(activity);
            }
        }
        // Runs even without a playlist, so the controls match the new binding.
        AltPlayerActivity.updateControls(activity);
    }
}
