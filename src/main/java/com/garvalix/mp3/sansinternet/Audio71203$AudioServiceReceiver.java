/*
 * Turns playback-service broadcasts into screen updates on the Audio71203 activity it is built
 * with. Nothing happens unless the service holds the activity's own playlist. A state change sets
 * the play/pause buttons, the paused-time blink and the seek bar. A position change moves the seek
 * bar and the current-time text. A now-playing change sets the title line, and an error message
 * replaces it. Audio71203.onStart creates and registers this receiver, and onStop unregisters it.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio71203$AudioServiceReceiver
  extends BroadcastReceiver
{
  final Audio71203 activity;
  
  public Audio71203$AudioServiceReceiver(Audio71203 audio)
  {
    activity = audio;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // isPlayingPlaylist is true only while the service holds this activity's playlist, so
    // broadcasts about another playlist leave this screen unchanged.
    if (activity.isPlayingPlaylist()) {
      if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
        intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or names no PlayerState constant, so the
        // sender must always include a valid name.
        switch (PlayerState.valueOf(stateName)) {
        
        case Preparing:
          if (activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          // Passing true asks for the pause button, but updatePlayPauseButtons shows it only if
          // the service still holds this playlist.
          Audio71203.showPlayPause(activity, true);
          Audio71203.stopTimeBlink(activity);
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTime("0:00");
          break;
        
        case Stopped:
          Audio71203.resetSeekBar(activity);
          Audio71203.showPlayPause(activity, false);
          Audio71203.stopTimeBlink(activity);
          if (activity.statusText != null)
          {
            // On stop the title is blanked, except when it already shows the no_track text, which
            // stays.
            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }
          }
          break;
        
        case Playing:
          activity.refreshSeekBar();
          Audio71203.showPlayPause(activity, true);
          Audio71203.stopTimeBlink(activity);
          break;
        
        case Paused:
          Audio71203.showPlayPause(activity, false);
          Audio71203.startTimeBlink(activity);
          break;
        
        default:
          break;
        }
        // After any state change the list is redrawn so its rows reflect the new player state.
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      
      else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
        if (activity.seekBar != null)
        {
          int position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTime(Audio71203.formatTime(position));
        }
      }
      else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText= intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
        String newTitle;
        // A null or empty text falls back to the no_track string.
        boolean hasValidMessage = (nowPlayingText != null) && (nowPlayingText.length() != 0);
        if (hasValidMessage) {
          newTitle = nowPlayingText;
          // While the service is stopped, new text is not shown: the title is blanked, unless it
          // already reads no_track.
          if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null))
          {
            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
              newTitle = "";
            }
          }
        }
        else {
          newTitle = activity.getString(R.string.no_track);
        }
        activity.setTrackTitle(newTitle);
      }
      else if (!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)
          && "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED is received but ignored; only an ERROR broadcast with a non-null message
        // replaces the title.
        String errorMsg = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          activity.setTrackTitle(errorMsg);
        }
      }
    }
  }
}
