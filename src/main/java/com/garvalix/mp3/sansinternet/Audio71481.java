/*
 * Shows one bundled playlist as a list and drives a bound audio service to play it. On start it
 * binds the audio and cache services and registers three broadcast receivers, which feed service
 * and playlist-manager events back into the package-visible fields and methods here; onStop undoes
 * all of it. The playlist is either built directly from the track resource arrays or, when those
 * arrays mark it expandable, obtained through the playlist manager service, which loads a saved
 * JSON copy or expands and saves a new one. The local playlist and the service's playlist are kept
 * in step, and isPlaybackActive, meaning the service is playing this same playlist, gates most
 * playback UI. Shuffle and repeat modes live in shared preferences and override whatever a loaded
 * playlist carries, while the list position and the track-info dialog survive through preferences
 * and saved instance state.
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

/**
 * A class for playing audio by playlist.
 */
public class Audio71481 extends SherlockListActivity
        implements View.OnClickListener
{
    static boolean enabled = true;

    /**
     * Switches for the per-track context actions and the options-menu share item; the context
     * switches are checked both when an entry is added and again when it is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the options menu should keep its refresh item; it follows playlistIsExpandable and
     * is saved so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when the track arrays describe a playlist that must go through the playlist manager; it
     * decides between requesting and building in onCreate, enables re-expanding or reloading in
     * onRestart, and saving in onStop.
     */
    private boolean playlistIsExpandable;

    private static ActionBarStyler themeHelper = new ActionBarStyler();

    /**
     * Compared with a live stream's URI before fetching its info: an equal URI skips the fetch and
     * the dialog shows empty stream metadata. Volatile makes writes from any thread visible here;
     * it is saved as LastBad7Html.
     */
    volatile String lastHtml;

    /**
     * Stays -1 until onCreate asks ActivityHelper for the theme; the same id is passed when the
     * app name is looked up for share text.
     */
    int themeId = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Null while the cache service is not connected; each caller checks it and either skips the
     * action or sends an intent to AudioCacheService instead.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing another behind it.
     */
    private Toast toast = null;

    /** The service that plays the audio */
    AudioService audioService;
    /**
     * bindRequested marks a bind that has been issued but may not be connected yet, so onStart and
     * playTrack do not bind twice; onStop unbinds when either flag is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Inflated by onCreateDialog for the track-info dialog and then reused: onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private Audio71481$AudioServiceReceiver audioServiceReceiver;
    private Audio71481$SetRingtoneReceiver ringtoneReceiver;
    private Audio71481$PlaylistManagerReceiver playlistManagerReceiver;

    private boolean retainingInstance;
    /**
     * List scroll state handed from onRestoreInstanceState to onResume, then cleared so it is
     * applied only once.
     */
    private Parcelable listState;

    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and it is saved as StartProgressWhenActionReady.
     */
    private boolean showProgress;

    /** My most recently known playlist, which is kept in sync with the 
     *  playlist used by AudioService.
     */
    Playlist playlist;
    /**
     * Item whose track info the progress dialog is fetching; saved as GettingTrackInfo so a
     * recreated screen can fetch it again, and cleared once results are shown.
     */
    AudioItem pendingItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask2 loadTask;
    AudioCacheStore playlistJob;

    /**
     * One-shot request for refreshList to start the first track; onCreate clears it, and
     * refreshList consumes it once both a playlist and the service exist.
     */
    boolean autoPlayPending;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int rotation = -1;

    /**
     * Kept as fields so the same connection objects passed to bindService are later passed to
     * unbindService.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection3(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Added to list positions to turn them into playlist indexes; it is never assigned here, so it
     * stays 0 and positions equal indexes.
     */
    private int listOffset;

    SeekBar seekBar;
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Blinks the current-time label while paused; startTimeBlink and stopTimeBlink switch it, and
     * the runnable it wraps is given this activity.
     */
    ProgressIndicator playbackProgress = new ProgressIndicator(new BlinkRunnable(this));

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; receivers
     * compare it with the no-track string and it is saved as StatusText.
     */
    String statusText;

    /**
     * Track-info dialog contents, filled by setTrackInfo, shown by onPrepareDialog, and saved and
     * restored with the instance state so the dialog can be rebuilt after recreation;
     * trackInfoTask is the running fetch, cancelled in onDestroy.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    LoadTask trackInfoTask;

    boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Posted on the seek bar one second after each updateSeekBar call that finds the service
     * playing.
     */
    Runnable progressUpdater = new ProgressUpdateTask(this);

    /** Returns the name to use in the "Listening to X" message. */
    private String getNowPlayingText(AudioItem item) {
        String spokenText;
        // The result is always wrapped in the listening_to string. With a title, any non-empty
        // track title, album and artist follow it in parentheses, comma-separated and in that
        // order: title "Intro", no track title, album "Live" and artist "Band" give "Intro (Live,
        // Band)". Remote items then get a space and their URI appended.
        if (item != null) {
            String fragment = item.getTitle();
            if (fragment != null && fragment.length() > 0) {
                String title = item.getTrackTitle();
                String album = item.getAlbum();
                String artist = item.getArtist();

                boolean hasTitle = (title != null && title.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);

                if (hasTitle || hasAlbum || hasArtist) {
                    fragment += " (";

                    if (hasTitle) {
                        fragment += title;

                        if (hasAlbum) {
                            fragment += ", " + album;
                        }

                        if (hasArtist) {
                            fragment += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        fragment += album;

                        if (hasArtist) {
                            fragment += ", " + artist;
                        }
                    } else if (hasArtist) {
                        fragment += artist;
                    }

                    fragment += ")";
                }

                spokenText = fragment;

                if (item.isRemote()) {
                    if (spokenText.length() > 0) {
                        spokenText += " ";
                    }

                    spokenText += item.getUri();
                }
            } else {
                // Without a title the URI stands alone, and with neither the inserted text is
                // empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    spokenText = item.getUri();
                } else {
                    spokenText = "";
                }
            }
        } else {
            spokenText = "";
        }

        return getString(R.string.listening_to, spokenText);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, a phone; the first failed check shows a long toast and nothing is
     * set. type must be one of the three RingtoneManager types because the storage and live-stream
     * toasts call getTypeName, which throws for anything else.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) 
        {
                    	
        	Toast.makeText(
        		this,
	            getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
	            Toast.LENGTH_LONG)
	            .show();
        } 
        else 
        {
	        if (playlist != null) {
	            AudioItem selectedItem = null;
	
	            // An out-of-range index leaves selectedItem null and falls through to the
	            // could-not-get-item toast.
	            if (playlist.isValidIndex(index)) {
	                selectedItem = playlist.getItem(index);
	            }
	
	            if (selectedItem != null) {
	                if (selectedItem.getType().isLiveStream()) {
	                    /*
	                     * The audio is a live stream, so the ringtone cannot be
	                     * set. Display an error message.
	                     */
	                    Toast.makeText(
	                            this,
	                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
	                            Toast.LENGTH_LONG)
	                            .show();
	                } else if (!hasCellularPhone() &&
	                        type == RingtoneManager.TYPE_RINGTONE) {
	                    /* The ringtone cannot be set on a Wi-Fi only device. */
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                } else {
	                    /* Set the ringtone using a background service. */
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra(
	                            "com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_ITEM",
	                            selectedItem);
	                    intent.putExtra(
	                            "com.garvalix.mp3.sansinternet.SetRingtoneService.AUDIO_FOLDER",
	                            playlist.getFolder());
	                    intent.putExtra(
	                            "com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_TYPE",
	                            type);
	                    // The item, its playlist folder and the type travel in the intent; the
	                    // outcome comes back as a RINGTONE_SET or ERROR broadcast to
	                    // ringtoneReceiver.
	                    startService(intent);
	                }
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	}
        
    }
    
    /**
     * Asks the playlist manager to load the saved Audio71481_playlist.json, passing
     * maxAgeMilliSecs as the MAX_AGE_MILLISECS extra; callers pass 86400000 ms, which is 24 hours,
     * or 0 while a track-info dialog is being restored. The answer arrives at the playlist
     * receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71481_PlaylistManager.class);
        intent.putExtra(
                "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio71481_playlist.json");
        intent.putExtra(
                "com.garvalix.mp3.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }
    
    /**
     * Does nothing without a list view. The adapter is created once and afterwards only given the
     * new playlist, so the list keeps a single adapter across reloads.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_audio71481));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the row and pixel offset stored by saveListPosition; with nothing stored
            // the list goes to row 0 at offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int previousListIndex = settings.getInt("listIndex", 0);
                int previousListTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(previousListIndex, previousListTop);
            }
            
            // The first track is started only if the service is stopped, or paused on a different
            // playlist; a service playing or paused on this same playlist is left alone, and the
            // request is dropped either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean canAccess = playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !canAccess)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /** Fills in the track info fields from an item and its stream metadata. */
    void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // ShoutcastMetadata.empty() is compared by reference, so it serves as the shared
        // no-metadata value. item must be non-null because its title is read on every path. With
        // metadata the title gets a blank line and the stream's song title appended, and the
        // Shoutcast text lists status, listener counts, peak, maximum and bitrate on separate
        // lines; a status of 0 reads as offline, anything else as online.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // No artist, album or year comes from this path, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the task and pending item first, so a state save taken after the fetch no longer
     * records GettingTrackInfo, then posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new ShowTrackRunnable(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon, and nothing happens while the indicator view
     * is missing.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;

                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator
     * and stores the mode under PLAYLIST_MODE, which getShuffleMode then reads ahead of either
     * playlist. The toast is skipped when toastText is null or empty, as the options-menu path
     * passes null.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);

            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist myServicesPlaylist = null;
        if (audioService != null) {
            myServicesPlaylist = audioService.getPlaylist();
        }
        if (myServicesPlaylist != null) {
            myServicesPlaylist.setPlaylistMode(shuffleMode);

            // The service's playlist is shuffled on its own only when there is no local playlist
            // or hasSameOrder reports its order differs from the one just shuffled locally;
            // otherwise it is left as is so the two stay alike.
            if (shuffleMode == PlaylistMode.SHUFFLE &&
                    (playlist == null || !myServicesPlaylist.hasSameOrder(playlist))) {
                myServicesPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Any mode outside the three known ones shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The service receives the repeat mode directly, in addition to the local playlist, and the
     * mode is then stored under REPEAT_MODE, which getRepeatMode reads ahead of either playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playSelected is true and this
     * screen's playlist is the one the service plays, so a service playing another playlist still
     * shows play here. Buttons are looked up on first use and cached.
     */
    void updatePlayPauseButtons(boolean playSelected) {
        boolean showPause = playSelected && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the given URI has a file in the audio cache. */
    boolean isCached(String uri) {
        // Looks for the file the cache service maps the URI to; false when the cache service is
        // absent or the URI is null or empty.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI counts as not different, so a live item without a URI shows empty stream info
     * instead of starting a fetch.
     */
    boolean differsFromLastHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * position is used both as the playlist index and as the adapter position, which coincide
     * because listOffset is 0. Nothing is sent while audioService is null, although the local
     * current index has already moved.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            // The whole playlist is pushed to the service and auto-resume turned off before the
            // play intent, which names the track by TRACK_INDEX.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch it again and
                // reset the title from the service's now-playing text.
                trackTitleView = null;

                // Without a completed binding the same intent is also used to bind; once bound,
                // the seek bar is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * service's current track and player state.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens, and when the service has no playlist
        // yet the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the local one, the new playlist must
                // still be the same playlist by isSamePlaylist; otherwise the method returns and
                // the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only while that slot still holds the service's current
                    // item; otherwise the item is searched in the new playlist by item, then by
                    // URI. For example, if the service plays item X whose slot moved from 3 to 5,
                    // index becomes 5; if X is gone, index stays -1 and the new playlist's own
                    // current index is kept.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when the playlists already match.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns a string used to identify the ringtone type.
     *
     * @param type one of the ringtone types used in
     * <code>RingtoneManager</code>.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);

            default :
                // Callers in this class pass only the three RingtoneManager constants, so they
                // never reach this branch.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTimeTotal(String totalTimeFormatted) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeFormatted);
        }
    }

    /**
     * The view is found on first use and cached; unlike seekBar and trackTitleView, onStop does
     * not clear it.
     */
    final void setTimeCurrent(String currentTimeFormatted) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeFormatted);
        }
    }

    /** Moves the seek bar and the current time back to the start. */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Builds an initial playlist with the stored shuffle and repeat modes and publishes it as the
     * manager's current playlist, then asks the manager to expand it from the four track resource
     * arrays and save the result to Audio71481_playlist.json. The answer reaches the playlist
     * receiver as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71481_PlaylistManager.class);

        Playlist expandedPlaylist = new PlaylistExpander(this)
                .setPath("Audio71481/playlist_488280_503402_71481")
                .setOrder(PlaylistOrder.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (expandedPlaylist != null) {
            Audio71481_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio71481_track_files);
            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio71481_track_titles);
            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio71481_track_descriptions);
            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio71481_track_types);
            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                    "Audio71481_playlist.json");
            intent.putExtra(
                    "com.garvalix.mp3.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(intent);
            // The spinner shows now if the refresh item exists, otherwise once the options menu is
            // created.
            showRefreshProgress();
        } else {
            // If no playlist could be built, the list is redrawn with whatever playlist is already
            // held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and compared.
     */
    final void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The stored preference wins: because getString returns OFF's name when the key is absent, the
     * fallbacks to the playlist, the service and OFF run only if no preferences object is
     * returned. A stored string that is not a RepeatMode name makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String currentState = preferences.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(currentState);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default, so
     * the stored preference decides unless no preferences object is returned.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.garvalix.mp3.sansinternet.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String currentState = preferences.getString(
                    "PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            shuffleMode = PlaylistMode.valueOf(currentState);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                } else {
                    shuffleMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first visible row and how far its top sits from the list top in pixels, so
     * refreshList can put a partly scrolled row back exactly: row 7 with top -20 reopens with row
     * 7 twenty pixels above the top. These go to the activity's own preferences, not the shared
     * mode file.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        int listTop = (listView == null ? 0 : listView.getTop());

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    // The player state and current index are stored alongside, but only when a
                    // playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    /**
     * The gate used by the receivers, the controls and updateSeekBar: true only when the service
     * is set and its playlist is the same playlist as the one shown here, so playback of another
     * playlist does not drive this screen.
     */
    final boolean isPlaybackActive() {
        boolean playbackActive = ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return playbackActive;
    }

    /** Stops the paused-state blinking and shows the current time. */
    void stopTimeBlink() {
        // Does nothing until the time view has been found, which setTimeCurrent does on first use.
        if (playbackProgress != null && timeCurrentView != null) {
            playbackProgress.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCellularPhone() {
        // A device reporting PHONE_TYPE_NONE counts as having no phone; such devices lose the
        // ringtone context entry and get an error toast if a ringtone is requested.
        boolean hasPhone = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            /* Assume for now that this device has a telephone. */
            hasPhone = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Prefers what the service is actually playing: its now-playing text unless that is empty or
     * the no-track string, plus the URI for a remote item. onCreateOptionsMenu hands this intent
     * to the share provider when the menu is built, and the share option builds a new one on
     * selection.
     */
    private Intent createShareIntent() {
        String spokenText = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                spokenText = getString(R.string.listening_to, trackName);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (spokenText.length() > 0) {
                    spokenText += " ";
                }
                spokenText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a prepared service the playlist's current item is described instead, in the
            // same format as the context-menu share.
            AudioItem audioItem = playlist.getCurrentItem();
            spokenText = getNowPlayingText(audioItem);
        }

        // If neither source produced text, the app name fills the listening_to string.
        if (spokenText.length() == 0) {
            String applicationName = ActivityHelper.getAppName(this, themeId);
            spokenText = getString(R.string.listening_to, applicationName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, spokenText);

        return intent;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view; before the menu exists the
     * request is only recorded in showProgress.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Also drops a recorded request, so a menu built later shows the plain refresh item.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        showProgress = false;
    }

    /**
     * Always looks the seek bar up again because onStop clears it. With active playback the bar is
     * enabled and, once the service is prepared, its maximum becomes the duration and the bar and
     * time labels follow the position, with 0:00 shown for a -1 position or duration. The change
     * listener is reinstalled and the buttons follow isPlaying on every active call; without
     * active playback the bar is only disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
	        if (audioService != null && isPlaybackActive()) {
	            seekBar.setEnabled(true);
	
	            if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
	
	                // The title is filled from the service only when the cached title view is
	                // missing, as after playTrack or onStop cleared it.
	                if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
	                    setTimeCurrent(TimeFormatter.format(position));
	                }
	                else
	                {
	                	seekBar.setProgress(0);
	                	setTimeCurrent("0:00");
	                }
	                
	                int duration = audioService.getDuration();
	                if (duration != -1)
	                {
	                	setTimeTotal(TimeFormatter.format(duration));
	                }
	                else
	                {
	                	setTimeTotal("0:00");
	                }
	                	                
	                if (audioService.isPlaying()) {
	                    /* Update the seek bar every second. */
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
	            } else {
	                seekBar.setProgress(0);
	            }
	
	            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));
	
	            updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	            seekBar.setEnabled(false);
	        }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current-playlist slot, set before the service is started.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71481_PlaylistManager.class);
        intent.putExtra(
                "com.garvalix.mp3.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio71481_playlist.json");
        Audio71481_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Starts blinking the current time while playback is paused. */
    void startTimeBlink() {
        if (playbackProgress != null) {
            playbackProgress.startBlinking();
        }
    }

    /** Shows the stored shuffle and repeat modes. */
    void updateModeIndicators() {
        // Both indicators reflect the stored preferences rather than the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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
     * Called when the user touches the button
     */
    @Override
    public void onClick(View view) {
        // Each control is matched by view id; other ids are ignored.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play pushes the playlist to the service and asks for the local current index, or
                // 0 without a playlist, so playback starts where the local cursor is.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.garvalix.mp3.sansinternet.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service without checking which playlist it is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With active playback the service changes track; otherwise only the local cursor
                // moves and the list redraws, so the next play starts from the new position.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles based on the stored mode: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL.
                PlaylistMode shuffleMode = getShuffleMode();
                String toastText;

                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(PlaylistMode.SHUFFLE, toastText);
                } else {
                    toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(PlaylistMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list row and the group id the action; onCreateContextMenu adds groups
        // 1 to 4 and 6. Groups not handled here, and an item id of -1, go to the superclass, while
        // every handled group returns true even when its checks stop it from acting.
        int itemId = item.getItemId();
        boolean processed;

        if (itemId != -1) {
            // With listOffset at 0, the row and the playlist index are the same number.
            int traitId = listOffset + itemId;

            switch (item.getGroupId()) {
                case 1 : // ringtone
                    if (ringtoneEnabled) {
                        setRingtone(traitId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2 : // notification sound
                    if (notificationEnabled) {
                        setRingtone(traitId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3 : // alarm sound
                    if (alarmEnabled) {
                        setRingtone(traitId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                case 4 : // share
                    // Shares the chosen row's item rather than the one playing, falling back to
                    // the app name when the text is empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(traitId);
                            
                            if (item2 != null) {
                                String spokenText = getNowPlayingText(item2);
                                if (spokenText.length() == 0) {
                                    String applicationName = ActivityHelper.getAppName(this, themeId);
                                    spokenText = getString(R.string.listening_to, applicationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, spokenText);                                
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6 : // track info
                    // The item is parked in pendingItem and dialog 3, a progress dialog, is shown;
                    // onPrepareDialog then starts the fetch for it.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(traitId);
                        if (item2 != null) {
                            item2.getType().isLiveStream();

                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;

                case 11 : // download and play
                    // Only downloadable, non-live items are downloaded; with the cache service
                    // bound the call is direct, otherwise an intent starts AudioCacheService with
                    // the URI and an AUTOPLAY extra, true here and false for the plain download
                    // below.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(traitId);

                        if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item2.getUri());
                                intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12 : // download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(traitId);

                        if (item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.garvalix.mp3.sansinternet.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item2.getUri());
                                intent.putExtra("com.garvalix.mp3.sansinternet.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13 : // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(traitId);

                        if (item2 != null) {
                            cacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;

                case 14 : // play
                    playTrack(traitId);
                    break;

                case 15 : // play
                    playTrack(traitId);
                    break;

                case 16 : // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(traitId)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17 : // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(traitId)) {
                        audioService.syncPlaylist();
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18 : // reset position
                    // For the track now playing, the service seeks to 0 and the cached progress is
                    // zeroed; for any other row only the cache's stored progress is zeroed. The
                    // list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(traitId)) {
                            audioService.syncPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(traitId), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(traitId), 0);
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

                case 19 : // delete from cache
                    // Deleting goes straight to the cache service when bound, otherwise through a
                    // DELETE intent carrying the URI.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(traitId);

                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.garvalix.mp3.sansinternet.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garvalix.mp3.sansinternet.extra.FROM_URI", item2.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default :
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The music controls are inflated into the stub; with NO_ID the inflated layout keeps its
        // own id, and the play, pause and other controls are then found by their ids below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                /* Set the track title color. */
                TextView title = (TextView)inflated.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // An IllegalArgumentException from ColorParser leaves the default title
                        // color.
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The buttons, shuffle box and repeat box all send clicks to onClick, which tells them
        // apart by id.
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ActivityHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActivityHelper.styleActionBar(actionBar, themeHelper.getStyle(this, "classic"));
        }

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageBinder.setImage(backgroundImage, getResources(), R.drawable.audio71481_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo records that a track-info dialog or its fetch was open when the
            // state was saved.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text is shown at once, before any service broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Nothing in onCreate requests auto-play, so the flag always starts cleared.
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // the result arrives through the playlist receiver registered in onStart; otherwise the
        // playlist is built here from the four resource arrays and shown at once.
        if (!Audio71481_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio71481_track_types,
                    R.array.Audio71481_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A restored dialog changes the max age from 86400000 ms (24 hours) to 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                /* Construct the playlist from the default resources. */
                playlist = new PlaylistExpander(this)
                        .setPath("Audio71481/playlist_488280_503402_71481")
                        .setResources(this,
                                R.array.Audio71481_track_files,
                                R.array.Audio71481_track_titles,
                                R.array.Audio71481_track_descriptions,
                                R.array.Audio71481_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                // A playlist built here is shown at once and, as playlistIsExpandable is false, is
                // never saved through the manager in onStop.
                refreshList(listView);
            }
        } else {
            // A load started by an earlier instance is still running: the expansion flags are
            // recomputed only on a fresh start, since a restore already brought them back, and the
            // spinner shows if an expansion is under way.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio71481_track_types,
                        R.array.Audio71481_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio71481_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppStyler.apply(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The row position becomes each entry's item id so onContextItemSelected can recover it,
        // and the group id names the action; listOffset turns the row into a playlist index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int itemIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                // Track info is offered only for an existing item, while the other entries need
                // only a valid index.
                menu.setHeaderTitle(item.getTitle());

                menu.add(
                        6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is left out on devices without a phone.
            if (ringtoneEnabled && hasCellularPhone()) {
                   menu.add(
                           1,
                           info.position,
                           0,
                           R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                        4,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog ids: 0 comes from DialogFactory, 2 is the track-info dialog and 3 the progress
        // dialog shown while info is fetched. These managed dialogs are created once and prepared
        // again by onPrepareDialog each time they are shown.
        switch (id) {
            case 0 :
                dialog = DialogFactory.create(this);
                break;

            case 2 : // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and the
                // saved scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DismissCancelListener(this))
                        .create();
                break;

            case 3 : // getting track info
                {
                    // Cancelling this dialog goes to a listener that holds this activity.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new CancelTrackLoadListener2(this));
                }
                break;

            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built now and keeps its share history in
        // share_history.xml; with sharing switched off the item is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept only when the refresh action is wanted, and a spinner request
        // recorded before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // A running track-info fetch is cancelled and the pending item dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Both the image and the background drawable are cleared and the view reference released.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays that track at once; negative indexes are ignored.
        int itemIndex = listOffset + position;

        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        // Stop, refresh, share and goto report handled. Shuffle items return false, and repeat
        // items return false without a playlist, so those events continue to ActivityHelper and
        // the superclass.
        switch (item.getItemId()) {
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            // The scroll position is saved first because refreshList restores it when the expanded
            // playlist comes back.
            case R.id.refresh :
                saveListPosition();
                expandPlaylist();
                processed = true;
                break;

            case R.id.share :
                startActivity(createShareIntent());
                processed = true;
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            // This option only ever shows the no-current-track message.
            case R.id.goto_current_track :
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                processed = true;
                break;

            default :
                processed = false;
                break;
        }

        // Unhandled items are offered to ActivityHelper first, then to the superclass.
        return processed || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // Stores the scroll position and player state each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows each section (title, artist, album, year, Shoutcast and description) with
        // its heading and divider only when its text is non-empty, and hides all three views
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title shows a placeholder rather than hiding the title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(
                                trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(
                                trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch suited to the item: live streams fetch remote info unless
            // their URI matches lastHtml, assets are opened from the app's assets, and other items
            // are read by URI. Each task is stored in trackInfoTask so onDestroy can cancel it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (differsFromLastHtml(item.getUri())) {
                        pendingItem = item;

                        TrackCallback callback = new TrackCallback(this, item);

                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Assets and local items share one ready listener; only the task feeding it
                    // differs.
                    TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String path = item.getUri();

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and URI "1.mp3" open "audio/1.mp3". The
                            // playlist may still be loading when a restored dialog is prepared.
                            String folderPath = playlist != null ? playlist.getFolder() : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                path = folderPath + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // TrackInfoRunnable for the item is posted instead of a task.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // With no pending item, as after a restore that saved none, an
                // UnableToGetInfoRunnable is posted.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode currentMode = getShuffleMode();
                int itemId;

                if (currentMode == PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int itemId;

                switch (currentMode) {
                    case OFF :
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;

                    default :
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the stopped state: a playlist in EXPANDED status is expanded again and
        // a SAVED one reloaded with a 24-hour max age; any other status leaves the playlist as it
        // is.
        if (playlistIsExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status = Audio71481_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list state is read here, since onCreate already read the rest; onResume applies
        // it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied here, after the adapter exists, and then cleared so later resumes keep the
        // current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is saved for onRestoreInstanceState, and every other value goes back into
        // onCreate under the same keys.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the dialog only while it is showing; otherwise nothing
        // is stored and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        getSupportActionBar();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor requested, so a bind issued by playTrack is
        // not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.garvalix.mp3.sansinternet.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garvalix.mp3.sansinternet.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not marked bound; onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent("com.garvalix.mp3.sansinternet.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.sansinternet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio71481$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.mp3.sansinternet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio71481$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.mp3.sansinternet.Audio71481.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio71481$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The seek bar stays disabled until audioService is set, since isPlaybackActive needs it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved on every stop unless a save is already running.
        if (playlistIsExpandable &&
                !Audio71481_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A bind that has been requested but not yet connected still has to be undone, so either
        // flag triggers the unbind.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // These view references are looked up again by updateSeekBar and setTrackTitle on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
