/*
 * Turns the audio service's broadcasts into updates on the Audio68894 screen. State changes set
 * the play and pause buttons, the blinking loading indicator, the seek bar and the current time.
 * Position broadcasts move the seek bar, and now-playing and error broadcasts set the track title.
 * Nothing is updated unless the activity's playlist is the one the service holds, so broadcasts
 * about another playlist leave this screen alone. The receiver reads and writes the activity's
 * package-visible fields directly; the activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Class to receive messages from the {@link AudioService}.
 */
public class Audio68894$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and service reference every branch updates; set once by the constructor
     * and never null-checked, so it must not be null.
     */
    final Audio68894 activity;

    public Audio68894$AudioServiceReceiver(Audio68894 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or holds another playlist; in
        // those cases every action, including errors, is ignored.
        if (activity.isPlayingPlaylist()) {
            if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
                int playerType = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

                // See what type of player state changed
                PlayerState playerState = PlayerState.valueOf(stateName);
                // valueOf needs the extra to hold the exact name of a PlayerState constant; a
                // missing or unknown name throws before any view is touched.
                switch (playerState) {
                // A new track is starting: the title is taken from the service, pause is shown,
                // and the time restarts at 0:00 because the track has no position yet.
                case Preparing:
                    // Use the service's track title
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    // Update music buttons state
                    activity.updatePlayPauseButtons(true);

                    // Stop the indicator and show the current time
                    if (activity.loadingIndicator != null && activity.timeCurrent != null) {
                        // Both views must exist; the blinking is stopped first and the time view
                        // is then forced visible, so the current time stays on screen.
                        activity.loadingIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }

                    // Reset the time to zero
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");

                    break;

                // Passing false shows the play button; the seek bar and time keep their last
                // values, and the blinking indicator marks the pause.
                case Paused:
                    // Update music buttons state
                    activity.updatePlayPauseButtons(false);

                    // Start the indicator
                    if (activity.loadingIndicator != null) {
                        activity.loadingIndicator.startBlinking(); 
                    }
                    break;

                // updateSeekBar reloads duration and position from the service and, while playing,
                // schedules its own next refresh, so no position is reset here.
                case Playing:
                    // Update SeekBar
                    activity.updateSeekBar();

                    // Update music buttons state
                    activity.updatePlayPauseButtons(true);

                    // Stop the indicator and show the current time
                    if (activity.loadingIndicator != null && activity.timeCurrent != null) {
                        activity.loadingIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }

                    break;

                case Stopped:
                    if (activity.seekBar == null) {
                        // onStop clears the seek bar field, so it is looked up again before being
                        // reset to zero.
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }

                    // Reset the time to zero
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");

                    // Update music buttons state
                    activity.updatePlayPauseButtons(false);

                    // Stop the indicator and show the current time
                    if (activity.loadingIndicator != null && activity.timeCurrent != null) {
                        activity.loadingIndicator.stopBlinking();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }

                    // Clear the status text unless it shows no track
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        // The no-track message is kept after a stop; any other title is blanked.
                        activity.setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Update view, if possible
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                // Redraws the rows after every state change so each row can reflect the new player
                // state; the adapter is null until the list is set up.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the position
                if (activity.seekBar != null) {
                    // The position is in the same units as the seek bar's max, which updateSeekBar
                    // takes from the service duration; a missing extra gives 0.
                    int position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update now playing text on status text
                String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Use default text
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    // While the service is stopped a real title becomes empty, unless the status
                    // already shows the no-track message, in which case the broadcast text is used
                    // as it came.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                // Set status text
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {
                // Show the error message as status text
                String statusText = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (statusText != null) {
                    activity.setTrackTitle(statusText);
                }
            }
        }
    }
}
