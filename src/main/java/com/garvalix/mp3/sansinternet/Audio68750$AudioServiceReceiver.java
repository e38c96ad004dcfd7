/*
 * Relays playback broadcasts from the audio service into the Audio68750 player screen. onReceive
 * acts only while the activity's playlist is the one the service is playing, then branches on the
 * action. State changes switch the play and pause buttons, seek bar, blinking time and title, and
 * position changes move the seek bar and time text. Now-playing text changes set the title, and
 * errors show their message as the title. Audio68750.onStart builds and registers the receiver
 * with the activity, and onStop unregisters it.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68750$AudioServiceReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts are dropped unless the service plays this activity's playlist, so another
        // list's events don't touch these controls; isPlayingPlaylist is false while audioService
        // is null.
        if(activity.isPlayingPlaylist())
        {
            if("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateString = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
                intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                // The extra holds the name of a PlayerState constant; states without a case change
                // nothing here but still cause the list redraw below.
                switch(PlayerState.valueOf(playerStateString))
                {
                case Preparing:
                    if(activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    // A new track is starting: show the pause button, stop the paused blink and
                    // put the bar and elapsed time back to zero before positions arrive.
                    Audio68750.showPlaying(activity, true);
                    Audio68750.stopBlinking(activity);
                    if(activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;

                case Stopped:
                    Audio68750.resetSeekBar(activity);
                    Audio68750.showPlaying(activity, false);
                    Audio68750.stopBlinking(activity);
                    // The title is blanked on stop only when statusText is set and isn't already
                    // the no-track text.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                case Playing:
                    Audio68750.debugSeekBar();
                    // updateSeekBar re-reads duration and position from the service and schedules
                    // the periodic progress update while playing.
                    activity.updateSeekBar();
                    Audio68750.showPlaying(activity, true);
                    Audio68750.stopBlinking(activity);
                    break;

                case Paused:
                    Audio68750.showPlaying(activity, false);
                    Audio68750.startBlinking(activity);
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so the list shows the new player
                // state.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                {
                    baseadapter.notifyDataSetChanged();
                }
            } else
            if("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(Audio68750.formatTime(seekPosition));
                } else
                {
                    Audio68750.debugPosition();
                }
            } else
            if("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Audio68750.debugNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string; the blanking below also needs
                // statusText set and different from that string.
                if(nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Keep the title cleared while the service is stopped.
                    if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }

                activity.setTrackTitle(nowPlayingText);
            } else
            if(!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action) && "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
                if(message != null)
                {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    final Audio68750 activity;

    public Audio68750$AudioServiceReceiver(Audio68750 audio68750)
    {
        super();
        activity = audio68750;
    }
}
