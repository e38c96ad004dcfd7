/*
 * Turns the audio service's broadcasts into updates on the player activity. State changes switch
 * the play and pause buttons, the seek bar, the time blinking and the title. Position broadcasts
 * move the seek bar, now-playing text sets the title, and error broadcasts show their message.
 * Everything is skipped unless isPlaybackActive holds, so broadcasts about a playlist other than
 * the one this screen shows leave it unchanged. The activity creates and registers this receiver
 * in onStart and unregisters it in onStop, and the receiver works only through the activity's
 * package-visible fields and methods.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Updates the state of the button when intents arrive from the service. */
public class Audio71481$AudioServiceReceiver extends BroadcastReceiver {
    final Audio71481 activity;

    public Audio71481$AudioServiceReceiver(Audio71481 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlaybackActive also needs audioService to be set, so broadcasts that arrive before it
        // is set are dropped.
        if (activity.isPlaybackActive()) {
            if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra(
                        "com.garvalix.mp3.sansinternet.extra.STATE");
                intent.getIntExtra(
                        "com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
                // throws on null or an unknown name, and nothing here catches it.
                PlayerState playerState = PlayerState.valueOf(currentState);
                switch (playerState) {
                    // A track is starting: show its title, show pause, stop blinking and put the
                    // seek bar and time back to zero until position broadcasts arrive.
                    case Preparing :
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;

                    case Stopped :
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();

                        // A title that already reads as the no-track string is kept; any other
                        // title is blanked once playback stops.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing :
                        // updateSeekBar also schedules the once-a-second progress updater while
                        // the service reports playing, so the bar keeps moving after this
                        // broadcast.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    case Paused :
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;

                    default :
                        break;
                }
                // The rows are redrawn after every state change so they are rebuilt from the
                // changed playlist state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position uses the same scale as the seek bar maximum, which
                    // updateSeekBar takes from the service duration; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string.
                if (trackTitle != null && trackTitle.length() != 0) {
                    // Once playback has stopped, the current track is no longer shown.
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = activity.getString(R.string.no_track);
                }

                activity.setTrackTitle(trackTitle);
            } else if (!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, so TRACK_CHANGED, though registered, changes
                // nothing here; a null message leaves the current title in place.
                String message = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");

                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
