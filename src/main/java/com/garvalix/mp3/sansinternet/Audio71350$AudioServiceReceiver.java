/*
 * Updates the owning activity's playback controls from audio service broadcasts, but only while
 * isPlayingPlaylist() reports that the service is playing this activity's playlist; broadcasts for
 * any other playlist are dropped. State changes switch the play and pause buttons, reset or
 * refresh the seek bar and time text, start or stop the blinking time indicator, and then redraw
 * the list so row state follows. Position changes move the seek bar, and now-playing text and
 * error messages go into the track title. The receiver reads and writes the activity's
 * package-private fields directly, so it only works with the activity it was built with, which
 * registers it in onStart and unregisters it in onStop.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * The Intent filter for this broadcast receiver looks for AudioService state,
 * track, position, and error change events.
 */
public class Audio71350$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose fields and views this receiver updates; fixed at construction, so one
     * receiver serves exactly one activity instance.
     */
    final Audio71350 activity;

    public Audio71350$AudioServiceReceiver(Audio71350 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        // The guard covers every action below, so events from another playlist leave this screen's
        // seek bar, buttons and title untouched.
        if (activity.isPlayingPlaylist())
        {
            if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateValue = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");

                intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact enum name; a missing extra throws NullPointerException
                // and an unknown name throws IllegalArgumentException, and neither is caught here.
                final PlayerState state = PlayerState.valueOf(stateValue);

                switch (state)
                {
                    // updateSeekBar reads position and duration from the service and, while
                    // playing, schedules the periodic seek bar updates; updatePlayButtons(true)
                    // then swaps the play button for pause.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayButtons(true);
                        if (activity.progressIndicator != null &&
                                activity.currentTimeView != null)
                        {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A new track is being prepared, so its title is shown at once and the seek
                    // bar and current time are reset to the start before any position events
                    // arrive.
                    case Preparing:
                        if (activity.audioService != null)
                            activity.setTrackTitle(
                                    activity.audioService.getNowPlayingText());
                        activity.updatePlayButtons(true);
                        if (activity.progressIndicator != null &&
                                activity.currentTimeView != null)
                        {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;

                    // Paused keeps the last position on screen; only the time indicator starts
                    // blinking to mark the pause.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.progressIndicator != null)
                            activity.progressIndicator.startBlinking();
                        break;

                    // The seek bar field is cleared in onStop, so it is looked up again here
                    // before being reset to 0.
                    case Stopped:
                        if (activity.seekBar == null)
                        {
                            activity.seekBar =
                                    (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        if (activity.progressIndicator != null &&
                                activity.currentTimeView != null)
                        {
                            activity.progressIndicator.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it shows something other than the
                        // no-track text: after stopping a song the title becomes empty, while a
                        // title already showing the no-track text is left as it is.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redrawing the rows after any state change lets the adapter show the new playing
                // state on the current track's row.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();

                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar the position event is ignored, including the time text.
                if (activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(
                                TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the no-track string, so the title is
                // never left blank by this event alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a real track name is replaced by an empty
                    // title, as in the Stopped case, unless the title currently shows the no-track
                    // text.
                    if (activity.audioService != null &&
                            activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place.
                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
