/*
 * Plays a playlist of audio tracks through a bound AudioService and shows it in a list with play,
 * pause, previous, next, shuffle, repeat and a seek bar. onCreate builds the playlist directly
 * from resource arrays, or, for an expandable playlist, asks Audio68750_PlaylistManager to load or
 * expand it. Manager results arrive through Audio68750$PlaylistManagerReceiver and playback events
 * through Audio68750$AudioServiceReceiver, both registered in onStart and released in onStop
 * together with the service bindings. syncServicePlaylist and playTrack hand the activity's
 * playlist to the service, and isPlayingPlaylist decides whether controls drive the service or
 * only move the local selection. Repeat and shuffle modes live in shared preferences, while the
 * track info dialog, list position and status text are saved across restarts.
 */
package com.garvalix.mp3.sansinternet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio68750 extends SherlockListActivity implements View.OnClickListener {
	static boolean sFirstLaunch = true;
	private static ActionBarStyler themer = new ActionBarStyler();
	/**
	 * Created and registered in onStart only while null; onStop unregisters it and sets it back to
	 * null.
	 */
	private Audio68750$PlaylistManagerReceiver playlistReceiver;
	private CacheStatusRefreshTask fetchTask;
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	// Variables for restoring the track info dialog after a configuration
	// change.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoLabel;
	String trackInfoDescription;

	/**
	 * The track we're getting info for now.
	 */
	AudioItem currentItem;

	/**
	 * A task for getting more track info.
	 */
	LoadTask infoTask;

	/**
	 * The last HTML for which no track info was found. Only fetch again if
	 * the HTML changes.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes from the playlist manager; gates the reload in onRestart and the
	 * save in onStop, and survives recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList starts track 0 if the service is stopped, or paused on
	 * another playlist, and then clears the flag.
	 */
	boolean refreshPending;
	private boolean retainedConfig;
	private Parcelable mListState;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * shows the progress once it finds the item.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists,
	 * and it is saved in instance state.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indexes; at its default of 0, row 5 is playlist
	 * index 5.
	 */
	private int listOffset;
	/**
	 * The playlist shown in the list; the service may hold this same list or another one, which
	 * isPlayingPlaylist tells apart.
	 */
	Playlist playlist;
	AudioCacheStore pendingOperation;
	/**
	 * Looked up again on each updateSeekBar call and cleared in onStop.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The main text label of the UI.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; saved as StatusText and compared with the no-track string
	 * by the service receiver.
	 */
	String statusText;
	AudioService audioService;
	private Audio68750$AudioServiceReceiver audioReceiver;
	boolean cacheServiceBound;
	AudioCacheService cacheService;
	private Audio68750$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 until onCreate reads the theme id from ActivityHelper; it is also passed to getAppName
	 * for share text.
	 */
	int themeIndex = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Together with serviceBindRequested, keeps bindService for the player from being called again
	 * while a bind is outstanding; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	// Settings
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	/**
	 * Show the Share playlist item in the context menu
	 */
	private boolean shareEnabled = true;

	/**
	 * Show the Share action in the action bar
	 */
	private boolean shareActionEnabled = true;

	boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; background track info tasks post their results
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection playerConnection = new PlayerServiceConnection4(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);

	/*
	 * A ProgressIndicator helper for the paused state.
	 */
	ProgressIndicator loadingHelper = new ProgressIndicator(new BlinkIndicatorRunnableB(this));
	/**
	 * Posted by updateSeekBar with a one second delay while the service is playing.
	 */
	Runnable progressUpdater = new PlaybackProgressUpdater(this);

	/**
	 * Formats a time value with TimeFormatter; the service receiver uses it for the seek positions
	 * the service broadcasts.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Build the "listening to" text for a track.
	 */
	private String buildTrackLabel(AudioItem track) {
		String trackLabel;
		// The label is the title with any non-empty album, artist and year in brackets, then the
		// URI for remote tracks; without a title the URI alone is used. Example: title Song, album
		// A, no artist, year 1999 gives Song (A, 1999), which is then wrapped in the listening_to
		// string.
		if (track != null) {
			String str;
			trackLabel = track.getTitle();
			if (trackLabel != null && trackLabel.length() > 0) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				String album;
				String artist;
				String year;

				album = track.getAlbum();
				artist = track.getArtist();
				year = track.getYear();

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					str = trackLabel + " (";
					if (hasAlbum) {
						str += album;
						if (hasArtist) {
							str += ", " + artist;
						}
						if (hasYear) {
							str += ", " + year;
						}
					}
					else if (hasArtist) {
						str += artist;
						if (hasYear) {
							str += ", " + year;
						}
					}
					else if (hasYear) {
						str += year;
					}
					str += ")";
					trackLabel = str;
				}

				if (track.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += track.getUri();
				}
			}
			else {
				String trackUri = track.getUri();
				if (trackUri != null && trackUri.length() > 0) {
					trackLabel = track.getUri();
				}
				else {
					trackLabel = "";
				}
			}
		}
		else {
			trackLabel = "";
		}
		String statusLine = getString(R.string.listening_to, trackLabel);
		return statusLine;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone radio. The first failing check shows a toast; otherwise
	 * SetRingtoneService starts with the item, the playlist folder and the type. The type must be
	 * one of the three RingtoneManager types because getSoundTypeName throws for any other.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem sourceItem;
				if (playlist.isValidIndex(index)) {
					sourceItem = playlist.getItem(index);
				}
				else {
					sourceItem = null;
				}

				if (sourceItem != null) {
					if (sourceItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM",
								sourceItem);
						intent.putExtra(
								"com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// maxAgeMillisecs is sent to the manager with the playlist filename; onCreate passes 0
		// while a track info dialog is being restored and 24 hours (86,400,000 ms) otherwise.
		// Audio68750$PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
		// broadcasts.
		Intent loadIntent = new Intent(
				"com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.action.LOAD", null, this,
				Audio68750_PlaylistManager.class);
		loadIntent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
				"Audio68750_playlist.json");
		loadIntent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position written by saveListPosition, which is index 0 at offset 0 if nothing was
	 * saved.
	 */
	private void refreshList(ListView listView) {
		// Update the list display
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68750));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Track 0 starts only when the service is stopped, or paused on a different playlist,
			// so a paused track of this same playlist is left where it was.
			if (refreshPending && playlist != null && audioService != null) {
				boolean nowPlayingListIsCurrent = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| audioService.isPaused() && !nowPlayingListIsCurrent) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Static bridge so the receivers in this package can reach the private refreshList.
	 */
	static void updateList(Audio68750 activity, ListView listView) {
		activity.refreshList(listView);
	}

	static void fillTrackInfo(Audio68750 activity, AudioItem item,
			ShoutcastMetadata metadata) {
		// Metadata counts as absent when null or the very instance returned by
		// ShoutcastMetadata.empty(), compared by reference; then only the item title is used and
		// the label is blank.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty song title is placed under the station title after a blank line.
			if (metadata.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + newline + newline
						+ metadata.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			activity.trackInfoLabel = new StringBuilder()
					.append(metadata.getStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(newline)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoLabel = "";
		}
		// Artist, album and year are blanked in both branches, so onPrepareDialog hides those
		// sections for these items.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Posts LoadTask results to the main thread.
	 */
	private void postTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// infoTask and currentItem are cleared before posting, so a cancel or a new request after
		// this finds no task in flight.
		infoTask = null;
		currentItem = null;
		if (handler != null) {
			handler.post(new TrackLoadRunnable(this, item, metadata));
		}
	}

	/**
	 * Update the display of the Shuffle indicator.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Set the shuffle mode on the activity's and the service's playlists and
	 * remember it.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastString) {
		// The activity's playlist is shuffled first, and the service's playlist only when its
		// order differs from the activity's or the activity has none. Then the indicator is
		// updated, PLAYLIST_MODE is committed for getPlaylistMode, and a non-empty toastString is
		// shown; the options menu passes null to skip the toast.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// Don't shuffle the same playlist twice.
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Update the display of the Repeat indicator.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Set the repeat mode on the service and the playlist and remember it.
	 */
	private void setRepeatMode(RepeatMode mode, String toastString) {
		// Same sequence as setShuffleMode: service, playlist, indicator, then REPEAT_MODE
		// committed for getRepeatMode and an optional toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing is true and the service plays this activity's playlist;
		// play is shown otherwise. Both buttons are looked up lazily and cached.
		boolean isPlayingPlaylist = (playing && isPlayingPlaylist());

		// Update the play and pause buttons.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static boolean debugSeekBar() {
		return true;
	}

	static boolean isCached(Audio68750 activity, String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the cache service gives for that URI.
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * @return True if the given HTML differs from the last one that had no
	 *         track info.
	 */
	private boolean hasNewHtml(String url) {
		// A null URL counts as not new, so no remote lookup starts; onPrepareDialog passes the
		// item's URI.
		return url != null && !url.equals(lastBadHtml);
	}

	private void playTrack(int queueIndex) {
		// Selects queueIndex in the activity's playlist, hands the playlist to the service and
		// sends its play action with TRACK_INDEX. Nothing is sent when the adapter has no item at
		// that index or no service is bound.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(queueIndex);
		}

		if (getListAdapter().getItem(queueIndex) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", queueIndex);

			startService(intent);

			// Dropping trackTitleView makes the next setTrackTitle or updateSeekBar look the view
			// up again and refill the title.
			trackTitleView = null;
			// Before the player is connected a bind is requested; once connected, updateSeekBar
			// refreshes the bar at once.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	static void deliverTrackInfo(Audio68750 activity, AudioItem item,
			ShoutcastMetadata metadata) {
		activity.postTrackInfo(item, metadata);
	}

	/**
	 * Hand the playlist to the audio service, keeping the service's current
	 * track selected when it belongs to the same playlist.
	 */
	static void syncServicePlaylist(Audio68750 activity, Playlist playlist) {
		// Acts only with a bound service and a non-null playlist. If the service has no playlist
		// yet, the new one is handed over directly. When the service's playlist doesn't match the
		// activity's and isn't the same list as the argument, the method returns without handing
		// anything over.
		if (activity.audioService != null && playlist != null) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(activity.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is searched in the new playlist by
					// identity, then by URI. An index of -1 leaves the selection unchanged.
					int pos = audioServicePlaylist.getCurrentIndex();
					if (pos == -1
							|| !AudioItem.isSame(audioServicePlaylist.getItem(pos),
									activity.audioService.getCurrentItem())) {

						/*
						 * Trying to find the service's current track in the
						 * new playlist.
						 */
						AudioItem playerTrackItem = activity.audioService.getCurrentItem();
						if (playerTrackItem != null) {
							pos = playlist.indexOf(playerTrackItem);
							if (pos == -1) {
								pos = playlist.indexOfUri(playerTrackItem.getUri());
							}
						}
						else {
							pos = -1;
						}
					}
					if (playlist.isValidIndex(pos)) {
						playlist.setCurrentIndex(pos);
					}
				}
				// The argument takes the service's current player state before it is handed to the
				// service.
				playlist.setPlayerState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncPlaylist();
		}
	}

	static void showPlaying(Audio68750 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	private void showToast(String message) {
		// Reuses one Toast, so consecutive messages update the same toast; null or empty messages
		// are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	static boolean debugPosition() {
		return false;
	}

	static boolean isNewHtml(Audio68750 activity, String url) {
		return activity.hasNewHtml(url);
	}

	private String getSoundTypeName(int type) {
		String result;

		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	static boolean debugNowPlaying() {
		return true;
	}

	static int resetTrackInfoScroll(Audio68750 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	final void setCurrentTime(String currentTime) {
		// currentTimeView is cached after the first lookup; stopBlinking acts only once it is set.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	static boolean debugPlaylist() {
		return false;
	}

	static AudioItem clearCurrentItem(Audio68750 activity) {
		activity.currentItem = null;
		return null;
	}

	final void expandPlaylist() {
		// Builds a playlist skeleton for the asset path with the stored modes and makes it the
		// manager's current playlist. It then sends an EXPAND request naming the four resource
		// arrays and the playlist file, with SAVE_AFTER_EXPANDING set. The refresh progress is
		// hidden by the playlist receiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and
		// by onStop. If the skeleton can't be built, a toast shows and the existing playlist is
		// redrawn.
		Intent intent;
		intent = new Intent(
				"com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68750_PlaylistManager.class);

		Playlist expanded = new PlaylistExpander(this)
				.setPath("Audio68750/playlist_488280_503402_68750")
				.setOrder(PlaylistOrder.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (expanded != null) {
			Audio68750_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68750_track_files);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68750_track_titles);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68750_track_descriptions);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68750_track_types);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
					"Audio68750_playlist.json");
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final void setTrackTitle(String currentTitle) {
		// statusText is updated even when the view can't be found, so the text still reaches
		// onSaveInstanceState.
		statusText = currentTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(currentTitle);
		}
	}

	static LoadTask clearInfoTask(Audio68750 activity) {
		activity.infoTask = null;
		return null;
	}

	final RepeatMode getRepeatMode() {
		// Preferences decide, and a missing key reads as OFF. RepeatMode.valueOf does not return
		// null, so the playlist, service and OFF fallbacks apply only if getSharedPreferences
		// returns null; an unrecognized stored name throws from valueOf.
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	final PlaylistMode getPlaylistMode() {
		// Same rules as getRepeatMode, with SEQUENTIAL as the value for a missing key.
		PlaylistMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void saveListPosition() {
		// Stores the first visible row and its pixel top for refreshList; for example row 7
		// scrolled 30 px above the list edge saves listIndex 7 and listTop -30. With a playlist,
		// its player state and current index are saved as well.
		int num = getListView().getFirstVisiblePosition();
		int top;

		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", num);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		boolean result;
		// True when a service is bound and its playlist is the same list as the activity's; button
		// handlers and the service receiver route on this.
		result = (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	static void stopBlinking(Audio68750 activity) {
		// Does nothing until setCurrentTime has cached currentTimeView; the time is made visible
		// so it isn't left hidden mid-blink.
		if (activity.loadingHelper != null && activity.currentTimeView != null) {
			activity.loadingHelper.stopBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone, which blocks the ringtone entry and action.
		boolean hasPhone = telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Return the proper Share intent for the current state.
	 */
	private Intent createShareIntent() {
		// With a prepared track the text comes from the service: its now-playing text unless that
		// is the no-track string, plus the URI of a remote track. Otherwise the playlist's
		// selected track is labelled with buildTrackLabel, and if both give nothing the app name
		// is shared in the listening_to string.
		String nowPlayingText = "";

		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}

			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null && currentTrack.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += currentTrack.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildTrackLabel(playlist.getCurrentItem());
		}

		String shareText = nowPlayingText.length() == 0
				? getString(R.string.listening_to, ActivityHelper.getAppName(this, themeIndex))
				: nowPlayingText;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshProgress() {
		// Before the options menu has created the refresh item, the request is remembered in
		// progressPending.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	static void resetSeekBar(Audio68750 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			// Clearing progressPending as well keeps a later onCreateOptionsMenu from showing
			// progress again.
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updateSeekBar() {
		// The bar is looked up on each call because onStop clears it. It is enabled only while the
		// service plays this activity's playlist, and with a prepared track the maximum is the
		// duration. A position or duration of -1 shows 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when the view isn't cached, as
					// after playTrack or onStop have dropped it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The progress updater is posted only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new SeekBarListener is installed on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		Intent intent;
		// The SAVE intent carries only the filename; the playlist itself goes through the
		// manager's static current playlist, set before the service is started.
		intent = new Intent(
				"com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.action.SAVE", null,
				this, Audio68750_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
				"Audio68750_playlist.json");
		Audio68750_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startBlinking(Audio68750 activity) {
		if (activity.loadingHelper != null) {
			activity.loadingHelper.startBlinking();
		}
	}

	static void updateIndicators(Audio68750 activity) {
		// Both modes come from preferences, so the icons show what is stored rather than what the
		// playlist object holds.
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio68750 activity) {
		activity.playTrack(0);
	}

	static boolean clearRefreshPending(Audio68750 activity) {
		activity.refreshPending = false;
		return false;
	}

	static AudioCacheStore clearPendingOperation(Audio68750 activity) {
		activity.pendingOperation = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				// Play hands the playlist to the service and starts at the playlist's current
				// index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());

					intent.putExtra(
							"com.garvalix.mp3.sansinternet.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra(
							"com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
							0);

					startService(intent);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent myIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(myIntent);
				}
				break;

			case R.id.prev:
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list redraws.
				if (isPlayingPlaylist()) {
					Intent myIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(myIntent);
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent myIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(myIntent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle_box:
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat_box:
				RepeatMode currentRepeatMode = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;

			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		// The menu item id is the row position and the group picks the action; onCreateContextMenu
		// adds groups 1 to 4 and 6, and listOffset turns the row into a playlist index. Recognized
		// groups return true even when their checks fail; unknown groups and an id of -1 go to the
		// superclass.
		int menuIndex = item.getItemId();

		if (menuIndex != -1) {
			int position = listOffset + menuIndex;
			switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 set the row as ringtone, notification or alarm sound, each only
				// while that setting is enabled.
				if (ringtoneEnabled) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String emphasisString = buildTrackLabel(shareItem);
							String shareText = emphasisString.length() == 0
									? getString(R.string.listening_to,
											ActivityHelper.getAppName(this, this.themeIndex))
									: emphasisString;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info stores the item in currentItem and shows progress dialog 3;
				// onPrepareDialog then starts the info task for that item.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.getType().isLiveStream();
						currentItem = infoItem;
						showDialog(3);
					}
				}
				break;

			// Groups 11 and 12 download a downloadable, non-live track with autoplay on and off;
			// without a bound cache service the request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(downloadItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.garvalix.mp3.sansinternet.extra.FROM_URI",
									downloadItem.getUri());
							intent.putExtra(
									"com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(downloadItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.garvalix.mp3.sansinternet.extra.FROM_URI",
									downloadItem.getUri());
							intent.putExtra(
									"com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem cachedItem = playlist.getItem(position);
					if (cachedItem != null) {
						cacheService.cancelDownload(cachedItem.getUri());
					}
				}
				break;

			case 14:
				playTrack(position);
				break;

			case 15:
				playTrack(position);
				break;

			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.syncPlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.syncPlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 18:
				// Restart seeks to 0 only for the service's current track. In both cases
				// setProgress is called for the row's URI when the cache service is bound, and the
				// list is redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					// Deletes a cached file, directly or with a DELETE intent when the cache
					// service isn't bound.
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(deleteItem.getUri());
						}
						else {
							Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.garvalix.mp3.sansinternet.extra.FROM_URI",
									deleteItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		// The music controls come from a ViewStub; if inflation yields nothing the stub is hidden,
		// otherwise the title text gets a fixed grey, keeping its color if parsing fails.
		ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Leave the current color.
					}
				}
			}
		}

		// Link the play and pause buttons to our callback.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton curButton;

		curButton = (ImageButton) findViewById(R.id.prev);
		if (curButton != null) {
			curButton.setOnClickListener(this);
		}

		curButton = ((ImageButton) findViewById(R.id.next));
		if (curButton != null) {
			curButton.setOnClickListener(this);
		}

		View indicatorButton;

		indicatorButton = findViewById(R.id.indicator_shuffle_box);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		indicatorButton = findViewById(R.id.indicator_repeat_box);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getThemeId((Context) this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.styleActionBar(actionBar,
					themer.getStyle(this, "classic"));
			int index = themeIndex;
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageBinder.setImage(backgroundImage,
					getResources(), R.drawable.audio68750_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		// Restores the track info dialog, status text and refresh flags saved by
		// onSaveInstanceState; LastBad7Html is the key for lastBadHtml.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

			this.lastBadHtml = icicle.getString("LastBad7Html");

			String message = "got mLastBad7Html: " + this.lastBadHtml;
			currentItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoLabel = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = icicle
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");

			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built from the resource arrays and shown at once. While it is loading or
		// expanding, no new request is made and the result comes through the playlist receiver
		// registered in onStart.
		if (!Audio68750_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio68750_track_types, R.array.Audio68750_track_files);
			if (playlistExpandable) {
				// Expandable playlists can be refreshed from the action bar.
				needRefresh = true;

				// Accept any saved playlist while the track info dialog is
				// being restored.
				loadPlaylist((showingTrackInfo || currentItem != null) ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				playlist = new PlaylistExpander(this)
						.setPath("Audio68750/playlist_488280_503402_68750")
						.setResources(this, R.array.Audio68750_track_files, R.array.Audio68750_track_titles, R.array.Audio68750_track_descriptions, R.array.Audio68750_track_types)
						.setOrder(PlaylistOrder.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		else {
			if (icicle == null) {
				// On a fresh start no saved state supplies the expandable flag, so it is computed
				// here.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio68750_track_types, R.array.Audio68750_track_files);
			}

			if (Audio68750_PlaylistManager.isExpanding(this)) {
				// Show the progress immediately.
				showRefreshProgress();
			}
		}

		// Let the hardware volume buttons control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppStyler.apply(this);

		Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (mDisplay != null) {
			lastRotation = mDisplay.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The item is found with listOffset added, but the raw row position is stored as each item
		// id; onContextItemSelected adds listOffset again.
		int index = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when the setting is on and the device has a phone
			// radio.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * 0 is DialogFactory's dialog, 2 shows track info, 3 is the progress dialog while info loads.
	 * trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListenerB(this))
					.setOnCancelListener(new DismissCancelListenerB(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadingCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider gets an intent built now, from the playback state at menu creation.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareHandler = (ShareActionProvider) item
						.getActionProvider();
				if (shareHandler != null) {
					shareHandler.setShareHistoryFileName("share_history.xml");
					shareHandler.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/* Also load the default options menu */
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needRefresh is set, and a progress request made
		// before the menu existed is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;

			/*
			 * Don't show the refresh control if the playlist is not
			 * expandable.
			 */
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService playbackService = audioService;

		// Cancels a running track info task and drops the item and service references.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		currentItem = null;

		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a row plays it; negative indexes are ignored.
		int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent myIntent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(myIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		// The shuffle items return false after switching mode, so the item also goes to
		// ActivityHelper.handleOptionsItem and then the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; without one the mode is
			// left unchanged.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService playbackService = this.audioService;
			}
			// goto_current_track shows the no-current-track toast in every case.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// Unhandled items go to ActivityHelper first, then to the superclass.
		return handled || ActivityHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// The list position is saved on every pause so refreshList can restore it.
		saveListPosition();

		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills the track info view from the trackInfo fields. Each section with an empty
		// value has its heading, line and text hidden, and an empty title shows the no-title
		// string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t;
				t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					}
					else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoLabel != null && trackInfoLabel.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoLabel);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				t = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						// Restore the scroll position once the layout is done.
						ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new ScrollToPositionRunnableB(this, sv));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts loading info for currentItem. Live streams are fetched remotely
			// unless their URI equals lastBadHtml, in which case empty metadata is posted at once.
			// Assets are read through an asset file descriptor and other items as local files by
			// URI, and without currentItem an error runnable is posted.
			AudioItem loadingItem = currentItem;
			if (loadingItem != null) {
				if (loadingItem.getType().isLiveStream()) {
					if (hasNewHtml(loadingItem.getUri())) {
						currentItem = loadingItem;
						ItemErrorListener listener = new ItemErrorListener(this, loadingItem);
						RemoteInfoTask loadTask = new RemoteInfoTask(listener);
						infoTask = loadTask;
						loadTask.execute(new String[] { loadingItem.getUri() });
					}
					else {
						postTrackInfo(loadingItem, ShoutcastMetadata.empty());
					}
				}
				else {
					currentItem = loadingItem;
					TrackInfoResultListener listener = new TrackInfoResultListener(this, loadingItem);

					if (loadingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try {
							String uri = loadingItem.getUri();
							// playlist may still be loading. The asset path is folder/uri, or
							// just uri when the playlist or folder is null or empty.
							String folder = playlist != null ? playlist.getFolder() : null;
							String assetPath = folder != null && !"".equals(folder)
									? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException descriptorError) {
							// If the asset can't be opened, the task and item are dropped and
							// TrackInfoRunnableB is posted with the item.
							descriptorError.printStackTrace();
							infoTask = null;
							currentItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnableB(this, loadingItem));
							}
						}
					}
					else {
						LocalInfoTask fileTask = new LocalInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[] { loadingItem.getUri() });
					}
				}
			}
			else if (handler != null) {
				handler.post(new TrackInfoErrorRunnableB(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		RepeatMode currentRepeatMode;
		int repeatModeId;
		int shuffleModeId;

		// Checks the submenu entries that match the stored shuffle and repeat modes; an unlisted
		// repeat mode checks off.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				shuffleModeId = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(shuffleModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a stop, an expandable playlist follows the manager's status: EXPANDED expands
		// again from resources, SAVED reloads the file with a 24 hour maximum age, and other
		// statuses do nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio68750_PlaylistManager.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// The list state is kept here and applied in onResume, which clears it so it is applied
		// once.
		mListState = icicle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restore previous position
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
			mListState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// retainedConfig marks a configuration change; onPause sets it back to false.
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys mirror those read in onCreate, with trackInfoLabel stored under TrackInfoShoutcast.
		// The scroll offset is saved only while the track info dialog shows; onCreate reads 0 when
		// it is absent.
		mListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", mListState);

		if (currentItem != null) {
			outState.putParcelable("GettingTrackInfo", currentItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoLabel);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		getSupportActionBar();
		int index = themeIndex;

		sourceType = PodcastPreferences.getPlayerType(this);

		// The player is bound at most once per start, guarded by the two flags, since playTrack
		// may already have requested a bind. The cache service is bound on every start, matching
		// the unconditional unbind in onStop.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent myIntent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, this, AudioService.class);
			myIntent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

			bindService(myIntent, playerConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);

		IntentFilter filter;

		// Each receiver is created and registered only while null; onStop unregisters and nulls
		// all three, so every start pairs with a stop.
		if (audioReceiver == null) {
			filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio68750$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio68750$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio68750.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio68750$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// While audioService is null the bar is only disabled here.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio68750_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}

		// Unbinds the player when it is connected or a bind is pending, and clears both flags so
		// the next onStart binds again.
		if (this.serviceConnected || serviceBindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService playbackService = audioService;
	}
}
