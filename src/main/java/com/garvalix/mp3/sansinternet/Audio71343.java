/*
 * Runs a list screen for one bundled playlist and drives playback through a bound AudioService and
 * a bound AudioCacheService. onCreate either builds the playlist straight from string-array
 * resources, or asks Audio71343_PlaylistManager to load a saved JSON copy; the
 * PlaylistManagerReceiver then takes the loaded or expanded result, hands it to the service and
 * refreshes the adapter. onStart binds both services and registers three receivers, and onStop
 * undoes each of these, so the two must stay paired. Shuffle and repeat choices live in a
 * shared-preferences file and are mirrored into both the activity's playlist and the service's
 * playlist. A track-info dialog is filled by background tasks whose results come back through the
 * handler.
 */
package com.garvalix.mp3.sansinternet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Implements OnClickListener so the play, pause, previous, next, shuffle-box and repeat-box views
 * wired in onCreate all land in the single onClick, which dispatches on the view id.
 */
public class Audio71343 extends SherlockListActivity implements View.OnClickListener {
    static boolean enabled = true;
    /**
     * -1 means the theme has not been resolved yet; onCreate asks ActivityHelper for it only while
     * the field still holds -1, and createShareIntent passes the resolved value on to
     * ActivityHelper.getAppName.
     */
    int themeStyle = -1;
    /**
     * Static, so one styler instance serves every instance of this activity; onCreate only asks it
     * for the "classic" style.
     */
    private static ActionBarStyler themeHelper = new ActionBarStyler();
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. It may be replaced wholesale when PlaylistManager broadcasts a
     * loaded or expanded list, and it is compared with the service's playlist through
     * isSamePlaylist to decide whether the controls on this screen apply to what is playing.
     */
    Playlist playlist;
    AudioCacheStore listTask;
    /**
     * Scroll state of the list, set by onRestoreInstanceState and applied once in onResume, then
     * cleared so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Null until the service connection delivers it and nulled again in onDestroy, so the methods
     * that use it check it first or rely on isPlayingPlaylist, which only returns true when it is
     * set.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * While false, onStart binds the cache service; onStop resets it to false after unbinding so
     * the next onStart binds again.
     */
    boolean cacheReady;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    String statusText;
    SeekBar seekBar;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is available, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * When true, updateListAdapter may start track 0 after a new playlist arrives; onCreate sets
     * it to false.
     */
    boolean needPlaylistRefresh;
    /**
     * Added to every list position to turn it into a playlist index, both for taps and for
     * context-menu items. With an offset of 0, a tap on row 5 plays playlist index 5.
     */
    private int trackOffset;
    /**
     * Together with bindRequested this prevents a second bindService for the audio service:
     * bindRequested is set as soon as a bind is issued, and onStop unbinds when either flag is
     * set, then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track-info dialog is open; it is saved and restored so a recreated activity can
     * refill the dialog from the track-info strings below.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched for dialog 3. It is saved under
     * "GettingTrackInfo" so a fetch in progress survives recreation, and it is cleared once a
     * result is posted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task for dialog 3; onDestroy cancels it and postTrackInfoResult clears
     * it.
     */
    LoadTask metadataTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTaskB trackInfoTask;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured on save and restored through
     * ScrollToPositionRunnable3 after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Compared by hasNewHtml with a stream URI to skip a remote metadata fetch. Being volatile, a
     * value written on another thread is seen by the UI thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable with the track types and files arrays; it decides whether the
     * playlist comes through PlaylistManager (load, expand, save) or is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate which context-menu entries are added and which selected entries are acted
     * on; shareMenuEnabled gates the options-menu share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * (track-info results and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the default display's rotation in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Resolves the repeat mode, with the shared preference taking priority. A missing key yields
     * the stored default OFF, so the playlist and the service are consulted only when no
     * preferences object comes back. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // This file name is shared with getPlaylistMode, setPlaylistMode and setRepeatMode; all
        // four must use the same name, or a saved choice will not be read back.
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Resolves the playlist mode the same way as getRepeatMode: the saved preference first, with
     * SEQUENTIAL as the default when the key is missing, and the playlist or service only when
     * there is no preferences object.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String playlistModeName = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null){
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Records the list scroll position so updateListAdapter can put it back with
     * setSelectionFromTop. If row 7 is the first visible row and is pushed 30 pixels above the
     * top, this stores listIndex 7 and listTop -30.
     */
    private void savePosition() {
        int firstItem = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child at 0, so the offset falls back to 0 rather than throwing.
        int firstTop = firstView == null ? 0 : firstView.getTop();
        // getPreferences opens this activity's private preferences file, which is separate from
        // the shared file used for repeat and playlist modes.
        SharedPreferences options = getPreferences(MODE_PRIVATE);
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);
                editor.putInt("listTop", firstTop);
                if (playlist != null) {
                    // Player state and current index are written only when a playlist exists, so
                    // earlier values stay in place otherwise.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist as this screen; transport controls and the service receiver use this to ignore
     * playback of other lists.
     */
    final boolean isPlayingPlaylist() {
        return !(audioService == null || playlist == null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reports true when the telephony manager is unavailable, so only a device that explicitly
     * reports PHONE_TYPE_NONE counts as having no phone; this blocks the ringtone option on such
     * devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the text for ACTION_SEND. When the service is prepared, its now-playing text is used,
     * followed by the URI of a remote item; otherwise the label of the playlist's current item is
     * used; when both give nothing, the app name fills the listening_to string.
     */
    private Intent createShareIntent() {
        // this is getting the
        // now playing text
        String nowPlayingText = "";
        // The service text is only trusted while the service is prepared; before that, the
        // activity's own playlist supplies the label.
        if (audioService != null && audioService.isPrepared()) {
            String serviceText = audioService.getNowPlayingText();
            if (serviceText != null &&
                    serviceText.length() > 0 &&
                    !serviceText.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, serviceText);
            }
            // For a remote item the stream URI is appended after a space, so a prepared stream
            // with text "Show" and URI u gives the listening_to text for "Show", then " u".
            AudioItem title = audioService.getCurrentItem();
            if (title != null && title.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += title.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            nowPlayingText = getTrackLabel(item);
        }
        // Ensures the shared text is never empty by naming the app instead.
        if (nowPlayingText.length() == 0) {
            String name = ActivityHelper.getAppName(this, themeStyle);
            nowPlayingText = getString(R.string.listening_to, name);
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return share;
    }

    /**
     * Keeps exactly one of the play and pause buttons visible. Both views are looked up lazily,
     * because onStop does not clear them and they may not exist if the controls stub failed to
     * inflate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // the pause button only shows while this activity's playlist is the one playing
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item already exists, the spinner replaces its icon at once; otherwise the
     * request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any spinner and also any parked request, so a later menu creation does not show a
     * stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Plays a track of this screen's playlist: it selects the index, hands the playlist to the
     * service, then starts the service with the play action and the index. The service is started
     * before binding so it keeps running after onStop unbinds it.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist; with no item or no service,
        // nothing is sent, but the playlist's current index has already moved.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoResume(false);
            // Intent action and target class both come from the bound service, so the play request
            // reaches whichever service class is bound.
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", index);
            startService(play);
            // Dropping the cached title view makes updateSeekBar pull the new now-playing text,
            // since it only sets the title when this reference is null.
            trackTitleView = null; // force reset
            // When not yet bound, the connection callback takes over once it arrives; when already
            // bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reuses a single Toast so quick repeated taps replace the text shown rather than queuing one
     * toast per tap; null or empty messages are ignored.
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
     * Formats an item for sharing as title, then an optional parenthesised group, then the URI for
     * remote items. Title "Song", subtitle "Live", track "3", empty part gives "Song (Live, 3)";
     * title "Song" with only part "B" gives "Song (B)". A blank title falls back to the URI alone.
     * The result is always wrapped in the listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.getTitle();
            if (trackLabel != null && trackLabel.length() > 0) {
                String itemTitle = item.getSubtitle();
                String itemTrack = item.getTrack();
                String itemPart = item.getPart();
                boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
                boolean hasTrack = itemTrack != null && itemTrack.length() > 0;
                boolean hasPart = itemPart != null && itemPart.length() > 0;
                // Only the non-empty pieces go into the parentheses, joined by ", ", and the
                // parentheses are left out entirely when all three are empty.
                if (hasTitle || hasTrack || hasPart) {
                    trackLabel += " (";
                    if (hasTitle) {
                        trackLabel += itemTitle;
                        if (hasTrack) {
                            trackLabel += ", " + itemTrack;
                        }
                        if (hasPart) {
                            trackLabel += ", " + itemPart;
                        }
                    } else if (hasTrack) {
                        trackLabel += itemTrack;
                        if (hasPart) {
                            trackLabel += ", " + itemPart;
                        }
                    } else if (hasPart) {
                        trackLabel += itemPart;
                    }
                    trackLabel += ")";
                }
                // A remote item gets its URI appended after a space, so listeners receive the
                // stream address as well as the title.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.getUri();
                }
            } else {
                // With no title, the URI is the whole label; an item with neither gives an empty
                // label inside listening_to.
                String source = item.getUri();
                if (source != null && source.length() > 0) {
                    trackLabel = item.getUri();
                } else {
                    trackLabel = "";
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Maps a RingtoneManager sound type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Sets a playlist item as ringtone, notification sound or alarm by starting SetRingtoneService
     * with the item, the playlist folder and the type. It checks in order that external storage is
     * mounted, a playlist exists, the index is valid, the item is not a live stream, and, for
     * ringtones only, that the device has a phone; each failed check shows a different toast.
     */
    private void setAsSound(int index, int type) {
        // first, make sure there is an SD card mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // An invalid index leaves item null, which leads to the could-not-get-item toast.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file, so the toast names the requested sound type
                    // and nothing is started.
                    if (item.getType().isLiveStream()) {
                        final String toastMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed alongside the item, and the service result is
                        // broadcast to SetRingtoneReceiver.
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtone.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon. A null mode would throw
     * NullPointerException in the switch, so callers pass a resolved mode.
     */
    private void updateShuffleIndicator(PlaylistMode playlistMode) {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a playlist mode to the activity's playlist (shuffling it for SHUFFLE) and to the
     * service's playlist, updates the indicator, persists the choice and optionally shows a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            // Switching back to SEQUENTIAL does not unshuffle here; only the mode is changed.
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                currentPlaylist.setPlaylistMode(mode);
                if (mode == PlaylistMode.SHUFFLE) {
                    // The service's list is shuffled only when the activity has no playlist or the
                    // two orders differ, so a service list already in the activity's new order
                    // keeps it and the visible list matches what plays.
                    if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) {
                        currentPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persisting the mode lets getPlaylistMode return it after a restart, and the playlist
        // receiver reapplies it to freshly loaded playlists.
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String playlistModeName = mode.name();
                editor.putString("PLAYLIST_MODE", playlistModeName);
                editor.commit();
            }
        }
        // The indicator taps pass a message, while the options-menu path passes null and shows no
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, ONE_TRACK and ALL_TRACKS each get their own icon; any other value shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS :
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, updates the indicator and persists
     * the name so getRepeatMode and later loaded playlists pick it up.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes both indicators from the persisted modes; called after a playlist is loaded or
     * expanded.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the view up lazily and skips the update when the layout has no such view.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the total time; onStop does not clear this reference.
     */
    final void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns the seek bar to 0 and the current time to "0:00" after playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Drives the blinking of the current-time text while playback is paused, through
     * BlinkRunnable2 holding this activity.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable2(this));

    /**
     * Besides stopping the blink, the time view is forced visible, because blinking can leave it
     * hidden; nothing happens if the view was never looked up.
     */
    private void stopProgressBlink() {
        if (progressIndicator != null && timeCurrentView != null) {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when this screen's playlist is paused, both from the service receiver and after a
     * playlist load.
     */
    void startProgressBlink() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    /**
     * The same connection object must be passed to bindService and unbindService, so these are
     * created once per activity and reused for every bind.
     */
    private ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);

    /**
     * Syncs the seek bar with the service: it is enabled only while this screen's playlist is the
     * one in the service, its max is the duration and its progress the position, both times are
     * set, a progress update is scheduled while playing, and the play and pause buttons are
     * corrected.
     */
    final void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, duration and position are not read and the bar
                // simply sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only reloaded when the view reference was cleared, which
                    // playTrack and onStop do on purpose.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service has no position yet, and the bar and text fall back to
                    // 0 and "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration is read again for the label; -1 gives "0:00" as total time.
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTimeText(TimeFormatter.format(max));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater is run once, one second later, and only while audio is
                    // actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call, replacing any earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekProgressListenerA(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar is disabled so dragging it
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Posted by updateSeekBar with a one-second delay while playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnableA(this);

    /**
     * Builds the screen: it inflates the transport controls, wires their clicks, styles the action
     * bar and background, restores saved state, then either builds the playlist from resources,
     * starts a load through PlaylistManager, or waits for a load or expansion already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are inflated from a stub; if inflation yields nothing, the stub is hidden
        // and later lookups of the control views return null, which every control method
        // tolerates.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id it has in its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null ) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    // A colour string that ColorParser rejects is ignored, and the title keeps the
                    // layout's colour.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch(IllegalArgumentException ex) {}
                }
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other controls are only looked up to attach the listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        if (themeStyle == -1) {
            themeStyle = ActivityHelper.getThemeId(this);
        }
        // The action bar gets the "classic" style from the shared styler.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.styleActionBar(actionBar, themeHelper.getStyle(this, "classic"));
        }
        ListView listView = getListView();
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);
        // The background image and the frosting colour over it are optional views, each set only
        // when present.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageBinder.setImage(backgroundImage, getResources(), R.drawable.audio71343_background_image);
        }
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7F333333);
        }

        boolean restoringTrackInfo;
        // Saved state brings back the track-info dialog contents, the title text, and the refresh
        // and expandable flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String value = "got mLastBad7Html: " + lastBadHtml;
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was in flight or the dialog was
            // showing; this later forces a zero maximum age when loading the playlist.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title goes through setTrackTitle, so statusText and the view match
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared here, so the first adapter update after creation does not auto-start playback.
        needPlaylistRefresh = false;
        // When PlaylistManager is not already loading or expanding, this decides the source of the
        // playlist; when it is busy, the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast caught by
        // the receiver registered in onStart delivers the result instead.
        if (!Audio71343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71343_track_types,
                    R.array.Audio71343_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, on a normal start; 0 when track
                // info is being shown or restored.
                long maxAgeInMillis = !showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(maxAgeInMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the persisted modes, so no broadcast is involved and the adapter can be set
                // right away.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio71343/playlist_488280_503402_71343")
                        .setResources(this, R.array.Audio71343_track_files, R.array.Audio71343_track_titles, R.array.Audio71343_track_descriptions, R.array.Audio71343_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // The expandable flag is computed here only on a fresh start, because with saved state
            // it was already restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71343_track_types,
                        R.array.Audio71343_track_files);
            }
            // The spinner reflects an expansion still running in PlaylistManager; the matching
            // broadcast hides it.
            if (Audio71343_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppStyler.apply(this);
        // The window manager's default display supplies the rotation stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI or one equal to the stored
     * value returns false, and the caller then skips the remote fetch.
     */
    private boolean hasNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * A source counts as cached only when the cache service is bound, the source is non-empty and
     * the file path the service maps it to exists on disk.
     */
    boolean isCached(String source) {
        return audioCacheService != null && source != null && source.length() > 0
                && new File(audioCacheService.getFilePath(source)).exists();
    }

    /**
     * Fills the track-info strings for an item. Shoutcast metadata adds the song title under the
     * item title and a block of status and listener lines; without it, only the item title and
     * description are set. Artist, album and year are always cleared here.
     */
    void setTrackInfo(AudioItem item, ShoutcastMetadata shoutcast) {
        // The comparison with empty() is by reference, so only the very object returned by empty()
        // counts as having no metadata.
        if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Item title "Radio" with song title "Tune" gives "Radio", two line separators, then
            // "Tune".
            if (shoutcast.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + shoutcast.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online; each figure goes on its own line, separated by
            // the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcast.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcast.getCurrentListeners()), Integer.valueOf(shoutcast.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcast.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcast.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcast.getBitrate()))).toString();
        } else {
            // Without metadata the shoutcast section is blank, and onPrepareDialog hides it.
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a metadata fetch finishes; it clears the task and the pending item first, so a
     * save during the hand-off no longer records a fetch in progress, then posts
     * TrackLoadedRunnableA to the UI thread.
     */
    void postTrackInfoResult(AudioItem item, ShoutcastMetadata shoutcast) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackLoadedRunnableA(this, item, shoutcast));
        }
    }

    /**
     * Attaches the playlist to the list: it creates the adapter on first use and afterwards swaps
     * the playlist into the existing one, then restores the scroll position from savePosition, and
     * finally, when needPlaylistRefresh is set, may start track 0.
     */
    private void updateListAdapter(ListView listView) {
        if (listView != null) {
            // getListAdapter is null only before the first update, so later playlists reuse the
            // same PlaylistAdapter instance.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71343));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the first visible row and its pixel offset; a fresh install restores row 0
            // at offset 0.
            SharedPreferences options = getPreferences(MODE_PRIVATE);
            if (options != null) {
                int firstItem = options.getInt("listIndex", 0);
                int firstTop = options.getInt("listTop", 0);
                getListView().setSelectionFromTop(firstItem, firstTop);
            }

            // Track 0 starts only when the service is stopped, or paused on a different playlist;
            // the flag is then cleared so the auto-start happens only once.
            if (needPlaylistRefresh && playlist != null && audioService != null) {
                boolean matchingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList)) {
                    playTrack(0);
                }
                needPlaylistRefresh = false;
            }
        }
    }

    // hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // When the service's playlist differs from the activity's but is the same playlist as the
        // loaded one, the loaded copy takes over the service's current track; if the service plays
        // an unrelated playlist, the method returns without touching it.
        if (audioService != null && loaded != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service already matches the activity's playlist, no index mapping is
                // needed and only the player state is copied.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's stored index is trusted only when the item at that index is
                    // the item the service reports as current.
                    int serviceIndex = audioServicePlaylist.getCurrentIndex();
                    // Otherwise the current item is located in the loaded list, first by item and
                    // then by URI; if the service is on index 4 and that item sits at index 6 in
                    // the loaded list, the loaded list's current index becomes 6.
                    if (serviceIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = loaded.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loaded.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the loaded list keeps
                    // its own current index.
                    if (loaded.isValidIndex(serviceIndex)) {
                        loaded.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the player state lets the adapter show the playing or paused row
                // correctly.
                loaded.setPlayerState(audioService.getState());
            }
            // The loaded list becomes the service's playlist, and syncPlaylist makes the service
            // act on it.
            audioService.setPlaylist(loaded);
            audioService.syncPlaylist();
        }
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the resource arrays: an empty playlist
     * carrying path, order and the persisted modes is placed in the manager's static slot, the
     * EXPAND intent carries the resource ids and the JSON file name, and the spinner stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    final void expandPlaylist() {
        Intent expand = new Intent("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71343_PlaylistManager.class);
        // This local deliberately shadows the field, so the activity's current list stays in place
        // until the manager reports back.
        Playlist playlist = new PlaylistExpander(this)
                .setPath("Audio71343/playlist_488280_503402_71343")
                .setOrder(PlaylistOrder.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        // The manager reads this static playlist, so it must be set before startService.
        if (playlist != null) {
            Audio71343_PlaylistManager.setCurrentPlaylist(playlist);
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71343_track_files);
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71343_track_titles);
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71343_track_descriptions);
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71343_track_types);
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71343_playlist.json");
            // SAVE_AFTER_EXPANDING makes the expanded list get written to the JSON file that
            // loadPlaylist later reads.
            expand.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing the maximum acceptable age in
     * milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent load = new Intent("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.LOAD", null, this, Audio71343_PlaylistManager.class);
        load.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71343_playlist.json");
        load.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(load);
    }

    /**
     * Saves the activity's playlist to the JSON file. The static current playlist must be set
     * before startService, since the manager saves that object.
     */
    final void savePlaylist() {
        Intent save = new Intent("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.action.SAVE", null, this, Audio71343_PlaylistManager.class);
        save.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio71343_playlist.json");
        Audio71343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Receives PlaylistManager results while the activity is started: a loaded or expanded
     * playlist replaces the activity's list and is pushed to the service, a failed load triggers
     * an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // bReceive is worked out before the field is replaced, so it compares the service's
            // list with the old activity list: true when the service has none or holds the same
            // playlist.
            if ("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean bReceive;
                if (audioService == null) {
                    bReceive = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bReceive = true;
                } else {
                    bReceive = false;
                }
                // The persisted modes override whatever the loaded file carried, so the user's
                // latest shuffle and repeat choices hold.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                // The manager hands results over through a static slot rather than through the
                // intent.
                Playlist loaded = Audio71343_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    // The service is synced first, so updateListAdapter's auto-start check sees
                    // the service's current state.
                    syncServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    updateIndicators();
                    // The loaded list is saved again with the reapplied modes.
                    savePlaylist();
                    // When the service had no list or the same one, it is given the new object
                    // outright, so later changes on this screen reach what is playing.
                    if (bReceive) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    // After the switch the seek bar is resynced, and a paused service on this
                    // playlist resumes blinking the time.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlayerState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy is usable, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the result is not re-saved here and the spinner
                // is hidden afterwards.
                boolean bReceive;
                if (audioService == null) {
                    bReceive = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bReceive = true;
                } else {
                    bReceive = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist expanded = Audio71343_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    syncServicePlaylist(playlist);
                    updateListAdapter(getListView());
                    updateIndicators();
                    if (bReceive) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden even if the manager's slot was empty.
                hideRefreshProgress();
            } else if (!"com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches here; PLAYLIST_SAVED and other actions are
                // ignored.
                String stringStatus = intent.getStringExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Mirrors the audio service's broadcasts onto the controls, but only while isPlayingPlaylist
     * holds, so playback of another list never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.STATE");
                    int serviceType = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant; a missing extra makes
                    // valueOf throw NullPointerException.
                    PlayerState state = PlayerState.valueOf(playerStateName);
                    switch (state) {
                        // While preparing, the title takes the service's new text, the pause
                        // button shows, and the bar and time are reset to the start.
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped :
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopProgressBlink();
                            // On stop the title is blanked unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing :
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlink();
                            break;
                        // Pausing shows the play button and starts the time blink.
                        case Paused :
                            updatePlayPauseButtons(false);
                            startProgressBlink();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the rows so the playing indicator follows the
                    // service.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and time text directly, without asking the
                    // service.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.garvalix.mp3.sansinternet.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text is shown as the no-track placeholder, and a stopped service
                    // blanks a real title instead of showing the new text.
                    String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garvalix.mp3.sansinternet.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it was.
                    String errorText = intent.getStringExtra("com.garvalix.mp3.sansinternet.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Paired with the ringtone filter in onStart and unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Declared for cache broadcasts; onStart registers no instance of it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts need no handling in this screen
        }
    }

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState still
     * saves the latest text.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Binds the audio and cache services and registers the three receivers. Each step is guarded
     * by its flag or null check, so running onStart again after onStop re-establishes them without
     * doubling up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        getSupportActionBar();
        // The player type is reread on every start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if it is not running; bindRequested is
        // set first so playTrack does not bind a second time before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent play = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection and tracked through cacheReady.
        if (!cacheReady) {
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists every action its receiver handles, plus CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.garvalix.mp3.sansinternet.Audio71343.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The service may not be connected yet, in which case the seek bar is simply disabled
        // until a later update.
        updateSeekBar();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from PlaylistManager's
     * stored status: EXPANDED triggers a new expansion, SAVED reloads the file if it is at most
     * one day old (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio71343_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Mirrors onStart: it saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the track-info task, unbinds both services, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio71343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Either flag means a bind was issued, so unbinding with the same connection object is
        // required before both flags are cleared.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheReady = false;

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

        // Dropping these references makes setTrackTitle and updateSeekBar look the views up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed, since the receiver that would hide it is gone until the next
        // start.
        hideRefreshProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * Applies the list state saved across recreation once; onRestoreInstanceState runs before
     * onResume, so the value is ready here.
     */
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
     * Saving the scroll position on every pause lets updateListAdapter restore it the next time a
     * playlist is attached.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Cancels an unfinished metadata fetch, drops the pending item and the service reference, and
     * clears the drawables of the background image view.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Keeps the list's parcelled state for onResume to apply.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Saves the list state, the pending fetch item, the track-info strings and the dialog scroll,
     * along with the flags onCreate reads back under the same keys; a key renamed here must be
     * renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it is showing; otherwise the
        // last stored value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Builds the options menu from two resources. The share provider gets its intent when the menu
     * is created, so the text reflects the track at that moment. The refresh item is kept only
     * when needRefreshAction is set, and any parked spinner request is replayed onto it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // With sharing turned off, the item is removed instead of being hidden.
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item reference must be set before showRefreshProgress, which needs it to
        // attach the spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries that match the current persisted modes each time the menu is
     * shown; any repeat mode other than the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem menuItem = shuffleSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int id = -1;
                switch (repeatMode) {
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so
     * ActivityHelper.handleOptionsItem and the superclass still see them, and the repeat entries
     * apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Whatever the state, this entry shows the no-current-track toast.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Items not handled here go first to ActivityHelper, then to the superclass.
        return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Converts the tapped row to a playlist index through trackOffset and plays it; a negative
     * result is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int selectedIndex = trackOffset + position;
        if (selectedIndex >= 0) {
            playTrack(selectedIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Creates three dialogs: 0 from DialogFactory, 2 the track-info view with OK and cancel
     * listeners, and 3 an indeterminate progress dialog whose cancel listener receives this
     * activity. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 0 :
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissClickListener(this))
                        .setOnCancelListener(new DismissCancelListener2(this))
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new LoadCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track-info strings every time it is shown, and only while
        // showingTrackInfo is set.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    // title
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing title shows the no-title text rather than an empty line.
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // artist
                    View heading, line;
                    // Each section's heading, divider line and text are shown together when its
                    // string is non-empty and hidden together otherwise; artist, album, year,
                    // shoutcast and description all follow this pattern.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the scroll is posted so it runs after the description
                                // text has been laid out.
                                scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata fetch for pendingItem: live streams use a remote task
            // unless the URI matches lastBadHtml, assets read an asset file descriptor, and
            // anything else uses a local task. Each path ends in a runnable posted to the UI
            // thread.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (hasNewHtml(item.getUri())) {
                        pendingItem = item;
                        ItemLoadListenerA listener = new ItemLoadListenerA(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.getUri()});
                    } else {
                        // Skipping the fetch still posts a result, with empty metadata, so the
                        // dialog flow continues.
                        postTrackInfoResult(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // pendingItem stays set while the task runs, so onSaveInstanceState can resume
                    // the fetch after recreation.
                    pendingItem = item;
                    TrackInfoListenerA listener = new TrackInfoListenerA(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String name = item.getUri();
                            // Asset names are resolved inside the playlist folder when it is
                            // non-empty, so folder "music" with URI "a.mp3" opens "music/a.mp3".
                            String path = playlist != null ? playlist.getFolder() : null;
                            if (path != null && !"".equals(path)) {
                                name = path + "/" + name;
                            }
                            // openFd throws IOException when the asset cannot be opened; that path
                            // clears the task and pending item and posts ShowTrackInfoRunnable
                            // instead.
                            final AssetFileDescriptor afd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        metadataTask = localTask;
                        localTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With nothing pending, an unable-to-get-info runnable is posted.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable2(this));
                }
            }
        }
    }

    /**
     * Each added entry's item id is the row position and its group id the action;
     * onContextItemSelected adds trackOffset back to the item id to find the playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A position that maps outside the playlist produces no menu at all.
        final int selectedIndex = info.position + trackOffset;
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            // group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone, matching the check setAsSound
            // makes again later.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice on its group id, using the item id plus trackOffset as the
     * playlist index. An item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            selectedIndex += trackOffset;
            switch (item.getGroupId()) {
                // Sharing a row uses that row's label, not the now-playing text, and falls back to
                // the app name.
                case 4: {
                    if (shareEnabled) {
                        AudioItem track = null;
                        String nowPlayingText = "";
                        Intent share = null;
                        if (playlist != null) {
                            track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                nowPlayingText = getTrackLabel(track);
                                if (nowPlayingText.length() == 0) {
                                    String name = ActivityHelper.getAppName(this, themeStyle);
                                    nowPlayingText = getString(R.string.listening_to, name);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6 :
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            boolean fromCache = audioItem.getType().isLiveStream();
                            pendingItem = audioItem;
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                case 1 :
                    if (ringtoneEnabled) {
                        setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2 :
                    if (notificationEnabled) {
                        setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3 :
                    if (alarmEnabled) {
                        setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Groups 11 and 12 download a non-live, downloadable item, through the bound cache
                // service or, when it is not bound, a DOWNLOAD intent; 11 asks for autoplay and 12
                // does not.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadItem = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadItem.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                downloadItem.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", true);
                                startService(downloadItem);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent downloadItem = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadItem.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                downloadItem.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                                startService(downloadItem);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the chosen row.
                case 14 :
                    playTrack(selectedIndex);
                    break;
                case 15 :
                    playTrack(selectedIndex);
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, so a stale menu cannot pause another list.
                case 16 : {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17 : {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets saved progress for a track to 0. For the track now playing, the service
                // is also rewound to the start; the rows are redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            // the selected track is the one playing: stop it and rewind before resetting
                            audioService.syncPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(selectedIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting goes to the bound cache service or, failing that, a DELETE intent
                // carrying the URI.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteItem = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteItem.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                startService(deleteItem);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly and skip the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Forwards results unchanged to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport controls and the two mode indicators by view id; a null view is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, so the button
                    // plays this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent, or 0 when there is no playlist.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", position);
                    play.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(play);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while this playlist is playing;
                // otherwise they just move the playlist's own selection and redraw the list
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // describing the new state.
                final PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = getRepeatMode();
                // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step; any other mode is left alone.
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(RepeatMode.OFF, getString( R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

}
