/*
 * Turns audio service broadcasts into updates on the owning Audio68725 screen. Every broadcast is
 * dropped unless the activity's playlist is the one the service currently holds. A state change
 * sets the title, the play and pause buttons, the blinking of the current time and the seek bar,
 * then redraws the list rows. A position change moves the seek bar and the current time, a
 * now-playing text change sets the title, and an error puts its message in the title.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68725$AudioServiceReceiver extends BroadcastReceiver
{

    final Audio68725 activity;

    public Audio68725$AudioServiceReceiver(Audio68725 audio)
    {
        super();
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Checked before the action is looked at, so error and position broadcasts are ignored too
        // while another playlist is playing.
        if (activity.isPlayingPlaylist() == false)
        {
            return;
        }
        else if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED"
                .equals(action))
        {
            final String state = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
            intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
            // A missing STATE extra, or a name that is not a PlayerState constant, makes valueOf
            // throw, which escapes onReceive.
            PlayerState playerState = PlayerState.valueOf(state);

            switch (playerState)
            {
                case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setTimeCurrent("0:00");
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    // The title is cleared only when it is not already the no_track text, so that
                    // message stays visible after a stop.
                    if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
                        activity.setTrackTitle("");
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlinking();
                    break;
                default:
                    break;
            }
            // Runs after every state change, including states with no case above, so the rows
            // redraw for the new state.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED"
                .equals(action))
        {
            if (activity.seekBar != null)
            {
                // Defaults to 0 when the extra is missing; the same value sets the bar and,
                // formatted by TimeFormatter, the current time label.
                int position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setTimeCurrent(TimeFormatter.format(position));
            }
        }
        else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action))
        {
            String status = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
            // A missing or empty text falls back to the no_track string.
            if ((null == status) || (0 == status.length()))
            {
                status = activity.getString(R.string.no_track);
            }
            else
            {
                // A non-empty text is replaced by an empty title while the service is stopped and
                // the title is not no_track, matching what the Stopped case does.
                if ((activity.audioService != null) &&
                        (activity.audioService.getState() == PlayerState.Stopped) &&
                        (activity.statusText != null) &&
                        (activity.statusText.equals(activity.getString(R.string.no_track)) == false)
                )
                    status = "";
            }
            activity.setTrackTitle(status);
        }
        else if (!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                && "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action))
        {
            // TRACK_CHANGED matches none of the branches and changes nothing; for ERROR, a missing
            // message leaves the title as it was.
            String status = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
            if (status != null)
                activity.setTrackTitle(status);
        }
    }
}
