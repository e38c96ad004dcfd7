package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
    final Audio71481 activity;

    PlayerServiceConnection3(Audio71481 activity) {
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
            activity.startTimeBlink();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // If the service has no tracks, it takes this activity's playlist. The
            // auto-resume flag is set after syncPlaylist().
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.syncPlaylist();
                activity.audioService.setAutoResume(Audio71481.enabled);
            } else {
                // If the service already has a playlist with the same tracks, the service's list
                // wins and the adapter is pointed at it. Another playlist is left alone.
                if (activity.playlist.hasSameItems(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.syncPlaylist();
                    activity.audioService.setAutoResume(Audio71481.enabled);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }
            // Track 0 starts only when a start was requested, as in onResume.
            if (activity.autoPlayPending) {
                activity.playTrack(0);
                activity.autoPlayPending = false;
            }
        }
        // Runs even without a playlist, so the controls reflect the new binding.
        activity.updateModeIndicators();
    }
}
