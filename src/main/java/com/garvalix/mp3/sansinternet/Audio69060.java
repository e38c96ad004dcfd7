/*
 * Screen that lists a bundled audio playlist and controls playback through a bound AudioService,
 * with AudioCacheService handling downloads and cached files. onCreate inflates the control panel
 * and either has Audio69060_PlaylistManager load an expandable playlist or builds a fixed one from
 * resource arrays. onStart binds both services and registers three receivers that call back into
 * this class; onStop saves, unbinds and unregisters. The playlist field is the shared state:
 * receivers replace it, playTrack and syncServicePlaylist push it into the service, and
 * isPlayingPlaylist compares it with the service's to decide which events apply here.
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
import android.text.format.DateUtils;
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
import android.widget.ListAdapter;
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

public class Audio69060 extends SherlockListActivity implements View.OnClickListener {

    static boolean sDefaultFlag = true;

    /** The current index. */
    int currentIndex = -1;

    /** Podcast mode read from the preferences. */
    private PlayerType podcastMode = PlayerType.STREAM;

    /** The toast to use to display when options change. */
    private Toast toast = null;

    /** Helper for formatting ActionBar text. */
    private static ActionBarStyler sTextFormatter = new ActionBarStyler();

    /** Menu item to show while we're downloading stuff. */
    private MenuItem refreshMenuItem;

    /** Booleans to indicate whether or not the app is bound to the service. */
    boolean cacheBound, serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. onStart and playTrack check it so they
     * do not bind a second time before serviceBound is set.
     */
    private boolean bindRequested = false;

    /** Set while a configuration change is under way. */
    private boolean configChanging;

    /** Current list state; saved while rotating so we can restore same list position. */ 
    private Parcelable savedListState;

    /** Refresh action state. */
    private boolean needRefreshAction, startProgressWhenReady;

    /** Set to start the first track once the list is shown. */
    boolean needsActionRefresh;

    /** Offset added to list positions. */
    private int listOffset;

    /** True if the playlist is expanded through the playlist manager. */
    private boolean playlistExpandable;

    /** Set to true while we're showing the track info dialog box. */
    boolean showingTrackInfo;

    /** Contains track info for an item whose info is pending.
     *  See #onCreateDialog(int) about dialog ID 3. */      
    AudioItem pendingItem;

    /** Task fetching the track info of the pending item. */
    LoadTask pendingTask;

    /** Stream URL compared against in isNewHtml(). */
    volatile String lastBadHtml;

    /** The current playlist. */
    Playlist playlist;

    AudioCacheStore playlistTask;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** For storing the current audio item's track information. Kept in the
     *  activity so they can be restored when the user
     *  switches from portrait to landscape or vice-versa. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /** For storing the scroll position of the track information dialog so it
     *  can be restored after rotation. */
    int trackInfoScrollY;

    /** For storing the control panel state. */
    String statusText;

    /** Top view holding track info. */
    private View trackInfoView;

    /**
     * Views are looked up on first use and cached. trackTitleView is nulled in playTrack and
     * onStop, so the next setTrackTitle looks it up again, and updateSeekBar uses its null state
     * to decide whether to refill the title.
     */
    private TextView trackTitleView, timeTotalView;

    /**
     * stopLoadingIndicator acts only once setCurrentTime has looked this view up, so before the
     * first time update the blink is not stopped.
     */
    TextView timeCurrentView;

    /**
     * Re-fetched on every updateSeekBar call and nulled in onStop, which is why the receivers
     * check it for null before use.
     */
    SeekBar seekBar;

    /**
     * Its drawables are cleared and the reference is dropped in onDestroy.
     */
    private ImageView backgroundImage;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each start/stop pair registers a single instance.
     */
    private Audio69060$PlaylistManagerReceiver playlistManagerReceiver;

    private Audio69060$AudioServiceReceiver audioServiceReceiver;

    private Audio69060$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * for track-info results run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Read from the default display at the end of onCreate and -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and cleared in onStop if it is set.
     */
    private CacheSyncTask infoTask;

    /** Defines callbacks for service binding, passed to bindService(). */
    AudioService audioService;
    /**
     * The same instance is passed to bindService in onStart and playTrack and to unbindService in
     * onStop, so the unbind matches the earlier bind.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection2(this);
    AudioCacheService cacheService;
    /**
     * Bound in onStart while cacheBound is false and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /**
     * Feature switches checked both when the context menu is built and when its selections are
     * handled. shareMenuEnabled separately controls the options-menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean blinkVisible = false;
    /**
     * The blinking is driven by a BlinkIndicatorRunnable holding this activity. It is started for
     * paused states and stopped when playback is preparing, playing or stopped.
     */
    ProgressIndicator loadingIndicator = new ProgressIndicator(new BlinkIndicatorRunnable(this));

    // Handle updating seek bar.
    Runnable seekBarUpdater = new PlaybackProgressRunnable(this);

    /**
     * Builds the share or listening text for one item. The title comes first, then "(artist,
     * album, year)" using only the parts that are present, then the URI when isRemote is
     * set. Example: title "A", artist "B", no album, year "2" gives "A (B, 2)". The result is
     * always wrapped in R.string.listening_to, even for a null item.
     */
    private String describeItem(AudioItem item) {
        String listItemText = "";

        if (item != null) {
            listItemText = item.getTitle();
            // An item with no title falls back to its URI alone and gets no artist/album/year
            // part. An item with neither title nor URI gives an empty inner text.
            if (listItemText == null || listItemText.length() <= 0) {
                listItemText = item.getUri();
                if (listItemText == null || listItemText.length() <= 0) {
                    listItemText = "";
                } else {
                    listItemText = item.getUri();
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listItemText += " (";
                    if (hasArtist) {
                        listItemText += artist;
                        if (hasAlbum) {
                            listItemText += ", " + album;
                        }
                        if (hasYear) {
                            listItemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listItemText += album;
                        if (hasYear) {
                            listItemText += ", " + year;
                        }
                    } else if (hasYear) {
                        listItemText += year;
                    }
                    listItemText += ")";
                }
                // Only titled items get the URI appended, and only when they are remote, separated
                // from the text by one space.
                if (item.isRemote()) {
                    if (listItemText.length() > 0)
                        listItemText += " ";
                    listItemText += item.getUri();
                } 
            }
        }

        return getString(R.string.listening_to, listItemText);
    }

    /**
     * Asks SetRingtoneService to install the item at position as a ringtone, notification or alarm
     * sound. The checks run in order: external storage mounted, playlist present, valid index,
     * item not a live stream, and, for TYPE_RINGTONE only, a phone-capable device. Each failed
     * check shows a long toast instead. getRingtoneTypeName throws for any type other than the
     * three RingtoneManager types it handles.
     */
    private void setAsRingtone(int position, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the type travel as extras, and the
                        // service is started rather than bound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the saved playlist file and passes maxAge
     * through in milliseconds. The receiver registered in onStart handles the loaded and
     * not-loaded broadcasts. onCreate passes 0 when a track-info fetch or dialog was restored and
     * one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.action.LOAD", null, Audio69060.this, Audio69060_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio69060_playlist.json");
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * On the first call, installs a PlaylistAdapter; later calls swap the playlist into the
     * existing adapter. Then it restores the scroll position that savePosition stored, defaulting
     * to row 0 at offset 0. If needsActionRefresh is set and the service is bound, track 0 is
     * started when the service is stopped, or paused on another playlist, and the flag is cleared
     * so this happens only once.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69060);
                setListAdapter(adapter);
            } else {
                // The existing adapter has to be a PlaylistAdapter; any other adapter type makes
                // this cast throw ClassCastException.
                PlaylistAdapter playlistAdapter = ((PlaylistAdapter)adapter);
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            // getPreferences is this activity's own private file, separate from the AudioActivity
            // preferences that hold the repeat and shuffle modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Without a bound service the flag stays set, so the auto-start is retried on a later
            // call.
            if (needsActionRefresh && playlist != null && audioService != null) {
                boolean playlistAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playlistIdleOrStopped = audioService.isStopped();
                boolean playlistPaused = audioService.isPaused();
                if (playlistIdleOrStopped || (playlistPaused && !playlistAlreadyLoaded))
                    playTrack(0);
                needsActionRefresh = false;
            }
        }
    }

    /** Fills the track info fields from the item and its Shoutcast metadata. */
    void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The empty metadata is compared by reference, so only the shared instance returned by
        // empty() counts as no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" with song "Tune" gives "Radio", a blank line, then
            // "Tune". getSongTitle must not return null here, since its length is read.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online. The remaining lines
            // format the listener counts and bitrate through string resources, separated by the
            // platform line separator.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners())).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.getMaxListeners())).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    metadata.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending task and item because the fetch they tracked has finished. It then posts
     * a PlayTrackRunnable2 carrying the item and metadata through uiHandler onto the main thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new PlayTrackRunnable2(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off image. A null mode would make the enum switch
     * throw NullPointerException, and a layout without the indicator makes the call a no-op.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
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
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts a non-empty message.
     * getPlaylistMode reads that key back, so this write is what later loads, toggles and menu
     * checks see.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {

        /** Update playlist. */
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        /** Update the service's playlist. */
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {
                // When the service playlist already has the same order as the activity's freshly
                // shuffled one, it is left as it is. With no activity playlist, it is always
                // reshuffled.
                boolean servicePlaylistSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!servicePlaylistSame)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        /** Store mode preference. */
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the new mode is readable
                // as soon as this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their indicator images and falls back to the off
     * image. A missing indicator view makes the call a no-op.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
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
     * Pushes the repeat mode to the service and the playlist, updates the indicator, stores it
     * under REPEAT_MODE and toasts a non-empty message. Each target just takes the value; no
     * reordering is involved, unlike shuffle.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        /** Update service mode. */
        if (audioService != null)
            audioService.setRepeatMode(mode);

        /** Update playlist. */
        if (playlist != null)
            playlist.setRepeatMode(mode);

        /** Update button. */
        updateRepeatIndicator(mode);

        /** Store mode preference. */
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pause is shown and play hidden only when playing is true and this activity's playlist is the
     * service's. Every other case shows play and hides pause, so one button is visible once both
     * are found. Both buttons are looked up on first use and cached.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingTheAudioPlaylist = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingTheAudioPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingTheAudioPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** True if the given file exists in the audio cache. */
    boolean isCached(String uri) {
        // Maps the URI to a path through the cache service and checks that the file exists. It
        // returns false without a bound cache service or for a null or empty URI.
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between a remote fetch and showing empty metadata at once; lastBadHtml survives rotation
     * under the LastBad7Html key.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and starts the
     * service's play action with that index as an extra. It needs a list adapter already
     * installed. When the adapter has no item there or audioService is still null, only the
     * playlist index changes.
     */
    void playTrack(int index) {

        /* Set the playlist index to the one that matches the track clicked
         * in the list.
         */
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null) {

            /* Start the service. Pass the track index along so that the
             * service will play it at startup.
             */
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist(); 
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar refill the title from
                // the service's now-playing text.
                trackTitleView = null;
                // If not yet bound, the activity binds with the same play intent and sets
                // bindRequested so onStart does not bind again. When already bound, the seek bar
                // is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /** Brings the service's playlist in line with a newly loaded playlist. */
    void syncServicePlaylist(Playlist newPlaylist) {
        // When the service playlist does not match the activity's, it must at least be the same
        // playlist as newPlaylist or nothing changes. The service's index is kept if it still
        // points at the service's current item; otherwise that item is looked up in newPlaylist by
        // identity, then by URI. Example: service index -1 while playing X, and X sits at 4 in
        // newPlaylist, so newPlaylist's index becomes 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // This early return also skips the player-state copy and setPlaylist,
                        // leaving the service's playlist untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service already had a playlist, whether
                // or not the two matched.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist at all, so a bound service with none
            // is given newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Reuses one Toast, so quick option changes replace the shown text rather than queue a toast
     * each. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the localized label for TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and throws
     * IllegalArgumentException for any other type, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Looks up the total-time view once and caches it. With no such view in the layout, the call
     * does nothing.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Same caching as setTotalTime. Receivers also call this, so it must stay safe to call when
     * the view is absent.
     */
    final void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Builds the base playlist for the fixed asset path and stores it as the manager's current
     * playlist. It then starts the manager's EXPAND action with the file, title, description and
     * track-type arrays, asks it to save afterwards, and shows the progress action. The expanded
     * broadcast or an ERROR_EXPANDING error later hides that progress. If the builder returns
     * null, a toast is shown and the list is redrawn from the existing playlist.
     */
    final void expandPlaylist() {
        Context context = getApplicationContext();
        Intent startIntent = new Intent("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.action.EXPAND", null, context, Audio69060_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this)
            .setPath("Audio69060/playlist_488280_503402_69060")
            .setOrder(PlaylistOrder.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(this.getClass().getName());

        Playlist p = expander.build();
        if (p != null) {
            Audio69060_PlaylistManager.setCurrentPlaylist(p);
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69060_track_files);
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69060_track_titles);
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69060_track_descriptions);
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69060_track_types);
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio69060_playlist.json");
            startIntent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(startIntent);
            showProgressAction();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * The title is recorded in statusText even when the view is missing, so receivers can compare
     * against it and onSaveInstanceState can keep it across rotation.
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
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The fallback through
     * playlist, service and then OFF runs only if getSharedPreferences returns null. valueOf
     * throws IllegalArgumentException if a stored name matches no RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
     * Stores the first visible row index and its top pixel offset (0 when no row is laid out) for
     * updateListView to restore. With a playlist loaded, it also stores the playlist's player
     * state name and current index. It is called from onPause and before a refresh.
     */
    private void savePosition() { 
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever audioService or playlist is null. The receivers and controls use it to decide
     * whether service events and buttons concern this screen.
     */
    final boolean isPlayingPlaylist() {

        /* Compare the current playlist to the one we are getting broadcasts
         * about.
         */
        boolean playingPlaylist = audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    /** Stops the loading indicator and shows the current time. */
    void stopLoadingIndicator() {
        // Until setCurrentTime has looked up timeCurrentView, this does nothing and the blink
        // keeps running.
        if (loadingIndicator != null && timeCurrentView != null) {
            loadingIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the device reports any phone type other than NONE, and also when the telephony
     * service is unavailable.
     */
    private boolean hasCellularPhone() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            ? true : false;
    }

    /**
     * Builds a text/plain ACTION_SEND intent describing what is playing. With a prepared service
     * it uses the now-playing text (unless it is the no-track string), plus the URI for remote
     * items. Otherwise it describes the playlist's current item, and if neither gives text, it
     * falls back to the app name. Example: prepared service, text "Song", remote URI u gives
     * listening_to("Song") + " " + u.
     */
    private Intent buildShareIntent() {
        String description = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                description = getString(R.string.listening_to, trackTitle);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
                if (description.length() > 0)
                    description += " ";
                description += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0)
            description = getString(R.string.listening_to, ActivityHelper.getAppName(this, currentIndex));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);

        return shareIntent;
    }

    /**
     * Puts the indeterminate progress view on the refresh item once the menu exists. Before that
     * it sets startProgressWhenReady, so onCreateOptionsMenu shows the spinner later; the flag is
     * saved across rotation.
     */
    private void showProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Resets the seek bar and the current time. */
    void resetSeekBar() {
        // Unlike updateSeekBar, this only zeroes the progress and current time and leaves the
        // maximum, total time and listener alone.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Also clears startProgressWhenReady, so a request made before the menu existed is dropped
     * too.
     */
    final void hideProgressAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, title, time labels and play/pause buttons from the service. The bar
     * is enabled only while this activity's playlist is the service's. Once the service is
     * prepared, the maximum becomes the duration and the progress the position (0 for -1). While
     * playing, seekBarUpdater is posted 1000 ms later to keep the bar moving. A new
     * SeekBarChangeListener is attached on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean isstarted = audioService.isPrepared();

                /** Initialize the seek bar if the audio is playing, otherwise
                 *  show zero-values.
                 */
                if (isstarted) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when trackTitleView was cleared, as playTrack and
                    // onStop do, so a freshly started track shows its name.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) { // true if is playing
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

                /** Initialize the play and pause button state. */
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE action starts,
     * because the intent carries only the file name, not the playlist itself.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.action.SAVE", null, Audio69060.this, Audio69060_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME", "Audio69060_playlist.json");
        Audio69060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts the loading indicator. */
    void startLoadingIndicator() {
        // Paired with stopLoadingIndicator. Receivers call it for paused playback of this
        // playlist.
        if (loadingIndicator != null) {
            loadingIndicator.startBlinking();
        }
    }

    /** Updates the shuffle and repeat indicators from the stored modes. */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityLifecycleHelper sees the back press before the default handling finishes the
        // activity.
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /** See if the user clicks the play buttons. */
    @Override
    public void onClick(View src) {
        // Play hands the activity's playlist to the service and starts from its current index, or
        // from 0 with no playlist. Pause and stop only send the matching service action. All three
        // do nothing while audioService is null.
        if (src != null) {
            int id = src.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                            audioService.getClass());
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it is playing this playlist.
                // Otherwise they just move the playlist's own index and redraw the list, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getPlaylistMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
                // the indicator image.
                if (mode == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new
                // mode.
                switch (mode) {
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
     * Item ids are list positions, and listOffset is added to turn them into playlist indices. The
     * group picks the action: 1-3 ringtone types, 4 share, 6 track info, 11/12 download with or
     * without autoplay, 13 cancel download, 14/15 play, 16 pause, 17 stop, 18 rewind, 19 delete
     * the cached file. Unknown groups go to the superclass. Handled groups return true even when
     * the feature is disabled or the item is missing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {

        /* The group ID is set in onCreateContextMenu(); the item ID is the
         * position in the list.
         */

        boolean handledOne = false;
        int n = menuItem.getItemId();
        // An id of -1 is not a list position and goes straight to the superclass.
        if (n != -1) {
            n += listOffset;
            switch (menuItem.getGroupId()) {

                case 1:
                    if (ringtoneEnabled)
                        setAsRingtone(n, RingtoneManager.TYPE_RINGTONE);
                    handledOne = true;
                    break;

                case 2:
                    if (notificationEnabled)
                        setAsRingtone(n, RingtoneManager.TYPE_NOTIFICATION);
                    handledOne = true;
                    break;

                case 3:
                    if (alarmEnabled)
                        setAsRingtone(n, RingtoneManager.TYPE_ALARM);
                    handledOne = true;
                    break;

                case 4:
                    // Share the selected item.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(n);
                            if (item != null) {
                                String description = describeItem(item);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, 
                                            ActivityHelper.getAppName(this, currentIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handledOne = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            boolean isShoutcast = item.getType().isLiveStream();
                            pendingItem = item;
                            // pendingItem must be set before dialog 3 is shown, because
                            // onPrepareDialog starts the info fetch for it.
                            showDialog(3);
                        }
                    }
                    handledOne = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            // Only downloadable, non-live items are queued. With a bound cache
                            // service the call is direct; otherwise an intent starts the service
                            // with the URI and the autoplay flag.
                            boolean fromNetwork = item.isDownloadable();
                            boolean isShoutcast = item.getType().isLiveStream();
                            if (fromNetwork && !isShoutcast) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.getUri(), false, true);
                                } else {
                                    Intent startIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, 
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item.getUri());
                                    startIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", true);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    handledOne = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            // Same as group 11 but without autoplay.
                            boolean fromNetwork = item.isDownloadable();
                            boolean isShoutcast = item.getType().isLiveStream();
                            if (fromNetwork && !isShoutcast) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.getUri(), false, false);
                                } else {
                                    Intent startIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD", null, 
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item.getUri());
                                    startIntent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    handledOne = true;
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the selection has no
                    // effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                    handledOne = true;
                    break;

                case 14:
                    // Groups 14 and 15 both start playback of the selected row.
                    playTrack(n);
                    handledOne = true;
                    break;

                case 15:
                    playTrack(n);
                    handledOne = true;
                    break;

                case 16:
                    // Pause and stop apply only when the service is playing this playlist and the
                    // selected row is its current track. Otherwise the selection is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, 
                                this, audioService.getClass());
                        startService(intent);
                    }
                    handledOne = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, 
                                this, audioService.getClass());
                        startService(intent);
                    }
                    handledOne = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notify = false;

                        /* If the selected item is the current one in the
                         * loaded playlist, stop and rewind it first.
                         */
                        boolean currentPlaylistIsAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentItem = playlist.isCurrentIndex(n);
                        // For the current track of the loaded playlist, the service seeks to 0 and
                        // the cached progress is zeroed. For any other row, only the cached
                        // progress is zeroed, and only with a cache service bound. The list is
                        // redrawn only when something changed.
                        if (currentPlaylistIsAlreadyLoaded && currentItem) {
                            audioService.syncPlaylist();
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(n), 0);
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(n), 0);
                            notify = true;
                        }

                        /* Notify the adapter that the data has changed. */
                        if (notify) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handledOne = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(n);
                        if (item != null) {
                            if (cacheService != null) {
                                // Deletes the item's cached file directly, or through a DELETE
                                // intent when the cache service is not bound.
                                cacheService.deleteItem(item.getUri());
                            } else {
                                Intent startIntent = new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.DELETE", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item.getUri());
                                startService(startIntent);
                            }
                        }
                    }
                    handledOne = true;
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handledOne = super.onContextItemSelected(menuItem);
        }

        return handledOne;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the layout, control buttons, action bar and background, and restores track-info
        // and progress state from the bundle. It then obtains a playlist, and services are bound
        // later, in onStart. If the manager is not already loading, an expandable playlist is
        // loaded through it with the refresh action enabled. Otherwise a fixed playlist is built
        // from the resource arrays and shown at once.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list); 

        /** Show the music controls. */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
            else {
                TextView view = (TextView) inflated.findViewById(R.id.track_title);
                if (view != null) {
                    try {
                        // If parsing fails, the title keeps the layout's own text color.
                        int color = ColorParser.parse("#bebebe");
                        view.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        View indicator = findViewById(R.id.indicator_shuffle_box);
        if (indicator != null)
            indicator.setOnClickListener(this);
        indicator = findViewById(R.id.indicator_repeat_box);
        if (indicator != null)
            indicator.setOnClickListener(this);

        /** Get the current index if it isn't set yet. */  
        if (currentIndex == -1)
            currentIndex = ActivityHelper.getThemeId(this);

        /** Set the action bar title. */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.styleActionBar(actionBar, sTextFormatter.getStyle(this, "classic"));
        }

        /** Register to get the context menu. */
        ListView listView = getListView();
        // Long presses on list rows lead to onCreateContextMenu.
        registerForContextMenu(listView);

        /** Set up for the background image. */
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageBinder.setImage(
                    backgroundImage, getResources(),
                    R.drawable.audio69060_background_image);
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        boolean restored = false;
        String url = "Audio69060/playlist_488280_503402_69060";

        if (savedInstanceState != null) {

            /** Restore the track information dialog status. */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restored is true when a track-info fetch or dialog was in progress, and loadPlaylist
            // then receives a max age of 0 instead of one day.
            restored = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so updateListView does not start track 0 unless the flag is set
        // again later.
        needsActionRefresh = false;

        /** If the playlist manager holds no playlist yet, load an expandable
         *  playlist through it or build a fixed one from the track resources.
         */
        boolean havePlaylist = Audio69060_PlaylistManager.isLoading(Audio69060.this);
        if (!havePlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69060_track_types,
                R.array.Audio69060_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // playlists.
                needRefreshAction = true;
                loadPlaylist(restored ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately, with no manager broadcast involved.
                playlist = new PlaylistExpander(this)
                    .setPath(url)
                    .setResources(this, R.array.Audio69060_track_files, R.array.Audio69060_track_titles, R.array.Audio69060_track_descriptions, R.array.Audio69060_track_types)
                    .setOrder(PlaylistOrder.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName()).build();
                updateListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio69060_track_types,
                    R.array.Audio69060_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Puts the spinner back if an expansion is still running after the activity is
            // recreated.
            if (Audio69060_PlaylistManager.isExpanding(this))
                showProgressAction();
        }

        /* Let the volume keys control the music volume. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        /** Apply the app styling. */
        AppStyler.apply(this);

        /** Find the display rotation. */
        WindowManager windowManager = 
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem audioItem = null;
        // info.position plus listOffset is the playlist index. The raw position is stored as the
        // item id, and the offset is added again on selection.
        int n = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(n)) {
                audioItem = playlist.getItem(n);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
    
                if (ringtoneEnabled && hasCellularPhone())
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = 
                    LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissClickListener2(this))
                    .setOnCancelListener(new DismissCancelListener3(this))
                    .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTaskListener2(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Menu optionsMenu;
        optionsMenu = menu;

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareMenuEnabled) {
            /** Add Share menu option. */
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
                if (shareAction != null) {
                    shareAction.setShareHistoryFileName("share_history.xml");
                    /* Set the share intent. */ 
                    Intent shareIntent = buildShareIntent();
                    // The share intent is built here from the playback state at menu creation.
                    shareAction.setShareIntent(shareIntent);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        /** Add default options menu. */
        inflater.inflate(R.menu.default_options_menu, optionsMenu);
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showProgressAction();
        } else {
            refreshMenuItem = null;
            // Without a refresh item, refreshMenuItem is null, so showProgressAction only records
            // the request.
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService svc = audioService;
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handledOne = false;

        switch (menuItem.getItemId()) {
            case R.id.stop:
                handledOne = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                handledOne = true;
                savePosition();
                expandPlaylist();
                break;
            case R.id.share:
                handledOne = true;
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handledOne = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handledOne = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handledOne = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio69060.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledOne = true;
                break;
        }

        if (!handledOne && !ActivityHelper.handleOptionsItem(this, menuItem)) {
            handledOne = super.onOptionsItemSelected(menuItem);
        } else {
            handledOne = true;
        }

        return handledOne;
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String text;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                        tv.setText(text);
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }

                View tv2 = trackInfoView.findViewById(R.id.artist_heading);
                View tv3 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (tv3 != null)
                        tv3.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (tv3 != null)
                        tv3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv2 = trackInfoView.findViewById(R.id.album_heading);
                tv3 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (tv3 != null)
                        tv3.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (tv3 != null)
                        tv3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv2 = trackInfoView.findViewById(R.id.year_heading);
                tv3 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (tv3 != null)
                        tv3.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (tv3 != null)
                        tv3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv3 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (tv3 != null)
                        tv3.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (tv3 != null)
                        tv3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv2 = trackInfoView.findViewById(R.id.description_heading);
                tv3 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (tv2 != null)
                        tv2.setVisibility(View.VISIBLE);
                    if (tv3 != null)
                        tv3.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted to the scroll view so the runnable runs after the view's
                            // pending layout.
                            sv.post(new ScrollToPositionRunnable4(this, sv));
                        }
                    }
                } else {
                    if (tv2 != null)
                        tv2.setVisibility(View.GONE);
                    if (tv3 != null)
                        tv3.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            /** Do all the heavy-lifting work off the main thread to avoid
             *  the ANR error dialog box.
             */
            AudioItem item = pendingItem;
            if (item != null) {
                boolean isShoutcast = item.getType().isLiveStream();
                if (isShoutcast) {
                    // A live stream whose URL equals lastBadHtml skips the network fetch, and the
                    // dialog shows empty metadata.
                    boolean isNewHtml = isNewHtml(item.getUri());
                    if (isNewHtml) {
                        pendingItem = item;
                        ItemErrorCallback liHandler 
                            = new ItemErrorCallback(this, item);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(liHandler);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.getUri()});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoHandler =
                        new TrackInfoListener(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(infoHandler);
                        pendingTask = assetTask;
                        try {
                            String itemUri = item.getUri();
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            // Asset items are opened relative to the playlist folder when it has
                            // one. Example: folder "a" and URI "b.mp3" open "a/b.mp3".
                            if (folderName != null && !"".equals(folderName))
                                itemUri = folderName + "/" +  itemUri;
                            AssetFileDescriptor afd = getAssets().openFd(itemUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // TrackInfoRunnable2 for the item is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoRunnable2(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask fileTask =
                            new LocalInfoTask(infoHandler);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, an error runnable is posted instead of a fetch.
                uiHandler.post(new TrackInfoErrorRunnable4(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        /** Set shuffle mode sub-menu item. */
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffle =
                    subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null)
                    shuffle.setChecked(true);
            }
        }

        /** Set repeat mode sub-menu item. */
        int id = R.id.repeat_mode_off;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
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
                MenuItem repeat = subMenu.findItem(id);
                if (repeat != null)
                    repeat.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio69060_PlaylistManager.getStatus(this); 
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        /** Flag that a configuration change is under way. */
        configChanging = true;
        Object retained = super.onRetainNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", savedListState);

        AudioItem item = pendingItem;
        if (item != null)
            savedInstanceState.putParcelable("GettingTrackInfo", item);

        /** Save the track information dialog status. */
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        /** Save the action bar and playlist state. */
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /** Save the control panel state. */
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);
        getSupportActionBar();

        podcastMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", 
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio69060$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio69060$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.mp3.sansinternet.Audio69060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio69060$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Restore timer for seek bar after rotation.
        updateSeekBar();
   }

    @Override
    protected void onStop() {
        super.onStop();

        boolean playlistNeedsSaving;
        // Only an expandable playlist the manager is not busy saving is written.
        playlistNeedsSaving = 
            playlistExpandable &&
            !Audio69060_PlaylistManager.isSaving(this);
        if (playlistNeedsSaving) {
            savePlaylist();
        }

        /** Cancel any pending background task. */
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        /** Release the service. This doesn't stop the service from
         * continuing to play; it simply unbinds this activity from
         * the service.
         */
        if (serviceBound || bindRequested) {
            // Unbinding when only a bind was requested still matches the earlier bindService call,
            // and both flags are cleared so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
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
        // Nulling trackTitleView lets the next updateSeekBar fill the title again.
        trackTitleView = null;
        seekBar = null;
        hideProgressAction();
        ActivityLifecycleHelper.onStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
       AudioService svc = audioService;
   }
}
