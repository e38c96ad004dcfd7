/*
 * Connects Audio71203 to the playback service once bound. It stores the service, refreshes the
 * seek bar and starts the time blink when the player is paused. It then reconciles the activity's
 * playlist with the service's and plays the first track if a restore is pending. Indicators are
 * updated last, whatever happened before.
 */
package com.garvalix.mp3.sansinternet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
    final Audio71203 audio;

    PlaybackServiceConnection(Audio71203 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName comp, IBinder service)
    {
        final ServiceBinder binder = (ServiceBinder) service;
        audio.audioService = (AudioService) binder.getService();
        audio.serviceBound = true;
        audio.refreshSeekBar();
        // Update play/pause state
        final boolean justLoaded = audio.audioService.getState() == PlayerState.Paused;
        if (justLoaded) {
            Audio71203.startTimeBlink(audio);
        }
        if (audio.playlist != null && audio.audioService != null) {
            // Update current playlist to track what is being played
            final Playlist setPlaylist = audio.audioService.getPlaylist();
            // With no playlist, or an empty one, in the service, the activity's playlist is handed
            // over and synced.
            if (setPlaylist == null || setPlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.syncPlaylist();
                audio.audioService.setAutoResume(Audio71203.debugLogging);
            } else {
                // When both lists hold the same items, the activity and its adapter adopt the
                // service's instance so all share one object. Differing lists are left alone.
                if (audio.playlist.hasSameItems(setPlaylist)) {
                    audio.playlist = setPlaylist;
                    audio.audioService.syncPlaylist();
                    audio.audioService.setAutoResume(Audio71203.debugLogging);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(setPlaylist);
                    }
                }
            }
            // Cleared right after playFirstTrack so the restore fires once. It is reached only
            // when the activity has a playlist.
            if (audio.restorePending) {
                Audio71203.playFirstTrack(audio);
                audio.restorePending = false;
            }
        }
        Audio71203.updateIndicators(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
        // Only the flag is cleared; audioService keeps its reference.
        audio.serviceBound = false;
    }
}
