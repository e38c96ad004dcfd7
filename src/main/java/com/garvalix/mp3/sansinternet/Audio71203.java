/*
 * List activity that shows a bundled playlist with play, pause, previous, next, shuffle and repeat
 * controls, and sends playback requests to an AudioService. The playlist is built directly from
 * array resources. When it is expandable, Audio71203_PlaylistManager loads or expands it instead,
 * and its broadcasts come back through Audio71203$PlaylistManagerReceiver. State, position and
 * title broadcasts from the player arrive through Audio71203$AudioServiceReceiver. onStart binds
 * both services, registers three receivers and refreshes the seek bar; onStop undoes all of this
 * and drops cached views. Order and repeat modes live in one shared preferences file and are
 * reapplied to every playlist that arrives. List position, player state and track info dialog
 * state survive restarts and recreation.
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

public class Audio71203 extends SherlockListActivity implements View.OnClickListener {
	
	static boolean debugLogging = true;
	
	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. List position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private static final String PREF_FILE_NAME = "com.garvalix.mp3.sansinternet.AudioActivity";
	
	/**
	 * The activity's playlist. It is null until onCreate builds it or the playlist manager
	 * receiver delivers one, and each load or expansion replaces it.
	 */
	Playlist playlist;
	
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	/**
	 * -1 means not looked up yet; onCreate fills it from ActivityHelper.getThemeId.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	AudioService audioService;
	/**
	 * Together with bindRequested, this keeps onStart and playTrack from binding twice. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The service
	 * receiver compares it with the no_track string, and it is saved with the instance state.
	 */
	String statusText;

	AudioCacheService cacheService;
	
	private Audio71203$AudioServiceReceiver audioServiceReceiver;
	private Audio71203$SetRingtoneReceiver ringtoneReceiver;
	private Audio71203$PlaylistManagerReceiver playlistManagerReceiver;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean blinkVisible = false;
	
	private MenuItem refreshItem;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Added to every list position to get a playlist index; at its default of 0 the two are equal.
	 */
	private int listOffset;

	boolean cacheServiceBound;
	
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Seek bar view; refreshSeekBar looks it up again on every call, and onStop sets it to null.
	 */
	SeekBar seekBar;

	private final Handler handler = new Handler();

	static final int DIALOG_ERROR = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	/**
	 * Whether the track info dialog is up. onPrepareDialog fills that dialog only when this is
	 * true, and the flag is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info lookup is in progress. It is saved as a parcelable so a recreated activity
	 * can resume the request, and it is cleared once results are posted.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup task; onDestroy cancels it.
	 */
	LoadTask trackInfoTask;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	
	private View trackInfoView;
	
	/**
	 * URL that hasNewHtml compares against: a live stream with this URL gets empty metadata
	 * instead of a remote lookup. Volatile, so a write from any thread is visible to the UI thread
	 * that reads it.
	 */
	volatile String lastBadHtml;
	
	private int displayRotation = -1;
	
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;

	private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);
	
	private CacheSyncTaskA loadTask;
	AudioCacheStore playlistExpander;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, bindListAdapter starts track 0 if the service is idle and then clears it;
	 * onCreate resets it to false.
	 */
	boolean restorePending;
	
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can apply it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Whether the track arrays describe a playlist the manager service must load or expand, rather
	 * than one built in place in onCreate.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Scroll offset of the track info description, saved so the dialog reopens at the same place
	 * after recreation.
	 */
	int trackInfoScrollY;
	
	/**
	 * Drives the blinking current-time text while playback is paused; startTimeBlink and
	 * stopTimeBlink switch it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkVisibilityTask2(this));
	/**
	 * Posted by refreshSeekBar 1000 ms after a refresh while the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateTask2(this);
	
	/**
	 * Asks Audio71203_PlaylistManager to load the saved playlist JSON file, passing the age limit
	 * in milliseconds. The receiver's PLAYLIST_LOADED branch adopts the result, and its
	 * PLAYLIST_NOT_LOADED branch falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.action.LOAD", null, this,
			Audio71203_PlaylistManager.class
		);
		intent.putExtra(
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json"
		);
		intent.putExtra(
			"com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge
		);
		startService(intent);
	}

	/**
	 * Shows the playlist in the list. The first call creates a PlaylistAdapter, and later calls
	 * swap in the new playlist so existing rows refresh. It then restores the scroll position that
	 * savePreferences wrote, and handles a pending restore once. A null listView skips all of it.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			PlaylistAdapter adapter;
			if (getListAdapter() == null) {
				adapter = new PlaylistAdapter(
					this, playlist, R.layout.audio_list_row_audio71203
				);
				setListAdapter(adapter);
			}
			else {
				adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore last visited position.

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Keys written by savePreferences; with none stored, the list opens at row 0 with
				// no offset.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(listIndex, listTop);
			}
			
			if (restorePending && playlist != null && audioService != null) {
				boolean serviceHasCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or when it is paused while
				// holding a different playlist. A service that is playing, or paused on this
				// playlist, is left alone.
				boolean okToStartPlayback =
					(audioService.isStopped() ||
					 (audioService.isPaused() && ! serviceHasCurrentPlaylist));
				if (okToStartPlayback) {
					playTrack(0);
				}
				// Cleared whether or not playback started, so the restore is tried only once per
				// request.
				restorePending = false;
			}
		}
	}
	
	/**
	 * Builds the listening_to message for one item. A titled item gives its title, then artist,
	 * album and year in parentheses, joined by commas, with empty parts skipped. Remote items then
	 * add their URI. For example, title Song, no artist, album LP and year 1999 give Song (LP,
	 * 1999). An untitled item gives only its URI or an empty string, and so does a null item.
	 * Either way the text passes through listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String data = "";
		if (item != null) {
			data = item.getTitle();
			if (data != null && data.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					data += " (";
					if (hasArtist) {
						data += artist;
						if (hasAlbum) {
							data += ", " + album;
						}
						if (hasYear) {
							data += ", " + year;
						}
					}
					else
					if (hasAlbum) {
						data += album;
						if (hasYear) {
							data += ", " + year;
						}
					}
					else
					if (hasYear) {
						data += year;
					}
					data += ")";
				}
				// Remote items carry their URI so the shared text points at the stream.
				if (item.isRemote()) {
					if (data.length() > 0) {
						data += " ";
					}
					data += item.getUri();
				}
			}
			else {
				String desc = item.getUri();
				if (desc != null && desc.length() > 0) {
					data = item.getUri();
				}
				else {
					data = "";
				}
			}
		}

		// Even empty data goes through the format string, so the result is never just the raw
		// data.
		String msg =
			getString(
				R.string.listening_to,
				data
			);
		return msg;
	}
	
	/**
	 * Runs when a lookup finishes. It clears the in-progress state before posting the dialog
	 * update, so a save made after this point no longer records the item as pending.
	 */
	private void postTrackInfo(AudioItem item, ShoutcastMetadata result) {
		// Call UI update on main thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable r = new PendingTrackUpdater(this, item, result);
			handler.post(r);
		}
	}

	/**
	 * Chooses share text in order. First comes the service's now-playing text, when the service is
	 * prepared and the text is not no_track, followed by the URI of a remote current item. Next
	 * comes describeTrack on the activity playlist's current item. Last comes listening_to with
	 * the app name. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String msg = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
			    ! trackTitle.equals(getString(R.string.no_track))
			) {
				msg = getString(
					R.string.listening_to, trackTitle
				);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		}
		else
		if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = describeTrack(playlist.getCurrentItem());
		}
		// Reached when the service was prepared but had neither a usable title nor a remote item,
		// or when there was nothing to describe.
		if (msg.length() == 0) {
			msg = getString(
				R.string.listening_to,
				ActivityHelper.getAppName(this, themeId)
			);
		}
		Intent pi = new Intent(Intent.ACTION_SEND);
		pi.setType("text/plain");
		pi.putExtra(Intent.EXTRA_TEXT, msg);
		return pi;
	}
	
	/**
	 * Applies the order mode to the activity playlist and to the service's playlist, then updates
	 * the indicator. It stores the mode in PREF_FILE_NAME, where getShuffleMode reads it, and
	 * shows toastMsg when it is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			// The service list is shuffled only when its order differs from the activity's. When
			// it is the same object, or already shares the activity's new order, a second shuffle
			// would reorder it again.
			if (mode == PlaylistMode.SHUFFLE &&
			    (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
			) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Persist the track order mode.

		SharedPreferences settings =
			getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE
			);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Applies the repeat mode to the service and the activity playlist, then updates the
	 * indicator. It stores the mode under REPEAT_MODE, where getRepeatMode reads it, and shows
	 * toastMsg when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		// Persist the repeat configuration.

		SharedPreferences settings =
			getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE
			);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
		
	/**
	 * Starts playback of trackIndex. It marks the track current in the playlist, hands the
	 * playlist to the service, and sends the service's play action with TRACK_INDEX. A list
	 * adapter must already be set, because the item is read from it with trackIndex used as a list
	 * position. Nothing is sent when the service is not connected or the adapter returns no item.
	 */
	private void playTrack(int trackIndex) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem newItem = (AudioItem)getListAdapter().getItem(trackIndex);
		
		if (audioService != null && newItem != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);
		}
	
		if (audioService != null && newItem != null) {
			
			// Start the service in case it isn't running.
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);

			// Tell the service what track to play.
			
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.extra.TRACK_INDEX",
				trackIndex
			);
			
			// Start playback, and bind to the service if not bound yet.
			startService(intent);
			
			// Force the track title to be looked up again.
			trackTitleView = null;

			// bindRequested stops onStart from binding a second time. When already bound, the seek
			// bar is refreshed at once for the new track.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
	 * behind it; null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up lazily and then kept.
	 */
	private void setTotalTime(String timeTotalText) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeTotalText);
		}
	}
	
	/**
	 * Localised name of a RingtoneManager type for toast messages. Any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * True when the device reports a phone type, and also when no TelephonyManager is available.
	 * PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and makes setAsSound refuse
	 * ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ( (manager == null) ||
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
	}
	
	/**
	 * Starts a full rebuild of the playlist from the track arrays. The builder's result becomes
	 * the manager's current playlist. The EXPAND request then carries the four array resource ids,
	 * the save file name and a request to save afterwards. The refresh spinner shows until the
	 * receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns
	 * null, a toast appears and the existing playlist stays on screen.
	 */
	final void expandPlaylist() {
		
		Intent intent = new Intent(
			"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio71203_PlaylistManager.class
		);
		
		PlaylistExpander builder = new PlaylistExpander(this);
		Playlist newPlaylist =
			builder.setPath("Audio71203/playlist_488280_503402_71203")
				.setOrder(PlaylistOrder.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
				
		if (newPlaylist != null) {
			Audio71203_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			// The playlist manager expands the playlist from these resources.
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71203_track_files
			);
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71203_track_titles
			);
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71203_track_descriptions
			);
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71203_track_types
			);
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json"
			);
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
			);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(
				this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG
			).show();
			
			// Show the current playlist.
			
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * Sets the status line and remembers the text in statusText. The view is looked up lazily
	 * because playTrack and onStop drop it.
	 */
	final void setTrackTitle(String status) {
		
		statusText = status;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	/**
	 * Reads the order mode from PREF_FILE_NAME, defaulting to SEQUENTIAL. A stored name that is
	 * not a constant makes valueOf throw IllegalArgumentException.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		
		SharedPreferences settings =
			getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE
			);
		if (settings != null) {
			mode = PlaylistMode.valueOf(
				settings.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()
				)
			);
		}
		// Reached only if getSharedPreferences returned null. The playlist, then the service, then
		// SEQUENTIAL supply the mode, in that order.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else
			if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		
		ImageView indicatorShuffle =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL :
						indicatorShuffle.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off
							)
						);
					break;
				case SHUFFLE :
						indicatorShuffle.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_on
							)
						);
					break;
				default :
						indicatorShuffle.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off
							)
						);
					break;
			}
		}
	}

	/**
	 * Reads the repeat mode from PREF_FILE_NAME, defaulting to OFF. A stored name that is not a
	 * constant throws, and the null fallback below works as in getShuffleMode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings =
			getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE
			);
		if (settings != null) {
			mode = RepeatMode.valueOf(
				settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()
				)
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else
			if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other mode shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		
		ImageView indicatorRepeat =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF :
						indicatorRepeat.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off
							)
						);
					break;
				case ONE_TRACK :
						indicatorRepeat.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_repeat_one
							)
						);
					break;
				case ALL_TRACKS :
						indicatorRepeat.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_repeat_all
							)
						);
					break;
				default :
						indicatorRepeat.setImageDrawable(
							getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off
							)
						);
					break;
			}
		}
	}
	
	/**
	 * False for a null URL, or for one equal to lastBadHtml, which sends live streams down the
	 * empty-metadata path in onPrepareDialog.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && ! url.equals(lastBadHtml));
	}
	
	/**
	 * Saves the list position as the first visible row and its top offset in pixels. For example,
	 * row 12 scrolled 30 px up stores 12 and -30, so bindListAdapter can return to the same spot.
	 * It also saves the playlist's player state and current index. Called from onPause and before
	 * a refresh.
	 */
	private void savePreferences() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no first child, so the offset is 0.
		int listTop = (v == null)? 0 : v.getTop();

		SharedPreferences settings =
			getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor =
				settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// Persist playlist player state info for later restoration.
				
				if (playlist != null) {
					PlayerState savedState = playlist.getPlayerState();
					editor.putString("playerState", savedState.name());
					
					int savedTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", savedTrack);
				}

				editor.commit();
			}
		}
	}
	
	/**
	 * Publishes the activity's playlist as the manager's current playlist, then starts the SAVE
	 * action naming the same JSON file that loadPlaylist reads back.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
			"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.action.SAVE", null, this,
			Audio71203_PlaylistManager.class
		);
		intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json");
		Audio71203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Before the options menu exists there is no refresh item, so the request is remembered and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItem item = refreshItem;
			item.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a remembered request, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItem item = refreshItem;
			item.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * True when the service holds this activity's playlist, whether or not audio is playing. It
	 * gates the service receiver, the pause button, the seek bar, and whether prev and next go to
	 * the service.
	 */
	final boolean isPlayingPlaylist() {
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}
	
	final void setCurrentTime(String currentTime) {
		
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}
	
	/**
	 * Syncs the seek bar with the service. When the service holds this playlist, the bar is
	 * enabled and the play/pause buttons are updated. If the service is also prepared, the maximum
	 * is set to the duration and the position and total time are shown, with a value of -1 shown
	 * as 0:00. While playing, seekUpdater is posted 1000 ms later. Otherwise the bar is disabled.
	 * The view is looked up on every call, so this also works after onStop dropped it.
	 */
	final void refreshSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
		
			if (audioService != null && isPlayingPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// Look up the track title again if the title view was
					// dropped.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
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
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist; play shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		boolean showPauseButton = false;
		if (playing) {
			showPauseButton = isPlayingPlaylist();
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Helpers for the receivers and callbacks outside this class.

	static String formatTime(int position) {
		// Same formatting that refreshSeekBar uses, exposed for the service receiver's position
		// updates.
		return TimeFormatter.format(position);
	}

	static void showPlaylist(Audio71203 activity, ListView listView) {
		// Lets the playlist manager receiver rebind the list after each load or expansion.
		activity.bindListAdapter(listView);
	}

	/**
	 * item must be non-null. The comparison with ShoutcastMetadata.empty() is by identity. Artist, album
	 * and year are always cleared, so the dialog hides those rows.
	 */
	static void setTrackInfo(Audio71203 activity, AudioItem item, ShoutcastMetadata result) {
		if (result != null && result != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// A non-empty stream song title follows the item title after one blank line. For
			// example, Station, an empty line, then Song A.
			if (result.getSongTitle().length() > 0) {
				activity.trackInfoTitle =
					item.getTitle() + newline + newline + result.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines in order: online or offline depending on a non-zero status, then current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
				.append(result.getStatus() != 0
					? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
				.append(newline)
				.append(activity.getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.getCurrentListeners()),
					Integer.valueOf(result.getUniqueListeners())))
				.append(newline)
				.append(activity.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.getPeakListeners())))
				.append(newline)
				.append(activity.getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.getMaxListeners())))
				.append(newline)
				.append(activity.getString(R.string.metadata_bitrate,
					Integer.valueOf(result.getBitrate())))
				.toString();
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	static boolean isCached(Audio71203 activity, String uri) {
		// True only when the cache service is connected, the URI is non-empty and the cached file
		// for that URI exists.
		return activity.cacheService != null && uri != null && uri.length() > 0 &&
			new File(activity.cacheService.getFilePath(uri)).exists();
	}

	static void deliverTrackInfo(Audio71203 activity, AudioItem item, ShoutcastMetadata result) {
		activity.postTrackInfo(item, result);
	}

	// Hands a newly loaded playlist to the service, keeping its current
	// track if the service was playing the same playlist.

	static void syncServicePlaylist(Audio71203 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			// Without a service playlist, the new one is handed over directly below.
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// In the shown callers activity.playlist is already the new playlist. When the
				// service's list does not match it but is the same playlist, the current track is
				// carried over. A service list that is a different playlist is left untouched, and
				// the method returns without handing anything over.
				if (! servicePlaylist.matches(activity.playlist)) {
					if (! servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item there is the service's current
					// item. Otherwise the current item is looked up in the new list by identity,
					// then by URI. For example, index -1 with the current item at position 4 of
					// the new list gives 4.
					if (currentTrack == -1 ||
					    ! AudioItem.isSame(
							servicePlaylist.getItem(currentTrack),
							activity.audioService.getCurrentItem())
					) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = playlist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current
					// index.
					if (playlist.isValidIndex(currentTrack)) {
						playlist.setCurrentIndex(currentTrack);
					}
				}
				// The new playlist takes the service's player state, whether the lists matched or
				// not.
				playlist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncPlaylist();
		}
	}

	static void showPlayPause(Audio71203 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	static boolean isNewHtml(Audio71203 activity, String url) {
		return activity.hasNewHtml(url);
	}

	static void stopTimeBlink(Audio71203 activity) {
		// Stops the paused-time blink and forces the time visible. It does nothing until the time
		// view has been looked up.
		if (activity.progressIndicator != null && activity.timeCurrent != null) {
			activity.progressIndicator.stopBlinking();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	static void resetSeekBar(Audio71203 activity) {
		// Looks the seek bar up again if onStop dropped it, then shows position 0.
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	static void startTimeBlink(Audio71203 activity) {
		if (activity.progressIndicator != null) {
			activity.progressIndicator.startBlinking();
		}
	}

	static void updateIndicators(Audio71203 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio71203 activity) {
		// Lets code outside this class start track 0 through playTrack.
		activity.playTrack(0);
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data
	) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Handles the transport buttons and the shuffle and repeat boxes. Play hands the activity
		// playlist to the service and starts its current index, or 0 without a playlist. Pause and
		// stop send the matching service action.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					
					Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);

					playIntent.putExtra(
						"com.garvalix.mp3.sansinternet.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0
					);
					
					// Player type 0 is the same value onStart sends when binding.
					playIntent.putExtra(
						"com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
						0
					);
					
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause) {
				
				if (audioService != null) {
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				
				// Previous and next go through the service only while it holds this playlist.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(intent);
				}
				else
				if (playlist != null) {
					
					// With the service on another playlist, only the list's current marker moves;
					// nothing plays.
					playlist.moveToPrevious();
					
					BaseAdapter adapter =
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (viewId == R.id.next) {
				
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					
					startService(intent);
				}
				else
				if (playlist != null) {
					
					playlist.moveToNext(AdvanceReason.MANUAL);
					
					BaseAdapter adapter =
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				
				PlaylistMode mode = getShuffleMode();
				String message;
				// Toggles: SEQUENTIAL becomes SHUFFLE, and every other mode becomes SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL) {
					mode = PlaylistMode.SHUFFLE;
					message =
						getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = PlaylistMode.SEQUENTIAL;
					message =
						getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(mode, message);
			}
			else if (viewId == R.id.indicator_repeat_box) {
				
				RepeatMode mode = getRepeatMode();
				String message = "";
				boolean modeChanged = true;
				
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unknown mode leaves both
				// the settings and the preferences unchanged.
				switch (mode) {
					case OFF :
							mode = RepeatMode.ONE_TRACK;
							message =
								getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK :
							mode = RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS :
							mode = RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
						break;
					default :
							modeChanged = false;
						break;
				}
				if (modeChanged) {
					setRepeatMode(mode, message);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu item id carries the list position and the group id picks the action;
		// onCreateContextMenu adds groups 1, 2, 3, 4 and 6. An unknown group returns the
		// superclass result directly, and an id of -1 goes to the superclass.
		boolean handled = false;
		
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			trackIndex += listOffset;
			int groupId = item.getGroupId();
			AudioItem audioItem;
			switch (groupId) {
				case 1 : {
					// Groups 1 to 3 hand the track to setAsSound with the matching RingtoneManager
					// type, if that option is enabled.
					if (ringtoneEnabled) {
						setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					}
					break;
				case 2 : {
					if (notificationEnabled) {
						setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					}
					break;
				case 3 : {
					if (alarmEnabled) {
						setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					}
					break;
				case 4 : {
					// Shares a text description of the chosen track through an ACTION_SEND
					// chooser.
					if (shareEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String msg = describeTrack(audioItem);
								if (msg.length() == 0) {
									msg = getString(
										R.string.listening_to,
										ActivityHelper.getAppName(this, themeId)
									);
								}
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
								startActivity(shareIntent);
							}
							else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
							}
						}
						else {
							Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG
							).show();
						}
					}
					}
					break;
				case 6 : {
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// onPrepareDialog reads pendingItem to start the lookup, so it must be
							// set before showDialog.
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					}
					break;
				case 11 : {
					if (playlist != null) {
						AudioItem file = playlist.getItem(trackIndex);
						// Live streams and items not marked downloadable are skipped. A connected
						// cache service is called directly; otherwise a DOWNLOAD intent starts the
						// service with the URI and AUTOPLAY true. Group 12 differs only in passing
						// AUTOPLAY false.
						if (file != null && file.isDownloadable() && ! file.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(file.getUri(), false, true);
							}
							else {
								Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI",
									file.getUri()
								);
								intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
									true
								);
								startService(intent);
							}
						}
					}
					}
					break;
				case 12 : {
					if (playlist != null) {
						AudioItem file = playlist.getItem(trackIndex);
						if (file != null && file.isDownloadable() && ! file.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(file.getUri(), false, false);
							}
							else {
								Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI",
									file.getUri()
								);
								intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
									false
								);
								startService(intent);
							}
						}
					}
					}
					break;
				case 13 : {
					// Cancelling needs the connected cache service; this group has no intent
					// fallback.
					if (playlist != null && cacheService != null) {
						AudioItem file = playlist.getItem(trackIndex);
						if (file != null) {
							cacheService.cancelDownload(file.getUri());
						}
					}
					}
					break;
				case 14 : {
					// Groups 14 and 15 both play the chosen track.
					playTrack(trackIndex);
					}
					break;
				case 15 : {
					playTrack(trackIndex);
					}
					break;
				case 16 : {
					if (audioService != null && playlist != null) {
						// Pauses only when the service holds this playlist and the chosen track is
						// its current one; group 17 stops under the same rule.
						boolean okToPause =
							( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex) );
						if (okToPause) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(pauseIntent);
						}
					}
					}
					break;
				case 17 : {
					if (audioService != null && playlist != null) {
						boolean okToStop =
							( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex) );
						if (okToStop) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							Intent stopIntent =
								new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(stopIntent);
						}
					}
					}
					break;
				case 18 : {
					if (audioService != null && playlist != null) {
						boolean okToStop =
							( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex) );
						// Rewind: for the service's current track, it seeks to 0 and clears the
						// cached progress. For any other track it only clears the cached progress,
						// and that needs the cache service. The list redraws when either happened.
						boolean redraw = false;
						if (okToStop) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}
							redraw = true;
						}
						else
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							redraw = true;
						}
						if (redraw) {
							BaseAdapter adapter =
								(BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					}
					break;
				case 19 : {
					if (playlist != null) {
						AudioItem file = playlist.getItem(trackIndex);
						if (file != null) {
							// Deletes the cached copy, directly when the cache service is
							// connected, otherwise through a DELETE intent.
							if (cacheService != null) {
								cacheService.deleteItem(file.getUri());
							}
							else {
								Intent intent = new Intent(
									"com.garvalix.mp3.sansinternet.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class
								);
								intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI",
									file.getUri()
								);
								startService(intent);
							}
						}
					}
					}
					break;
				default :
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
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen and restores saved state, then obtains the playlist in one of three
		// ways. When the manager is idle and the playlist is expandable, it starts a load with a
		// one-day age limit. When the manager is idle and the playlist is not expandable, it
		// builds the playlist at once from the track arrays. When the manager is busy, it
		// reconnects without a new request.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id.
			playerStub.setInflatedId(View.NO_ID);
			View playerView = playerStub.inflate();
			if (playerView == null) {
				playerStub.setVisibility(View.GONE);
			}
			else {
				TextView titleView =
					(TextView)playerView.findViewById(
						R.id.track_title
					);
				if (titleView != null) {
					// An unparsable colour is ignored, and the layout's colour is kept.
					try {
						titleView.setTextColor(
							ColorParser.parse("#bebebe")
						);
					}
					catch (IllegalArgumentException iae) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton =
			(View)findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton =
			(View)findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId(this);
		}
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActivityHelper.styleActionBar(bar, themeHelper.getStyle(this, "classic"));
			int currentTheme = themeId;
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage =
			(ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageBinder.setImage(
				backgroundImage, getResources(),
				R.drawable.audio71203_background_image
			);
		}

		View backgroundFrosting =
			(View)findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// ARGB colour with alpha 0x7f, about half opacity, laid over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {

			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBadHtml;
			pendingItem =
				(AudioItem)savedInstanceState.
				getParcelable("GettingTrackInfo");
			// Either flag means a track info request or dialog must come back; the load below then
			// gets an age limit of 0.
			restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
				savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		restorePending = false;

		// If a playlist is expanding, when this activity is recreated, it
		// should reconnect with the playlist manager service, not start
		// another expansion.
		
		if (! Audio71203_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists arrive later through the playlist manager receiver; others are
			// built here synchronously and bound to the list at once.
			playlistExpandable =
				Playlist.isExpandable(
					this, R.array.Audio71203_track_types,
					R.array.Audio71203_track_files
				);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				long maxAge = 86400000; // 1 day
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				PlaylistExpander pb = new PlaylistExpander(this);
				playlist = pb
					.setPath("Audio71203/playlist_488280_503402_71203")
					.setResources(
						this,
						R.array.Audio71203_track_files,
						R.array.Audio71203_track_titles,
						R.array.Audio71203_track_descriptions,
						R.array.Audio71203_track_types
					).setOrder(PlaylistOrder.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
					
				bindListAdapter(listView);
			}
		}
		else {
			// On a fresh start the expandable flags are recomputed; after recreation the restored
			// values stand. A running expansion shows the spinner again.
			if (savedInstanceState == null) {
				needRefreshAction =
					playlistExpandable =
						Playlist.isExpandable(
							this, R.array.Audio71203_track_types,
							R.array.Audio71203_track_files
						);
			}
			if (Audio71203_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onCreate(
			this, (LinearLayout)findViewById(R.id.contentLayout));
		AppStyler.apply(this);
		
		WindowManager wm =
			(WindowManager)
			Audio71203.this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Adds the per-track menu. Each entry's id is the list position, which
		// onContextItemSelected reads back. The ringtone entry appears only on devices with
		// telephony, and the track info entry only for an existing item.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				menu.add(6, info.position, 0,
					R.string.audio_context_menu_track_info
				);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// The framework calls this once per id and calls onPrepareDialog every time the dialog is
		// shown, so content is filled in there.
		Dialog d = null;
		
		switch (id) {
			case DIALOG_ERROR:
				
				d = DialogFactory.create(this);
				
				break;
			case DIALOG_TRACK_INFO:
				
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok, new DialogClickListener22(this)
					);
				
				b.setOnCancelListener(new DialogCancelListener2(this));
				
				d = b.create();

				break;
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog pd = new ProgressDialog(this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new CancelSearchListener2(this));
				}
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the list menu and then the default menu. The share provider gets an intent
		// built now, so its text reflects the track at menu creation. The refresh item is kept
		// only when needRefreshAction is set. It is stored before the remembered spinner request
		// is replayed, because showRefreshProgress needs it.
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					Intent si = createShareIntent();
					sap.setShareIntent(si);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			// Does nothing if an action for this id is not present.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a pending lookup, then drops the service reference and the background image
		// drawables.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);

			// Allow garbage collection.
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = position + listOffset;
		// Negative indices are ignored; otherwise the tapped row plays.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true and skip ActivityHelper. The rest, including repeat items
		// when there is no playlist, fall through to ActivityHelper.handleOptionsItem and then
		// super.
		boolean done = false;
		
		switch (item.getItemId()) {
		
			case R.id.stop : {
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(stopIntent);
				}
				}
				done = true;
				break;
				
			case R.id.refresh : { // Saves the list position and expands the playlist again.
				savePreferences();
				expandPlaylist();
				}
				done = true;
				break;
				
			case R.id.share : { // Shares what is playing now.
				Intent pi = createShareIntent();
				startActivity(pi);
				}
				done = true;
				break;
				
			// done stays false here, so the item is also passed to ActivityHelper.handleOptionsItem
			// and super.
			case R.id.shuffle_mode_on : {
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				}
				break;
				
			case R.id.shuffle_mode_off : {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				}
				break;

			case R.id.repeat_mode_off :
				// Without a playlist, done stays false and the item passes on.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;

			case R.id.goto_current_track : {
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(
					this, R.string.no_current_track, Toast.LENGTH_LONG
				).show();
				}
				done = true;
				break;
		
			default :
				break;
		
		}
		
		if (! done) {
			done = ActivityHelper.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item);
		}
		return done;
	}
	
	@Override
	protected void onPause() {
		// Persists list position and player state each time the activity leaves the foreground.
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// For the track info dialog, fills the title and shows each section only when its text is
		// non-empty. For the progress dialog, starts the lookup for pendingItem: a remote task for
		// a live stream with a new URL, empty metadata for a repeated URL, an asset task for
		// bundled items, and a local task otherwise.
		super.onPrepareDialog(id, d);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows track_has_no_title.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(
							getString(R.string.track_has_no_title)
						);
					}
				}

				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				// A section's heading, rule and text are shown or hidden together. setTrackInfo
				// clears artist, album and year, so after a lookup it stores, those sections are
				// hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descText =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
				    trackInfoDescription.length() > 0
				) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						ScrollView sv =
							(ScrollView)trackInfoView.
							findViewById(R.id.scrollview);
						if (sv != null) {

							// Necessary to make sure layout has been determined before asking
							// for scroll position.

							sv.post(
								new ScrollToPositionTask22(this, sv)
							);
						}
					}
				}
				else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}

			}
		}
		else
		if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// A URL equal to lastBadHtml skips the network: empty metadata is posted, and
					// setTrackInfo then shows only the title and description.
					if (hasNewHtml(item.getUri())) {
						pendingItem = item;
						AudioItemTrackListener2 listener =
							new AudioItemTrackListener2(this, item);
						RemoteInfoTask rit = new RemoteInfoTask(listener);
						trackInfoTask = rit;
						rit.execute(new String[] {item.getUri()});
					}
					else {
						postTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback22 tic = new TrackInfoCallback22(this, item);
					// Bundled items are opened from assets, under the playlist folder when one is
					// set. For example, folder tracks and URI song.mp3 open tracks/song.mp3.
					if (item.isAsset()) {
						AssetInfoTask ait =
							new AssetInfoTask(tic);
						trackInfoTask = ait;
						try {
							String assetPath = item.getUri();
							String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
							if (playlistFolder != null && !("".equals(playlistFolder))) {
								assetPath = playlistFolder + '/' + assetPath;
							}
							AssetFileDescriptor afd =
								getAssets().openFd(assetPath);
							ait.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();
							// On failure the state is cleared as in postTrackInfo before
							// TrackInfoUpdater2 runs.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								Runnable r =
									new TrackInfoUpdater2(
										this, item
									);
								handler.post(r);
							}
						}
					}
					else {
						LocalInfoTask lit = new LocalInfoTask(tic);
						trackInfoTask = lit;
						lit.execute(new String[] {item.getUri()});
					}
				}
			}
			else
			if (handler != null) {
				// With no pending item, a failure toast is posted instead of a lookup.
				handler.post(
					new TrackInfoFailureToast2(this)
				);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Each time the menu opens, checks the submenu entries that match the stored order and
		// repeat modes; any order mode other than SEQUENTIAL checks shuffle on.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				PlaylistMode mode = getShuffleMode();
				int menuItem;
				
				if (mode == PlaylistMode.SEQUENTIAL) {
					menuItem = R.id.shuffle_mode_off;
				}
				else {
					menuItem = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = sm.findItem(menuItem);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				RepeatMode mode = getRepeatMode();
				int menuItem;
				
				switch (mode) {
					case OFF : {
						menuItem = R.id.repeat_mode_off;
						} break;
					case ONE_TRACK : {
						menuItem = R.id.repeat_mode_single;
						} break;
					case ALL_TRACKS : {
						menuItem = R.id.repeat_mode_all;
						} break;
					default : {
						menuItem = R.id.repeat_mode_off;
						} break;
				}
				MenuItem repeatItem = sm.findItem(menuItem);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists, the manager's stored status decides: EXPANDED expands again,
		// SAVED loads the file with a one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status =
				Audio71203_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume, which applies it to the list.
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so a later resume keeps the user's current scroll.
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being torn down for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	// Save state, for example, when rotating the screen, so a dialog will
	// not have its AudioItem become null.
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// The list state is also held in listState, which onResume applies and clears.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// Remember a track info request that is still in progress.
		
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View v = (View)trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				// Read from the live dialog so the saved offset is current.
				trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean(
			"StartProgressWhenActionReady", startProgressWhenReady
		);
		state.putBoolean(
			"NeedRefreshAction", needRefreshAction
		);
		state.putBoolean(
			"PlaylistIsExpandable", playlistExpandable
		);
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		// Binds the playback service unless it is bound or a bind is pending, binds the cache
		// service unless it is marked bound, and registers the three receivers that onStop
		// removes. It then refreshes the seek bar, which stays disabled while audioService is
		// null.
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		ActionBar bar = getSupportActionBar();
		int currentTheme = themeId;
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent(
				"com.garvalix.mp3.sansinternet.audio.action.START", null, this,
				AudioService.class
			);
			intent.putExtra(
				"com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0
			);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
			// Broadcasts without categories still match; adding DEFAULT also admits those that
			// carry it.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio71203$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter =
				new IntentFilter("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio71203$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			playlistManagerFilter.addAction(
				"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			playlistManagerFilter.addAction(
				"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			playlistManagerFilter.addAction(
				"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			playlistManagerFilter.addAction(
				"com.garvalix.mp3.sansinternet.Audio71203.PlaylistManager.broadcast.ERROR"
			);
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio71203$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Skipped while the manager is already saving or expanding.
			if (! Audio71203_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (serviceBound || bindRequested) {
			// A pending bind is unbound too, since bindService registered the connection before it
			// connected.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	private void setAsSound(int trackIndex, int type) {
		// Sends a track to SetRingtoneService as a ringtone, notification or alarm sound. It
		// checks, in order, that external storage is mounted, that a playlist exists, that the
		// item is valid, that it is not a live stream, and that the device has telephony when a
		// ringtone is asked for. Each failure shows a long toast, and the storage and live-stream
		// messages include the type name.
		String sdcard = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast toast = Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)
							),
							Toast.LENGTH_LONG
						);
						toast.show();
					}
					else
					if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE
					) {
						Toast toast = Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						);
						toast.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
						intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(
						this, R.string.error_no_playlist, Toast.LENGTH_LONG
				);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					getString(
						R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(type)
					),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
}
