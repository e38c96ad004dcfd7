/*
 * Shows one playlist as a list with playback controls and drives playback through AudioService.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers. onStop
 * unbinds and unregisters them, so service and receiver callbacks reach the screen only between
 * those calls. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by Audio71044_PlaylistManager, whose broadcasts return through PlaylistManagerReceiver
 * and replace the playlist field. Repeat and shuffle modes are kept in shared preferences and list
 * position in the activity's own preferences. Track details are fetched when the progress dialog
 * is prepared and displayed by the track-info dialog.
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

public class Audio71044 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Compared with a live stream's URI by differsFromLast; an equal URI skips the remote metadata
	 * lookup. Saved and restored under the LastBad7Html key.
	 */
	volatile String lastHtml;

	/**
	 * One static styler shared by every instance; onCreate asks it for the classic action-bar
	 * style.
	 */
	private static ActionBarStyler themeManager = new ActionBarStyler();

	/**
	 * Dialog id for the track-info dialog; onPrepareDialog fills it from the trackInfo fields only
	 * while showingTrackInfo is set.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Dialog id for the indeterminate progress dialog; preparing it starts the metadata lookup for
	 * pendingItem.
	 */
	private static final int DOWNLOAD_PROGRESS_DIALOG = 3;

	private TextView totalTimeView;

	/**
	 * Found lazily by setCurrentTime; resetProgressIndicator does nothing while this is still
	 * null.
	 */
	TextView currentTimeView;

	/**
	 * Looked up again by each updateSeekBar call and cleared in onStop.
	 */
	SeekBar seekBar;

	/**
	 * Set to null in onDestroy. The code here checks it, directly or through isPlayingPlaylist,
	 * before calling it.
	 */
	AudioService audioService;

	/**
	 * When null, cache actions fall back to starting AudioCacheService with an intent, and
	 * isCached reports false.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Blinks while playback is paused; pauseProgressIndicator starts it and resetProgressIndicator
	 * stops it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new AltBlinkRunnable(this));

	private ImageButton playButton;

	private ImageButton pauseButton;

	private boolean shareProviderEnabled = true;

	private boolean shareEnabled = true;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	boolean blinkVisible = false;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	private MenuItem refreshMenuItem;

	/**
	 * Added to each list row position to get a playlist index, in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;

	/**
	 * Playlist shown in the list. It is built in onCreate for a non-expandable playlist, and
	 * otherwise replaced by PlaylistManagerReceiver when loading or expanding finishes.
	 */
	Playlist playlist;

	private ServiceConnection playerConnection = new AltPlayerServiceConnection(this);

	private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

	private Audio71044$AudioServiceReceiver audioServiceReceiver;

	private Audio71044$SetRingtoneReceiver setRingtoneReceiver;

	private Audio71044$PlaylistManagerReceiver playlistManagerReceiver;

	private CacheStatusSyncTask loadTask;

	AudioItem pendingItem;

	LoadTask metadataTask;

	/**
	 * onStart binds the player only while this and bindRequested are both false; onStop unbinds
	 * when either is true and resets both.
	 */
	boolean serviceBound = false;

	/**
	 * onStart binds the cache service only while this is false; onStop unbinds it on every stop
	 * and clears this.
	 */
	boolean cacheBound;

	/**
	 * Set whenever bindService is called for the player, so onStop unbinds even when serviceBound
	 * was never set.
	 */
	private boolean bindRequested = false;

	AudioCacheStore asyncCopyTask;

	/**
	 * True while the track-info dialog is meant to be visible; saved in instance state and checked
	 * by onPrepareDialog.
	 */
	boolean showingTrackInfo;

	/**
	 * When set, bindListAdapter may start track 0 once and then clears it; onCreate resets it to
	 * false.
	 */
	boolean pendingSelectionRestore;

	/**
	 * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and read back from
	 * the saved bundle in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track-info dialog's sections; onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * Bound to the thread that constructs the activity; lookup results and failure toasts are
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * List view state from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

	/**
	 * Records a refresh-progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist comes from Audio71044_PlaylistManager. It decides loading in onCreate
	 * and onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityHelper.
	 */
	int themeId = -1;

	/**
	 * Replaced in onStart with the player type read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, its text replaced on each call.
	 */
	private Toast toast = null;

	static boolean isFirstRun = true;

	/**
	 * Posted on the seek bar to run 1000 ms after updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new AltProgressUpdateRunnable(this);

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string, and it survives recreation through the saved bundle.
	 */
	String statusText;

	/**
	 * Builds the share text for one item: the title, then whichever of artist, album and year are
	 * non-empty inside parentheses, then the URI for a remote item. With no title the URI alone is
	 * used, and a null item gives an empty description. The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String metadata = "";

		if (item != null) {

			metadata = item.getTitle();
			if (metadata != null && metadata.length() > 0) {
				String a = item.getArtist();
				String b = item.getAlbum();
				String c = item.getYear();

				boolean aPresent = false;
				boolean bPresent = false;
				boolean cPresent = false;

				if (a != null && a.length() > 0) {
					aPresent = true;
				}

				if (b != null && b.length() > 0) {
					bPresent = true;
				}

				if (c != null && c.length() > 0) {
					cPresent = true;
				}

				// Example: title Song, artist A, no album, year 2001 gives Song (A, 2001); with
				// only album B it gives Song (B).
				if (aPresent || bPresent || cPresent) {
					metadata += " (";
					if (aPresent) {
						metadata += a;

						if (bPresent) {
							metadata += ", " + b;
						}
						if (cPresent) {
							metadata += ", " + c;
						}
					} else if (bPresent) {
						metadata += b;
						if (cPresent) {
							metadata += ", " + c;
						}
					} else if (cPresent) {
						metadata += c;
					}
					metadata += ")";
				}
				// The URI is appended only in this branch, where the item has a title.
				if (item.isRemote()) {
					if (metadata.length() > 0) {
						metadata += " ";
					}
					metadata += item.getUri();
				}
			} else if (item.getUri() != null && item.getUri().length() > 0) {
				metadata = item.getUri();
			} else {
				metadata = "";
			}
		}

		return getString(R.string.listening_to, metadata);
	}

	/**
	 * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean isPhoneCapable() {
		boolean isCapable = true;
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isCapable = false;
		}
		return isCapable;
	}

	/**
	 * Asks Audio71044_PlaylistManager to load the saved playlist file, passing how old it may be.
	 * PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the result and
	 * PLAYLIST_NOT_LOADED by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.action.LOAD",
				null, this, Audio71044_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
				"Audio71044_playlist.json");
		intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * Shows the playlist field in the list, restores the scroll position written by savePosition
	 * and may start playback once. A null list view makes it do nothing.
	 */
	void bindListAdapter(ListView listView) {
		if (listView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist, so the list view keeps
		// the same adapter.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_audio71044));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Example: savePosition stored listIndex 7 and listTop -20, so row 7 is placed 20
			// pixels above the list's top edge.
			int listIndex = preferences.getInt("listIndex", 0);
			int listTop = preferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(listIndex, listTop);
		}

		// Starts track 0 when the service is stopped, or paused on a different playlist. A playing
		// service, or one paused on this playlist, is left alone. The flag is cleared either way,
		// so this happens at most once.
		if (pendingSelectionRestore && playlist != null && audioService != null) {
			boolean seekToBeginning = false;
			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				seekToBeginning = true;
			} else {
				if (audioService.isPaused() && isCurrentPlaylist == false) {
					seekToBeginning = true;
				}
			}

			if (seekToBeginning) {
				playTrack(0);
			}

			pendingSelectionRestore = false;
		}

		return;
	}

	/**
	 * Fills the trackInfo fields from an item and optional stream metadata. A null metadata, or
	 * the very object returned by ShoutcastMetadata.empty(), leaves the title bare and the stream
	 * section empty. Artist, album and year are always cleared, so those dialog sections stay
	 * hidden.
	 */
	void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata == null || metadata == ShoutcastMetadata.empty()) {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			// Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + separator + separator
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}

			// Status 0 shows the offline text and any other value the online text; listener
			// counts, peak, maximum and bitrate follow, one per line.
			trackInfoShoutcast =

					(metadata.getStatus() == 0 ? getString(R.string.metadata_status_offline)
							: getString(R.string.metadata_status_online))
							+ separator
							+ getString(R.string.metadata_current_listeners,
									metadata.getCurrentListeners(), metadata.getUniqueListeners())
							+ separator
							+ getString(R.string.metadata_peak_listeners,
									metadata.getPeakListeners())
							+ separator
							+ getString(R.string.metadata_max_listeners,
									metadata.getMaxListeners())
							+ separator
							+ getString(R.string.metadata_bitrate,
									metadata.getBitrate());
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Marks the lookup finished by clearing metadataTask and pendingItem, so onSaveInstanceState
	 * no longer saves a pending item. It then posts the result to the handler, so it is shown in a
	 * later message.
	 */
	void postTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new AltShowTrackRunnable(this, item, metadata));
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon; a missing indicator view is skipped.
	 */
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator and stores the mode name in preferences. A non-empty message is toasted; menu
	 * callers pass null.
	 */
	private void setPlaylistMode(PlaylistMode mode, String showMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist activityPlaylist = null;
		if (audioService != null) {
			activityPlaylist = audioService.getPlaylist();
		}

		if (activityPlaylist != null) {
			activityPlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE) {
				// When hasSameOrder reports that the service's list matches the one just shuffled,
				// as happens when both are the same object, the second shuffle is skipped and both
				// lists keep one order.
				if (playlist == null || !activityPlaylist.hasSameOrder(playlist))
					activityPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// getRepeatMode and getPlaylistMode read this file back, and their valueOf expects the
		// enum name written here.
		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and stores the name
	 * under REPEAT_MODE; a non-empty message is toasted.
	 */
	private void setRepeatMode(RepeatMode mode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * Sets play and pause to opposite visibility: pause shows only when performSync is true and
	 * the service holds this playlist. Buttons are looked up lazily, and a missing one is skipped.
	 */
	void updatePlayPauseButtons(boolean performSync) {
		boolean showPause = false;

		if (performSync && isPlayingPlaylist()) {
			showPause = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null URL; otherwise true unless it equals lastHtml, so with lastHtml null every
	 * non-null URL differs.
	 */
	boolean differsFromLast(String url) {
		boolean differs = false;

		if (url != null) {
			differs = !(url.equals(lastHtml));
		}

		return differs;
	}

	/**
	 * Selects a track and asks the service to play it. The index is stored on the playlist first
	 * and the item is read from the list adapter, and the method stops there when the item or the
	 * service is missing. Otherwise the playlist is handed to the service, auto-resume is turned
	 * off and a play intent carries the track index.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Needs a list adapter; the position is an adapter position, the same index stored on the
		// playlist above.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);

		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);

		audioService.syncPlaylist();

		audioService.setAutoResume(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

		intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", position);

		startService(intent);

		// Clearing the view lets the next updateSeekBar, once the service is prepared, find it
		// again and set the now-playing title.
		trackTitleView = null;

		// With no binding yet, the play intent is also used to bind; an already bound service only
		// needs the seek bar refreshed.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	// makes the service's playlist follow the newly loaded one
	void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds no playlist, the new one is simply handed over. When the
		// service's playlist does not match the activity's playlist field and is not the same
		// playlist as the new one, the method returns and the service keeps its own. Otherwise the
		// current track and player state are carried over before the new list is pushed.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();

			if (!servicePlaylist.matches((Object) playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// The service's current index is kept only if it still points at the item the
				// service is playing; otherwise that item is looked up with indexOf, then
				// indexOfUri. Example: index 3 no longer holds the current item, which sits at 5
				// in the new list, so 5 is used.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1
						|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
						}
					} else {
						trackIndex = -1;
					}
				}

				// An index that isValidIndex rejects leaves the new list's current index as it
				// was.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The new list takes the service's player state, whether or not the index changed.
			newPlaylist.setPlayerState(audioService.getState());
		}

		// Reached when the service had no playlist or when the lists matched; the early return
		// above skips it.
		audioService.setPlaylist(newPlaylist);
		audioService.syncPlaylist();
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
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

	/**
	 * Label for a ringtone type, used in error toasts; any type other than notification, alarm or
	 * ringtone throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the position
	 * holds an item, the item is not a live stream and, for a ringtone only, that the device can
	 * make calls. The first failed check shows a long toast and returns. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void requestSetRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();

			return;
		}

		AudioItem item = null;

		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			return;
		} else if (item.getType().isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();

			return;
		} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// Notification and alarm sounds are allowed on devices without telephony; only the
			// ringtone type is refused here.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();

			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent
				.putExtra(
						"com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM",
						item);

		serviceIntent.putExtra(
				"com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER",
				playlist.getFolder());

		serviceIntent
				.putExtra(
						"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);

		startService(serviceIntent);
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Same lazy lookup as setTotalTime; the receivers call this directly with formatted positions
	 * and 0:00.
	 */
	final void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Builds a fresh playlist with the stored modes and hands it to Audio71044_PlaylistManager as
	 * its current playlist. It then sends EXPAND with the resource arrays, the file name and the
	 * save-after flag. PlaylistManagerReceiver takes the result on PLAYLIST_EXPANDED and hides the
	 * progress shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71044_PlaylistManager.class);

		Playlist copyOfPlaylist = new PlaylistExpander(this).setPath("Audio71044/playlist_488280_503402_71044")
				.setOrder(PlaylistOrder.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (copyOfPlaylist != null) {
			Audio71044_PlaylistManager.setCurrentPlaylist(copyOfPlaylist);
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio71044_track_files);
			intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio71044_track_titles);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio71044_track_descriptions);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio71044_track_types);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
					"Audio71044_playlist.json");
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, no request is sent and the existing playlist is bound
			// again.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so it is saved and compared even
	 * when the title view is absent.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads REPEAT_MODE from preferences, defaulting to OFF. valueOf throws
	 * IllegalArgumentException on a stored name that matches no constant and never returns null,
	 * so the fallbacks below run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name());

			mode = RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());

			mode = PlaylistMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first visible row, its top offset, the playlist's player state and its current
	 * track in the activity's preferences, where bindListAdapter reads the row and offset back.
	 */
	private void savePosition() {
		int listIndex = getListView().getFirstVisiblePosition();

		View v = getListView().getChildAt(0);
		// The top is negative when the row is partly scrolled off; with no child rows it is 0.
		int listTop = (v == null) ? 0 : v.getTop();

		// save the position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, which is set before
	 * the SAVE request is sent with the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.action.SAVE",
				null, this, Audio71044_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
				"Audio71044_playlist.json");

		Audio71044_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; false without a service or a playlist.
	 */
	final boolean isPlayingPlaylist() {
		boolean isCachePlaylist = false;

		if (audioService != null && playlist != null) {
			isCachePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isCachePlaylist;
	}

	/**
	 * Stops blinking and shows the current time again; does nothing until currentTimeView has been
	 * found.
	 */
	void resetProgressIndicator() {
		if (progressIndicator != null && currentTimeView != null) {
			progressIndicator.stopBlinking();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void pauseProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.startBlinking();
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up if needed.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws both indicators from the values stored in preferences.
	 */
	void refreshModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds the share text. With a prepared service it uses the now-playing text, unless that is
	 * empty or the no_track string, plus the URI of a remote current item. Otherwise it describes
	 * the playlist's current item, and if nothing was produced it names the app.
	 */
	private Intent createShareIntent() {
		String listeningMessage = "";
		if (audioService != null && audioService.isPrepared()) {
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0
					&& track.equals(getString(R.string.no_track)) == false) {
				listeningMessage += getString(R.string.listening_to, track);
			}

			AudioItem audioItem = audioService.getCurrentItem();

			if (audioItem != null && audioItem.isRemote()) {
				if (listeningMessage.length() > 0) {
					listeningMessage += " ";
				}
				listeningMessage += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Also reached when the service exists but is not prepared.
			listeningMessage = describeItem(playlist.getCurrentItem());
		}

		// Also covers a prepared service whose text was no_track and whose item is not remote.
		if (listeningMessage.length() == 0) {
			listeningMessage = getString(R.string.listening_to,
					ActivityHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);

		return shareIntent;
	}

	/**
	 * If the refresh item does not exist yet, progressPending remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears a pending request too, so a later menu creation does not show progress.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Disables the seek bar without a service or when the service holds another playlist. For this
	 * playlist it enables the bar and, once the service is prepared, sets its range, position and
	 * both time labels, showing -1 from the service as 0 and 0:00. It also installs the seek
	 * listener and sets the play and pause buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null)
				seekBar.setEnabled(false);
			else
				 {
					if (isPlayingPlaylist() == false)
						seekBar.setEnabled(false);
					else
						 {
							seekBar.setEnabled(true);

							if (audioService.isPrepared()) {
								seekBar.setMax(audioService.getDuration());

								// A title view cleared by playTrack or onStop is found again here
								// through setTrackTitle.
								if (trackTitleView == null) {
									setTrackTitle(audioService.getNowPlayingText());
								}

								int seekPos = audioService.getPosition();

								if (seekPos != -1) {
									seekBar.setProgress(seekPos);

									setCurrentTime(TimeFormatter.format(seekPos));
								} else {
									seekBar.setProgress(0);

									setCurrentTime("0:00");
								}

								int totalLen = audioService.getDuration();

								if (totalLen != -1) {
									setTotalTime(TimeFormatter.format(totalLen));
								} else {
									setTotalTime("0:00");
								}

								// Only while playing is progressUpdater scheduled, 1000 ms from
								// now.
								if (audioService.isPlaying()) {
									seekBar.postDelayed(progressUpdater, 1000);
								}
							} else {
								// Not prepared yet: the bar sits at 0 and the time labels keep
								// their text.
								seekBar.setProgress(0);
							}

							seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(
									this));

							// Pause shows only while the service is actually playing.
							updatePlayPauseButtons(audioService.isPlaying());
						}
				}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	/**
	 * The helper runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches clicks from the control buttons and the two mode indicators by view id; a null
	 * view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands the activity's playlist to the service and starts its current track, or index
		// 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.syncPlaylist();

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);

				intent.putExtra(
						"com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
						0);

				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it changes tracks itself; otherwise only the
			// playlist's cursor moves and the list redraws, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();

				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next mirrors previous, moving the cursor with AdvanceReason.MANUAL when the service
			// holds another playlist.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(AdvanceReason.MANUAL);

				BaseAdapter adapter = (BaseAdapter) getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Shuffle toggles from the stored mode: SEQUENTIAL becomes SHUFFLE and anything else
			// becomes SEQUENTIAL.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			RepeatMode mode = getRepeatMode();

			switch (mode) {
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
		}
	}

	/**
	 * The item id carries the list row position set in onCreateContextMenu, and the group id
	 * selects the action. An id of -1 goes to the default handling; each listed group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {

			return super.onContextItemSelected(item);
		}

		boolean retval = true;
		// Example: row 2 with listOffset 0 gives playlist index 2.
		index += listOffset;

		switch (item.getGroupId()) {
		// Groups 1 to 3 go through requestSetRingtone, which runs its own checks and toasts.
		case 1: // ringtone

			if (ringtoneEnabled) {
				requestSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification sound

			if (notificationEnabled) {
				requestSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				requestSetRingtone(index, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4: // share

			// Builds a plain-text send intent from describeItem for this item; a missing playlist
			// or item shows a toast instead.
			if (shareEnabled)

			{
				Intent shareIntent = null;

				String listeningMessage = "";

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						listeningMessage = describeItem(audioItem);

						if (listeningMessage.length() == 0) {
							listeningMessage = getString(R.string.listening_to,
									ActivityHelper.getAppName(this, themeId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								listeningMessage);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: // track info

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioItem.getType().isLiveStream();

					// onPrepareDialog for the progress dialog reads pendingItem and starts the
					// lookup.
					pendingItem = audioItem;

					showDialog(DOWNLOAD_PROGRESS_DIALOG);
				}
			}

			break;
		case 11: // download and play

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				// Only downloadable, non-live items are handled. A bound cache service is called
				// directly; without one, AudioCacheService is started with a DOWNLOAD intent.
				// Group 11 passes true where group 12 passes false, matching the AUTOPLAY extra.
				if (audioItem != null && audioItem.isDownloadable()
						&& audioItem.getType().isLiveStream() == false) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.getUri(), false, true);
					} else {
						Intent intent = new Intent(
								"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.garvalix.mp3.sansinternet.extra.FROM_URI",
								audioItem.getUri());
						intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
								true);

						startService(intent);
					}
				}
			}

			break;
		case 12: // download

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable()
						&& audioItem.getType().isLiveStream() == false) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.getUri(), false, false);
					} else {
						Intent intent = new Intent(
								"com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.garvalix.mp3.sansinternet.extra.FROM_URI",
								audioItem.getUri());
						intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY",
								false);

						startService(intent);
					}
				}
			}

			break;
		case 13: // download all

			// Cancels any download of this item's URI, and only with a bound cache service.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}

			break;
		// Groups 14 and 15 both start the selected track.
		case 14: // play

			playTrack(index);
			break;
		case 15: // play
			playTrack(index);
			break;

		case 16: // pause the current track

			// Pauses only when this row is the current track of the playlist the service holds;
			// other rows are ignored. Group 17 applies the same rule to stop.
			if (audioService != null && playlist != null) {
				boolean cachedTrack = false;

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
					cachedTrack = true;
				}

				if (cachedTrack) {
					audioService.syncPlaylist();

					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

			}

			break;
		case 17: // stop the current track

			if (audioService != null && playlist != null) {
				boolean cachedTrack = false;

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
					cachedTrack = true;
				}

				if (cachedTrack) {
					audioService.syncPlaylist();

					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

			}

			break;

		case 18: // reset position

			// Seeks to 0 only for the service's current track, and resets the item's cached
			// progress whenever the cache service is bound; the list redraws if either happened.
			if (audioService != null && playlist != null) {
				boolean isOnCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());

				boolean isInCurrentPosition = false;
				if (isOnCurrentPlaylist) {
					isInCurrentPosition = playlist.isCurrentIndex(index);
				}

				boolean update = false;

				if (isInCurrentPosition) {
					audioService.syncPlaylist();
					audioService.setAutoResume(false);

					audioService.seekTo(0);

					update = true;
				}

				if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getItemUri(index),
							0);

					update = true;
				}

				if (update) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case 19: // delete from cache

			// Deletes the item's cached copy through the bound service, or by starting
			// AudioCacheService with a DELETE intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.getUri());
					} else {
						Intent intent = new Intent(
								"com.garvalix.mp3.sansinternet.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.garvalix.mp3.sansinternet.extra.FROM_URI",
								audioItem.getUri());

						startService(intent);
					}
				}
			}

			break;
		default:
			retval = super.onContextItemSelected(item);
			break;
		}

		return retval;
	}

	/**
	 * Inflates the controls, wires the click listeners, styles the screen and restores saved
	 * fields, then obtains a playlist. Unless the playlist manager is busy, an expandable playlist
	 * is requested with loadPlaylist and any other one is built from resources and bound at once.
	 * While the manager is busy, its broadcast supplies the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 the inflated view keeps the id given in its own layout.
			stub.setInflatedId(-1);

			View v = stub.inflate();

			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) v
						.findViewById(R.id.track_title);
				if (textView != null) {
					// An unparsable color leaves the layout's own color.
					try {
						textView.setTextColor(ColorParser
								.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// keep the layout's color
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleView = findViewById(R.id.indicator_shuffle_box);

		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}

		View repeatView = findViewById(R.id.indicator_repeat_box);

		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActivityHelper.getThemeId((Context) this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActivityHelper.styleActionBar(
					actionBar, themeManager.getStyle(this, "classic"));
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageBinder.setImage(backgroundImage, getResources(),
					R.drawable.audio71044_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);

		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoPending;

		// Restores the dialog fields and flags written by onSaveInstanceState; setTrackTitle puts
		// the saved title back on the view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A lookup that was pending, or a dialog that was showing, at save time counts as
			// track info in progress.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		pendingSelectionRestore = false;

		// An idle playlist manager means this screen starts the load itself or builds the list
		// directly.
		if (Audio71044_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio71044_track_types,
					R.array.Audio71044_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;

				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; with track
				// info in progress the age limit is 0.
				if ((showingTrackInfo == false) && !trackInfoPending) {
					maxAgeMillis = 1000 * 60 * 60 * 24;
				} else {
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);

			} else {
				// A non-expandable playlist is built at once from the four resource arrays with
				// the stored modes and shown immediately.
				playlist = new PlaylistExpander(this).setPath("Audio71044/playlist_488280_503402_71044")
						.setResources(
								this,
								R.array.Audio71044_track_files,
								R.array.Audio71044_track_titles,
								R.array.Audio71044_track_descriptions,
								R.array.Audio71044_track_types)
						.setOrder(PlaylistOrder.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				bindListAdapter(listView);
			}
		} else {
			// Only a fresh start recomputes expandability; a recreated screen keeps the values
			// restored above.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio71044_track_types,
						R.array.Audio71044_track_files);

				needRefreshAction = playlistIsExpandable;
			}

			// If an expansion is running, the refresh progress is requested now; progressPending
			// carries it until the menu exists.
			if (Audio71044_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppStyler.apply(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds track-info, ringtone, notification, alarm and share items for a valid row. Each item id
	 * is the raw row position, and onContextItemSelected adds listOffset itself, so the offset is
	 * not applied twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = info.position + listOffset;

		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the row has an item, whose title then heads the
				// menu.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item needs a device that can make calls, the same rule
			// requestSetRingtone applies.
			if (ringtoneEnabled &&  isPhoneCapable()) {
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

	/**
	 * Creates dialog 0 through DialogFactory, plus the track-info and progress dialogs; other ids
	 * go to the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG:

			// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
			// shown.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener2(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
			break;
		case DOWNLOAD_PROGRESS_DIALOG:

			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new CancelSearchListener(this));

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Adds the list menu and then the default menu. The share provider gets the share intent built
	 * at this moment. The refresh item is kept only when needRefreshAction is set, and a pending
	 * progress request is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareActionProvider != null) {
					shareActionProvider
							.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the metadata task with interruption allowed and drops the service, pending item and
	 * background image references.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (metadataTask != null) {
			metadataTask.cancel(true);

			metadataTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the row's track, shifted by listOffset, when the resulting index is not negative.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = position + listOffset;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * handled decides whether ActivityHelper and the default handler are consulted; in every other
	 * case the method returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:

			// stop the player service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so bindListAdapter can restore it when
			// the expanded playlist arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:

			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so ActivityHelper.handleOptionsItem and possibly
		// the default handler still see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:

			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:

			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}

		if (handled == false && ActivityHelper.handleOptionsItem(this, item) == false) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground and clears
	 * configRetained.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		savePosition();

		configRetained = false;
	}

	/**
	 * For the track-info dialog it fills the views from the saved fields; for the progress dialog
	 * it starts fetching details for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Nothing is filled unless the dialog is meant to show and its view was inflated in
			// onCreateDialog.
			if (showingTrackInfo == false || trackInfoView == null) {
				break;
			}

			TextView textView;

			textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);

			if (textView != null) {
				// An empty title shows the track_has_no_title text.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			// Each optional section shows its heading, divider and text only when the text is
			// non-empty, and otherwise hides all three. The same pattern repeats for album, year,
			// stream details and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll task is posted, so it runs after this method has finished filling
					// the dialog.
					ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new ScrollToPositionTask2(
								this, scrollView));
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		case DOWNLOAD_PROGRESS_DIALOG:

			// Without a pending item, a failure toast is posted instead.
			if (pendingItem != null) {
				AudioItem audioItem = pendingItem;

				boolean use_cache = audioItem.getType().isLiveStream();

				// Live streams use RemoteInfoTask on the URI unless it equals lastHtml, in which
				// case empty metadata is posted straight away.
				if (use_cache) {
					boolean differ = differsFromLast(audioItem.getUri());

					if (differ == false) {
						postTrackInfo(audioItem,
								ShoutcastMetadata.empty());
					} else {
						pendingItem = audioItem;

						AudioItemTrackListener imsl = new AudioItemTrackListener(
								this, audioItem);

						RemoteInfoTask task = new RemoteInfoTask(imsl);

						metadataTask = task;

						task.execute(audioItem.getUri());
					}
				} else {
					pendingItem = audioItem;

					TrackInfoCallback2 trackInfoCallback = new TrackInfoCallback2(
							this, audioItem);

					// Asset items are opened from the app's assets, prefixed with the playlist
					// folder; other items go to LocalInfoTask by URI.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);

						metadataTask = task;

						AssetFileDescriptor descriptor = null;

						try {
							String filename = audioItem.getUri();

							String folder = playlist != null ? playlist.getFolder() : null;

							// Example: folder music and URI a.mp3 open music/a.mp3; a null or
							// empty folder uses the URI as it is.
							if (folder != null && !("".equals(folder))) {
								filename = folder + "/" + filename;
							}

							descriptor = getAssets().openFd(filename);

							task.execute(descriptor);
						} catch (IOException ie) {
							// A file that cannot be opened clears the task and the pending item
							// and posts TrackInfoUpdater.
							ie.printStackTrace();

							metadataTask = null;

							pendingItem = null;

							if (handler != null) {
								handler.post(new TrackInfoUpdater(this,
										audioItem));
							}

						}
					} else {
						LocalInfoTask task = new LocalInfoTask(
								trackInfoCallback);

						metadataTask = task;

						task.execute(audioItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoFailureToast(this));
				}
			}

			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
				boolean shuffleIsOn = false;

				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					shuffleIsOn = false;
				} else {
					shuffleIsOn = true;
				}

				int id;

				if (shuffleIsOn) {
					id = R.id.shuffle_mode_on;
				} else {
					id = R.id.shuffle_mode_off;
				}

				MenuItem shuffleItem = shuffleSubmenu.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				int id;

				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = repeatSubmenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED expands again and SAVED reloads
	 * with a one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status = Audio71044_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);

		// Held until onResume, which applies it to the list.
		listState = icicle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Marks that the activity is kept across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and all fields that onCreate reads back under the same keys. The
	 * dialog's scroll offset is captured only while track info is showing and its scroll view
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);

		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services, registers the three receivers and updates the seek bar.
	 * Each registration happens only when its receiver field is null, which matches onStop
	 * unregistering and nulling them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		getSupportActionBar();

		streamType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops onStart from binding a second time until onStop resets it.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false) {
			bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver acts on STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and
		// ERROR; TRACK_CHANGED is registered but causes no work there.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio71044$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio71044$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// The receiver ignores PLAYLIST_SAVED, and for ERROR it acts only on the ERROR_EXPANDING
		// status.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.mp3.sansinternet.Audio71044.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio71044$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service has not connected yet, the seek bar stays disabled.
		updateSeekBar();

		return;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist
		if (playlistIsExpandable && Audio71044_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Saves only an expandable playlist, and only when the manager is not already saving
			// or expanding.
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The cache connection is unbound on every stop.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped, so setTrackTitle and updateSeekBar find them again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);

		return;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
