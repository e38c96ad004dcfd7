/*
 * Activity that lists a playlist defined by resource arrays and drives playback through a bound
 * AudioService. AudioCacheService handles downloads, and Audio68725_PlaylistManager loads, expands
 * and saves the playlist as a JSON file. onCreate builds the views and either asks for the saved
 * playlist or builds one directly. onStart binds both services and registers three receivers,
 * which feed broadcasts into setTrackTitle, updateSeekBar, refreshList and the mode indicators;
 * onStop undoes this and saves. The playlist field, the audioService reference and the shared
 * preferences that hold the repeat and shuffle modes are the state these pieces share. Context
 * menus, dialogs 2 and 3, and the info tasks show details for each track.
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

public class Audio68725 extends SherlockListActivity implements View.OnClickListener {

    static boolean sEnabledFlag = true;
    /**
     * Shared by all instances; onCreate asks it for the "classic" action bar style.
     */
    private static ActionBarStyler styler = new ActionBarStyler();
    /**
     * Holds -1 until onCreate fills it from ActivityHelper.getThemeId; it is then passed to
     * getAppName when a share text falls back to the app name.
     */
    int themeColorMode = -1;

    private Audio68725$PlaylistManagerReceiver playlistReceiver;
    private Audio68725$SetRingtoneReceiver ringtoneReceiver;
    private Audio68725$AudioServiceReceiver audioReceiver;

    /**
     * Bound from onStart, and from playTrack when not yet bound; unbound in onStop whenever
     * isBound or bindPending is set.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    /**
     * Bound in onStart while cacheServiceBound is false; onStop unbinds it and clears that flag.
     */
    private ServiceConnection audioCacheConnection = new Audio71628CacheConnection(this);

    boolean isBound = false;
    /**
     * Marks a bind request that has not yet been confirmed; together with isBound it keeps onStart
     * and playTrack from binding twice and tells onStop that an unbind is due.
     */
    private boolean bindPending = false;
    boolean cacheServiceBound;

    AudioCacheService audioCacheService;
    AudioService audioService;

    /**
     * The activity's own playlist; the playlist receiver replaces it on load or expansion, and it
     * is compared with the service's playlist through isSamePlaylist.
     */
    Playlist playlist;
    /**
     * Added to list positions to turn them into playlist indexes, for list clicks, context menu
     * creation and context item handling.
     */
    private int playlistOffset;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose track info dialog 3 is fetching; it is saved across recreation and cleared by
     * postTrackInfo, a failed asset open and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task; onDestroy cancels it.
     */
    LoadTask loadTask;
    /**
     * Set when showProgress runs before the refresh menu item exists; onCreateOptionsMenu then
     * shows the spinner. It is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop saves and onRestart reloads or re-expands the playlist.
     */
    private boolean playlistExpandable;

    private boolean configRetained;

    /**
     * Last title passed to setTrackTitle; the audio receiver compares it with the no_track string,
     * and it is saved and restored across recreation.
     */
    String statusText;

    /**
     * True while the track info dialog is shown; together with the fields below it is saved and
     * restored, and onPrepareDialog renders it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll state read in onRestoreInstanceState; onResume applies it once and then clears it.
     */
    private Parcelable listState;

    private MenuItem refreshItem;

    AudioCacheStore currentItemDisplay;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and their
     * handlers; shareMenuEnabled gates the action bar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Views are looked up lazily and cached; playTrack and onStop set trackTitleView back to null,
     * which also makes updateSeekBar set the title again.
     */
    private TextView trackTitleView;
    private TextView timeTotalView;
    TextView timeCurrentView;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again in each updateSeekBar and cleared in onStop, so the receivers test it for
     * null before use.
     */
    SeekBar seekBar;

    boolean blinkVisible = false;
    boolean selectionPending;

    /**
     * Created once and reused, so each new message replaces the text of the toast on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private View trackInfoView;
    private CacheStateRefreshTask infoTask;
    /**
     * Compared with an item's uri by differsFromLastHtml; when they are equal, dialog 3 skips the
     * remote fetch. Being volatile, reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Toggles the visibility of the current time through ToggleVisibilityRunnable while playback
     * is paused.
     */
    ProgressIndicator visibilityTimer = new ProgressIndicator(new ToggleVisibilityRunnable(this));
    /**
     * updateSeekBar posts it on the seek bar one second later while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable2(this);

    /**
     * A null uri gives false; otherwise the result is true when the uri is not equal to
     * lastBadHtml, including when lastBadHtml is null. Example: uri "a" with lastBadHtml null
     * gives true.
     */
    boolean differsFromLastHtml(String uri) {
        return (uri == null) ? false : !uri.equals(this.lastBadHtml);
    }

    /**
     * Starts the given playlist index in the service: it moves the current index, makes the
     * service adopt this playlist, then sends the play action with TRACK_INDEX through
     * startService. It binds as well when no connection exists yet.
     */
    void playTrack(int index) {
        // The current index moves even if the method then returns because the adapter has no item
        // or no service is connected.
        if (playlist != null) playlist.setCurrentIndex(index);

        // get selected item
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        // The adapter is indexed with the same value, so callers must pass an index that already
        // includes playlistOffset.
        if (audioItem == null) return;

        // get the player ready
        if (audioService != null) {
            // The service is given this playlist first so that TRACK_INDEX refers to these items.
            audioService.setPlaylist(this.playlist);
            audioService.syncPlaylist();
            audioService.setAutoResume(false);
        } else
            return;

        // Send the track index, to be played
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached view makes updateSeekBar set the title again from the service's
        // now-playing text.
        trackTitleView = null;
        if (isBound) {
            updateSeekBar();
        } else {
            // Binding uses the same play intent; bindPending keeps onStart from issuing a second
            // bind while this one is pending.
            this.bindPending = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * index is a playlist index and ringtoneType a RingtoneManager TYPE_* value; any other type
     * makes ringtoneTypeLabel throw while building the messages. Checks run in order: storage
     * mounted, playlist present, item valid, not a live stream, and a phone radio for the ringtone
     * type only. SetRingtoneService does the work and answers with a broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {ringtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();

        else if (playlist != null) {
            // isValidIndex keeps getItem away from out-of-range positions; an invalid index is
            // reported like a missing item.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.getType().isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {ringtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if ((!canSetRingtone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio68725_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis as its
     * max age in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter starts a fresh expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.LOAD", null, this, Audio68725_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68725_playlist.json");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and the pending item first, then posts PlayTrackRunnable4 so the result is
     * handled on the handler's thread after the current message.
     */
    void postTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null)
            this.handler.post(new PlayTrackRunnable4(this, audioItem, metadata));
    }

    // Fills the track info fields for a stream, using its Shoutcast metadata when available.
    void setStreamTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        // Compared by reference with the shared empty instance, so only that exact object counts
        // as no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" with song "Song" gives "Radio", two line separators,
            // then "Song"; an empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0)
                this.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                this.trackInfoTitle = audioItem.getTitle();
            // A non-zero status picks the online string; then the current and unique listeners,
            // peak, max and bitrate follow, one per line, with no trailing separator.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Empty strings make onPrepareDialog hide the artist, album and year sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * False without a bound cache service or with a null or empty uri; otherwise true when the
     * file at the cache service's path for that uri exists on disk.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that matches this.playlist keeps its own index. A service
                // playlist that is unrelated to newPlaylist ends the method without handing
                // anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is found in newPlaylist by indexOf, then by uri;
                    // with no current item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Runs whenever the service has a playlist and the method has not returned, so the
                // list shows the service's playing or paused state.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            // With no service playlist, newPlaylist is handed over without any index or state
            // copied into it.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Sets up the list for the current playlist. It creates the adapter on the first call or
     * repoints the existing one, then restores the scroll position that savePosition stored. When
     * a selection is pending, it starts track 0 if the service is stopped, or paused on another
     * playlist.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68725));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }
            // listIndex and listTop come from savePosition and default to 0, which scrolls to the
            // top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                // Applied to getListView(), whatever listView was passed in.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if ((this.selectionPending) && (this.playlist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                // Cleared even when no track was started, so a pending selection is acted on once
                // at most.
                this.selectionPending = false;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it, and shows
     * message if it is non-empty. Menu items pass null to stay silent.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
            // The activity's playlist is shuffled again on every call with SHUFFLE, including from
            // the shuffle_mode_on menu item when shuffle is already on.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the activity's;
                // when hasSameOrder reports the same order it is not shuffled a second time.
                if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // Stored in the "com.garvalix.mp3.sansinternet.AudioActivity" preferences, which
        // getPlaylistMode reads before anything else; commit() writes synchronously.
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, persists
     * REPEAT_MODE with commit(), and shows message when it is non-empty; menu items pass null to
     * stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
            this.playlist.setRepeatMode(repeatMode);

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Empty or null messages are ignored; the single reused toast makes rapid mode changes show
     * only the latest text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Builds the listening_to text for an item: the title, then artist, album and year in
     * parentheses with empty parts skipped, then the uri for remote items. A null or empty title
     * falls back to the uri alone, or to an empty label. A null item yields listening_to with an
     * empty label.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            trackLabel = audioItem.getTitle();
            if ((trackLabel != null) && (trackLabel.length() > 0)) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best,
                // 1999)"; with all three empty no parentheses are added.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    trackLabel = trackLabel + " (";
                    if (hasArtist) {
                        trackLabel = trackLabel + artist;
                        if (hasAlbum)
                            trackLabel = trackLabel + ", " + album;
                        if (hasYear)
                            trackLabel = trackLabel + ", " + year;
                    } else if (hasAlbum) {
                        trackLabel = trackLabel + album;
                        if (hasYear)
                            trackLabel = trackLabel + ", " + year;
                    } else if (hasYear) {
                        trackLabel = trackLabel + year;
                    }
                    trackLabel = trackLabel + ")";
                }
                // For a remote item the uri follows after a space, e.g. "Song (Best) http-uri".
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0)
                        trackLabel = trackLabel + " ";
                    trackLabel = trackLabel + audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();
                if ((uri != null) && (uri.length() > 0))
                    trackLabel = audioItem.getUri();
                else
                    trackLabel = "";
            }
        }
        String nowPlayingText = getString(R.string.listening_to, new Object[] {trackLabel});
        return nowPlayingText;
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything but PHONE_TYPE_NONE;
     * it gates the ringtone entry and the ringtone check in setAsRingtone.
     */
    private boolean canSetRingtone() {
        boolean canSet = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            canSet = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return canSet;
    }

    /**
     * Chooses the share text in three steps: the prepared service's now-playing text plus a remote
     * item's uri, then the activity playlist's current item, then listening_to with the app name.
     * It wraps the text in a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String text = "";
        if ((audioService != null) && (audioService.isPrepared())) {
            String nowPlayingText = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a track name.
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
                text = getString(R.string.listening_to, new Object[] {nowPlayingText});
            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && (currentItem.isRemote())) {
                if (text.length() > 0)
                    text = text + " ";
                text = text + currentItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // buildNowPlayingText already wraps listening_to and appends a remote uri, so nothing
            // more is added here.
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Reached with empty text, for example when the service is prepared but has no usable text
        // and no remote item.
        if (text.length() == 0) {
            String appName = ActivityHelper.getAppName(this, this.themeColorMode);
            text = getString(R.string.listening_to, new Object[] {appName});
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * Refreshes the seek bar from the service only while the service holds this activity's
     * playlist; otherwise the bar is disabled. When prepared, the max is the duration and the
     * progress and both time labels come from the service, where -1 means unknown and shows 0:00.
     * While playing, it schedules progressUpdater once, one second later.
     */
    final void updateSeekBar() {
        // Looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set again only after playTrack or onStop has dropped the cached
                    // title view.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // Example: a duration of 185000 goes to TimeFormatter for the total label,
                    // while -1 shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else
                        setTimeTotal("0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the view once and caches it; when the layout lacks it the call does nothing.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Same lazy lookup as setTimeTotal; stopTimeBlinking acts only after this has cached the view.
     */
    final void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Rebuilds the playlist from its asset path and the stored modes, puts it in the manager's
     * static slot, and asks the manager to expand it from the four track resource arrays and then
     * save it to the JSON file. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it. If the builder returns null, a toast is shown and the list is redrawn with
     * the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68725_PlaylistManager.class);
        Playlist newPlaylist =
                new PlaylistExpander(this)
                        .setPath("Audio68725/playlist_488280_503402_68725")
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
        if (newPlaylist != null) {
            // The playlist itself travels through this static slot; the intent carries only
            // resource ids, the file name and the save flag.
            Audio68725_PlaylistManager.setPlaylist(newPlaylist);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68725_track_files);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68725_track_titles);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68725_track_descriptions);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68725_track_types);
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68725_playlist.json");
            intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the receivers and
     * onSaveInstanceState still see the title.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf
     * throws on an unknown name rather than returning null, so the fallback to the playlist, the
     * service or OFF runs only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.getPlaylistMode();
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel offset so refreshList can restore the scroll with
     * setSelectionFromTop. With a playlist, it also stores the current index and player state.
     * Example: row 12 scrolled 30 px up stores listIndex 12 and listTop -30.
     */
    private void savePosition() {
        int listTop;
        int currentTrack;
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is stored as 0.
        if (firstView == null)
            listTop = 0;
        else
            listTop = firstView.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; the receivers and most playback controls check this first.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service holds
     * this playlist, so while another playlist plays, play stays visible.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Each repeat mode has its own icon; an unlisted mode shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences, so the indicators show the persisted choice rather
     * than the playlist's fields.
     */
    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Stops the blinking of the current time and leaves it visible.
    void stopTimeBlinking() {
        // Does nothing until setTimeCurrent has cached the time view.
        if (this.visibilityTimer != null && this.timeCurrentView != null) {
            this.visibilityTimer.stopBlinking();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts toggling the current time's visibility; stopTimeBlinking ends it and leaves the time
     * visible.
     */
    void startTimeBlinking() {
        if (this.visibilityTimer != null)
            this.visibilityTimer.startBlinking();
    }

    /**
     * Puts the bar at 0 and the time at 0:00 without disabling the bar or changing its max.
     */
    void resetSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * the JSON file; the PLAYLIST_SAVED reply is ignored by the playlist receiver.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.action.SAVE", null, this, Audio68725_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio68725_playlist.json");
        Audio68725_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Removes the spinner and clears any deferred request, so a later onCreateOptionsMenu does not
     * bring it back.
     */
    final void hideProgress() {
        if (this.refreshItem != null)
            this.refreshItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Builds the screen and starts getting the playlist. Views and click listeners come first,
     * then saved state is restored: track info, title and progress flags. If the manager is idle,
     * the playlist is loaded from the saved JSON or built directly; if it is busy, the activity
     * waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Main Layout
        setContentView(R.layout.audio_list);

        // The stub holds the legacy control layout; with NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub legacyMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (legacyMusicControls != null) {
            legacyMusicControls.setLayoutResource(R.layout.music_controls);
            legacyMusicControls.setInflatedId(View.NO_ID);
            View controlsView = legacyMusicControls.inflate();
            if (controlsView == null) {
                legacyMusicControls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // If ColorParser throws IllegalArgumentException the title keeps its
                        // default color.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException cx) {}
                }
            }
        }
        // Every control click is routed to this activity's onClick, which dispatches on the view
        // id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
            shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
            repeatBox.setOnClickListener(this);
        if (this.themeColorMode == -1)
            this.themeColorMode = ActivityHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.styleActionBar(actionBar, styler.getStyle(this, "classic"));
            int currentThemeId = this.themeColorMode;
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageBinder.setImage(backgroundImage, getResources(), R.drawable.audio68725_background_image);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
            frosting.setBackgroundColor(2134061875);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so dialog 3 keeps skipping the remote fetch for that uri after recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + this.lastBadHtml;
            this.pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            boolean isGetting = this.pendingItem != null;
            // restoringTrackInfo is true when a track-info fetch was running or the dialog was open.
            restoringTrackInfo = isGetting ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Puts the saved title back on screen before any service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored before the menu exists, so onCreateOptionsMenu can attach a spinner that
            // was pending before recreation.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every create, so a pending selection does not survive recreation.
        this.selectionPending = false;
        // An idle manager means nothing is in flight, so the playlist is requested here; while it
        // is busy, its broadcast delivers the result instead.
        if (!Audio68725_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio68725_track_types,
                    R.array.Audio68725_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; a max age of 0 is passed while track info is shown or
                // being fetched.
                long maxAgeMillis = (!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built right away from the four resource
                // arrays and drawn at once.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio68725/playlist_488280_503402_68725")
                        .setResources(this, R.array.Audio68725_track_files, R.array.Audio68725_track_titles, R.array.Audio68725_track_descriptions, R.array.Audio68725_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                refreshList(listView);
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the values restored
            // above are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio68725_track_types, R.array.Audio68725_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is shown for an expansion but not for a plain load.
            if (Audio68725_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // Set the Volume Control Stream Type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppStyler.apply(this);
        // save the orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
    }

    /**
     * Attaches the spinner if the refresh item exists; otherwise it defers through progressPending
     * until onCreateOptionsMenu finds the item.
     */
    final void showProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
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

    /**
     * Dispatches the control clicks. Play, pause and stop go to the service. Previous and next go
     * to the service only while it plays this playlist, and otherwise just move the list's current
     * index. The shuffle and repeat boxes change and persist the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service adopts this playlist before the play action, so TRACK_INDEX
                    // refers to these items; the index falls back to 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null)
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // While another playlist or none is playing, only the highlighted row moves;
                // nothing starts playing.
                if (isPlayingPlaylist())
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist())
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two modes, with a toast for each.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context menu action. The item id holds the list position and the group id selects the
     * action; the index is the position plus playlistOffset. Groups 1 to 3 set a ringtone,
     * notification or alarm sound, 4 shares, and 6 fetches track info. Groups 11 and 12 download
     * with or without autoplay, 13 cancels a download, and 14 and 15 play. Groups 16 to 18 pause,
     * stop or rewind, and 19 deletes the cached file. An id of -1 or any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            int index = position + this.playlistOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Each enabled flag is checked again here as well as when the menu is built.
                    if (this.ringtoneEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (this.notificationEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (this.alarmEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                // The item's text already includes listening_to; the app-name text
                                // is used only when the result is empty.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = ActivityHelper.getAppName(this, this.themeColorMode);
                                    shareText = getString(R.string.listening_to, new Object[] {appName});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // onPrepareDialog(3) reads pendingItem to decide which info task to
                            // start.
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent starts the service with the uri and an
                            // AUTOPLAY of true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            // Same as group 11 but with autoplay off, both in the direct call and
                            // in the intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Acts only when the item is the current index of the playlist the service
                        // holds; for any other row nothing happens.
                        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    boolean update = false;
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // The current track is rewound in the service and its cached progress
                        // reset; for another row only the cached progress is reset, which needs
                        // the cache service.
                        boolean isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlaying) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null)
                                this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                            update = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                            update = true;
                        }
                    }
                    // The list redraws only when something was reset, so the progress shown in the
                    // rows follows.
                    if (update) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the long-press menu for rows that map to a valid playlist index. The list position is
     * used as the item id so onContextItemSelected can recompute the index, and the group id
     * chooses the action. The ringtone entry also requires a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.playlistOffset;
        if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only when the row's item exists; otherwise a generic
                // header is shown.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (canSetRingtone()))
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, dialog 2 shows the track info layout with OK and cancel
     * listeners, and dialog 3 is an indeterminate progress dialog that CancelTrackLoadListener
     * handles on cancel. onPrepareDialog fills dialog 2 and starts the work for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        Dialog alertDialog = null;
        switch (dialogIndex) {
            case 0:
                alertDialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
                // views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new StopOnClickListener(this));
                builder.setOnCancelListener(new StopOnCancelListener(this));
                alertDialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                alertDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackLoadListener(this));
                break;
            default:
                alertDialog = super.onCreateDialog(dialogIndex);
                break;
        }
        return alertDialog;
    }

    /**
     * Inflates the audio menu, then the default one. The share provider gets an intent built now,
     * so it reflects the track playing when the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider shareActionProvider;
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // Refresh exists only for expandable playlists. Storing refreshItem lets showProgress
        // attach the spinner, and a spinner requested earlier is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                showProgress();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    /**
     * Cancels the info load task, clears the pending item and the service reference, and releases
     * the background image drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService serviceRef = this.audioService;
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Negative indexes are skipped; the click still reaches the superclass.
        int index = position + this.playlistOffset;
        if (index >= 0)
            playTrack(index);
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshList
                // restores it afterwards.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the item is also offered to
                // ActivityHelper and the superclass.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu apply only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService serviceRef = this.audioService;
                }
                // goto_current_track shows the no_current_track toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here go to ActivityHelper first, then to the superclass.
        return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position and current track are saved on every pause, so refreshList can
        // restore them.
        savePosition();
        this.configRetained = false;
    }

    /**
     * Dialog 2 fills the title, or track_has_no_title. Each of the artist, album, year, Shoutcast
     * and description sections, with its heading, line and text views, shows only when its text is
     * non-empty. Dialog 3 starts the fetch that fills those fields: a remote task for live streams
     * whose uri differs from lastBadHtml, an asset task for asset items, and a local task
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        View ArtistTextViews;
        TextView ArtistTextView;
        View AirDateTextView;
        View ShoutcastTextView;
        View airDateShoutcastTextView;
        TextView albumTextView;
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        titleTextView.setText(this.trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                // These locals are reused from section to section; here they hold the artist
                // heading, line and text.
                ShoutcastTextView = this.trackInfoView.findViewById(R.id.artist_heading);
                ArtistTextViews = this.trackInfoView.findViewById(R.id.artist_line);
                ArtistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (ShoutcastTextView != null)
                        ShoutcastTextView.setVisibility(View.VISIBLE);
                    if (ArtistTextViews != null)
                        ArtistTextViews.setVisibility(View.VISIBLE);
                    if (ArtistTextView != null) {
                        ArtistTextView.setText(this.trackInfoArtist);
                        ArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ShoutcastTextView != null)
                        ShoutcastTextView.setVisibility(View.GONE);
                    if (ArtistTextViews != null)
                        ArtistTextViews.setVisibility(View.GONE);
                    if (ArtistTextView != null)
                        ArtistTextView.setVisibility(View.GONE);
                }
                // Here the locals hold the album views.
                AirDateTextView = this.trackInfoView.findViewById(R.id.album_heading);
                airDateShoutcastTextView = this.trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.VISIBLE);
                    if (airDateShoutcastTextView != null)
                        airDateShoutcastTextView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.GONE);
                    if (airDateShoutcastTextView != null)
                        airDateShoutcastTextView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                // The first locals are reused again, this time for the year heading, line and
                // text.
                ShoutcastTextView = this.trackInfoView.findViewById(R.id.year_heading);
                ArtistTextViews = this.trackInfoView.findViewById(R.id.year_line);
                ArtistTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (ShoutcastTextView != null)
                        ShoutcastTextView.setVisibility(View.VISIBLE);
                    if (ArtistTextViews != null)
                        ArtistTextViews.setVisibility(View.VISIBLE);
                    if (ArtistTextView != null) {
                        ArtistTextView.setText(this.trackInfoYear);
                        ArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ShoutcastTextView != null)
                        ShoutcastTextView.setVisibility(View.GONE);
                    if (ArtistTextViews != null)
                        ArtistTextViews.setVisibility(View.GONE);
                    if (ArtistTextView != null)
                        ArtistTextView.setVisibility(View.GONE);
                }
                // For the Shoutcast and description sections the roles change: the second local is
                // the line and the third is the text view.
                AirDateTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                ShoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                ArtistTextViews = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.VISIBLE);
                    if (ShoutcastTextView != null) {
                        ShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                    if (ArtistTextViews != null) {
                        ((TextView) ArtistTextViews).setText(this.trackInfoShoutcast);
                        ArtistTextViews.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.GONE);
                    if (ShoutcastTextView != null) {
                        ShoutcastTextView.setVisibility(View.GONE);
                    }
                    if (ArtistTextViews != null) {
                        ArtistTextViews.setVisibility(View.GONE);
                    }
                }
                AirDateTextView = this.trackInfoView.findViewById(R.id.description_heading);
                ShoutcastTextView = this.trackInfoView.findViewById(R.id.description_line);
                ArtistTextViews = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.VISIBLE);
                    if (ShoutcastTextView != null) {
                        ShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                    if (ArtistTextViews != null) {
                        ((TextView) ArtistTextViews).setText(this.trackInfoDescription);
                        ArtistTextViews.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the scroll view's queue, so it runs after the
                        // current message with the new text already set.
                        if (scrollView != null)
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                    }
                } else {
                    if (AirDateTextView != null)
                        AirDateTextView.setVisibility(View.GONE);
                    if (ShoutcastTextView != null) {
                        ShoutcastTextView.setVisibility(View.GONE);
                    }
                    if (ArtistTextViews != null) {
                        ArtistTextViews.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if ((audioItem.getType().isLiveStream())) {
                    // A uri equal to lastBadHtml skips the network fetch and goes straight to
                    // empty metadata.
                    if (differsFromLastHtml(audioItem.getUri())) {
                        this.pendingItem = audioItem;
                        PlaybackListener getInfoTask = new PlaybackListener(this, audioItem);
                        RemoteInfoTask internalTask = new RemoteInfoTask(getInfoTask);
                        this.loadTask = internalTask;
                        internalTask.execute(new String[] {audioItem.getUri()});
                    } else
                        postTrackInfo(audioItem, ShoutcastMetadata.empty());
                } else {
                    this.pendingItem = audioItem;
                    PlayTrackInfoListener getInfoTask = new PlayTrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetFileDescriptor fdesc;
                        AssetInfoTask internalTask = new AssetInfoTask(getInfoTask);
                        this.loadTask = internalTask;
                        try {
                            String file = audioItem.getUri();
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty; for example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = playlist.getFolder();
                            if ((folder != null) && (!"".equals(folder)))
                                file = folder + "/" + file;
                            fdesc = getAssets().openFd(file);
                            internalTask.execute(new AssetFileDescriptor[] {fdesc});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                                this.handler.post(new PlayTrackRunnable(this, audioItem));
                        }
                    } else {
                        LocalInfoTask trackInfoTask = new LocalInfoTask(getInfoTask);
                        this.loadTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {audioItem.getUri()});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu items matching the persisted shuffle and repeat modes
     * are checked; an unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedShuffleMenuItem = shuffleSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleMenuItem != null)
                    selectedShuffleMenuItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int selectedRepeatId;
                switch (repeatMode) {
                    default:
                        selectedRepeatId = R.id.repeat_mode_off;
                        break;
                    case OFF:
                        selectedRepeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedRepeatMenuItem = repeatSubMenu.findItem(selectedRepeatId);
                if (selectedRepeatMenuItem != null)
                    selectedRepeatMenuItem.setChecked(true);
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * For expandable playlists, picks up what the manager did while the activity was stopped: an
     * EXPANDED status expands again, and a SAVED status reloads the JSON with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio68725_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept for onResume, which applies it once to the list.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        this.configRetained = true;
        Object retained = super.onRetainNonConfigurationInstance();
        return retained;
    }

    /**
     * Saves the list scroll, the pending info item, the track info fields with the dialog scroll,
     * the progress and refresh flags, and the title. onCreate reads all of these back except
     * listState, which onRestoreInstanceState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        this.listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", this.listState);
        View scrollView;
        if (this.pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The dialog scroll is read only while the info dialog is showing; otherwise the
                // last stored value is saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services, registers each of the three receivers once, then updates
     * the seek bar from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        int currentThemeId = this.themeColorMode;
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending is set before binding so playTrack does not issue a second bind while this
        // one is outstanding.
        if ((!this.isBound) && (!this.bindPending)) {
            this.bindPending = true;
            Intent intent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null; onStop unregisters and nulls each one, so every
        // start and stop pair registers exactly once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio68725$AudioServiceReceiver(this);
            if (this.audioReceiver != null)
                registerReceiver(this.audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio68725$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio68725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio68725$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, filter);
        }
        // With no service connected yet, this disables the seek bar until a later update.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the info refresh task, unbinds and unregisters everything onStart set up, and drops the
     * cached views so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio68725_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        // Unbinds even while the bind is still pending, since bindService has already been called.
        if (this.isBound || this.bindPending) {
            unbindService(this.audioConnection);
            this.isBound = false;
            this.bindPending = false;
        }
        unbindService(this.audioCacheConnection);
        this.cacheServiceBound = false;
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes updateSeekBar look the views up again and set the title once more.
        this.trackTitleView = null;
        this.seekBar = null;
        hideProgress();
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService serviceRef = this.audioService;
    }
}
