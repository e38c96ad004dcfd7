/*
 * Turns the player service's broadcasts into updates of the Audio71044 screen passed to its
 * constructor, and does nothing while the service holds a different playlist. State changes set
 * the buttons, seek bar, time label and blinking, then redraw the list. Position changes move the
 * seek bar and time. Now-playing text changes set the title, and errors show their message as the
 * title.
 */
package com.garvalix.mp3.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio71044$AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts that arrive while the service holds another playlist are dropped before the
		// action is checked.
		if (activity.isPlayingPlaylist() == false) {
			return;
		}

		if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = 
					intent
							.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
			intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

			// valueOf throws if the state extra is missing or names no PlayerState constant.
			PlayerState state = 
					PlayerState
							.valueOf(stateString);
			switch (state) {
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService
							.getNowPlayingText());
				}

				activity.updatePlayPauseButtons(true);

				activity.resetProgressIndicator();

				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				break;

			// Stopping clears the title unless it already shows the no_track text.
			case Stopped:
				activity.resetSeekBar();

				activity.updatePlayPauseButtons(false);

				activity.resetProgressIndicator();

				if (activity.statusText != null
						&& activity.statusText
								.equals(activity.getString(R.string.no_track)) == false) {
					activity.setTrackTitle("");
				}
				break;

			case Playing:
				activity.updateSeekBar();

				activity.updatePlayPauseButtons(true);

				activity.resetProgressIndicator();
				break;

			// Paused keeps the seek bar where it is and starts the time label blinking.
			case Paused:
				activity.updatePlayPauseButtons(false);

				activity.pauseProgressIndicator();
				break;

			default:
				break;
			}

			// Every state change redraws the list rows, whichever state arrived.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				int position = 
						intent
								.getIntExtra(
										"com.garvalix.mp3.sansinternet.extra.SEEK_POSITION",
										0);
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			}
		} else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String newText = 
					intent
							.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
			// An empty or missing text becomes the no_track string. A real text is blanked when
			// the service is stopped and the title does not already show no_track.
			if (newText == null || newText.length() == 0) {
				newText = activity.getString(R.string.no_track);
			} else if (activity.audioService != null) {
				if (activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& activity.statusText
								.equals(activity.getString(R.string.no_track)) == false) {
					newText = "";
				}
			}

			activity.setTrackTitle(newText);
		} else if (!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)
				&& "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {
			// TRACK_CHANGED is excluded by the condition above, so only ERROR reaches here; a null
			// message leaves the title as it was.
			String errorMessage = 
					intent
							.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
			if (errorMessage != null) {
				activity.setTrackTitle(errorMessage);
			}
		}
	}

	final Audio71044 activity;

	public Audio71044$AudioServiceReceiver(Audio71044 activity) {
		this.activity = activity;
	}
}
