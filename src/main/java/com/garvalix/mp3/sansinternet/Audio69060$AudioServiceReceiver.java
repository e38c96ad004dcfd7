/*
 * Turns playback broadcasts from the audio service into updates of the Audio69060 control panel.
 * The activity given to the constructor is kept for the receiver's lifetime, and all UI work goes
 * through its fields and helpers. Every broadcast is ignored unless the activity's playlist is the
 * one the service is playing, so events about another playlist never touch this screen. State
 * changes drive the play/pause buttons, the blinking indicator, the seek bar and a list redraw.
 * Position, now-playing text and error broadcasts update the seek bar and current time, or the
 * title line.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio69060$AudioServiceReceiver extends BroadcastReceiver {

    final Audio69060 activity;

    public Audio69060$AudioServiceReceiver(Audio69060 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BaseAdapter adapter;

        // isPlayingPlaylist needs both a bound service and a loaded playlist, so broadcasts that
        // arrive before the service connection fills audioService also stop here.
        boolean playingAudioPlaylist = activity.isPlayingPlaylist();
        if (!playingAudioPlaylist) 
            return;

        /** Check the player state. */
        if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action)) {

            String playerStateName = 
                intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
            intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

            // Enum valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the extra is missing, so the sender must always include a
            // valid PlayerState name.
            PlayerState playerState = PlayerState.valueOf(playerStateName);
            switch (playerState) {
            case Preparing:
                /** Set the initial control panel values. */
                if (activity.audioService != null) 
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                // Preparing counts as playing for the buttons: pause is shown and play hidden, and
                // the blinking indicator is stopped before the seek bar and time are zeroed.
                activity.updatePlayPauseButtons(true);
                activity.stopLoadingIndicator();

                /** Initialize the seek bar and current time. */
                if (activity.seekBar != null)
                    activity.seekBar.setProgress(0);
                activity.setCurrentTime("0:00");
                break;
            case Stopped:
                /** Initialize the current time and seek bar. */
                activity.resetSeekBar();
                activity.updatePlayPauseButtons(false);
                activity.stopLoadingIndicator();
                // A stop blanks the title only when it shows something other than the no-track
                // text, so the no-track message stays in place after a stop.
                if (activity.statusText != null && 
                        !activity.statusText.equals(activity.getString(R.string.no_track)))
                    activity.setTrackTitle("");
                break;
            case Playing:
                activity.updateSeekBar();
                activity.updatePlayPauseButtons(true);
                activity.stopLoadingIndicator();
                break;
            case Paused:
                activity.updatePlayPauseButtons(false);
                // Paused shows the play button and starts the blinking indicator. The Preparing,
                // Playing and Stopped branches end it again through stopLoadingIndicator.
                activity.startLoadingIndicator();
                break;
            default:
                break;
            }
            // The list is redrawn after every state change so its rows are rebuilt against the new
            // player state. A screen with no adapter yet skips the redraw.
            adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {

            if (activity.seekBar != null) {
                int position = intent.getIntExtra(
                    "com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                // The position uses the same scale as the seek bar maximum that updateSeekBar
                // takes from the service duration, and it defaults to 0 when the extra is absent.
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position));
            }
        }
        /** Else if the now playing text changed. */
          else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra(
                "com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
            // Missing or empty text becomes the no-track string. While the service is missing or
            // not stopped, the text is shown as sent. Once stopped, any title other than no-track
            // is blanked, matching the Stopped branch above.
            if (title == null || title.length() == 0) {
                title = activity.getString(R.string.no_track);
            } else if (activity.audioService == null || 
                    activity.audioService.getState() != PlayerState.Stopped) {
            } else if (activity.statusText != null &&
                    !activity.statusText.equals(activity.getString(R.string.no_track))) {
                title = "";
            }
            activity.setTrackTitle(title);
        } else if ("com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {

            String msg = 
                    intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title in place.
            if (msg != null)
                activity.setTrackTitle(msg);
        }
    }
}
